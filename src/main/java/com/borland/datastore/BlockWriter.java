package com.borland.datastore;

/**
 * Writes cached blocks to the block file, after the log records that
 * changed them.
 */
class BlockWriter {
  private final BlockFile file;
  LogManager logManager;

  BlockWriter(BlockFile file) {
    this.file = file;
  }

  final void write(CacheEntry e) {
    // Bytes 1-8 of the block hold the LSN of the last log record that changed it.
    long lsn = Packer.unpackLong(e.data, 1);
    LogManager lm = logManager;
    // The log is written up to and past this block's LSN before the block itself, so the file
    // never holds a change whose log record is missing.
    if (lm != null && lsn >= lm.flushedLsn) {
      lm.write(null, lsn + 1, true);
    }
    file.writeBlock(e.key, e.data);
    // Only a dirty entry (state 0x04) counts toward its owner's dirtyCount, which never goes below
    // 0.
    if ((e.state & 4) != 0 && e.owner != null && e.owner.dirtyCount > 0) {
      e.owner.dirtyCount--;
    }
    // The entry is no longer dirty or committed dirty.
    e.state &= ~6;
  }

  /**
   * Called after a batch of writes. Blocks go straight to the file, so
   * there is nothing buffered here.
   */
  final void flush() {
  }
}
