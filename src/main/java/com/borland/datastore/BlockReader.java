/*
 * Reads log records directly from a transaction log's record buffer, which it shares rather than
 * copies, and the read limit is that buffer's full length.
 */
package com.borland.datastore;

/**
 * Reader over the record buffer of a transaction log.
 */
class BlockReader extends BlockInput {
  private int end;
  private LogManager logManager;
  int available() { return -1; }
  int remaining() { return limit() - offset; }
  int limit() { return end; }
  int seekAndRead(int pos, boolean ebl) {
    offset = pos;
    return read(ebl);
  }
  /**
   * Resets the read offset to zero before returning the unsigned byte at ndx; ndx is not checked
   * against end.
   */
  int readByte(int ndx) {
    offset = 0;
    return bytes[ndx] & 0xff;
  }
  final void setPosition(int pos, int base) { offset = pos; }

  BlockReader(LogManager logManager, TxLog txLog) {
    this.logManager = logManager;
    bytes = txLog.recordBuffer;
    end = bytes.length;
  }

}
