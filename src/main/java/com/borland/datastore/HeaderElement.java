package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * The first field of a log record: a fixed 5-byte field, the short header 0x24 and the record's
 * total length as an int. The length is patched in by writeHeader once the record is complete.
 */
class HeaderElement extends KeyElement {

  int getValueSize() {
    return 5;
  }

  int storeValue(int index, Variant variant) {
    writeHeader(cursor.buffer, index, 0);
    return 5;
  }

  int decodeValue(byte[] bytes, int pos, Variant variant) {
    // Skips the 0x24 byte; the value decoded is the record's total length.
    variant.setInt(Packer.unpackInt(bytes, pos + 1));
    return 5;
  }

  final void writeHeader(byte[] b, int off, int total) {
    b[off] = 0x24;
    Packer.packInt(b, off + 1, total);
  }

  /**
   * Where the body of the record read at off ends: its trailer takes the last 3 bytes.
   */
  final int getBodyEnd(int off) {
    // The result counts from the record's start, not from the block: a total length of 40 gives a
    // body end of 37.
    return Packer.unpackInt(dataBlock.bytes, dataBlock.base + off + 1) - 3;
  }
}
