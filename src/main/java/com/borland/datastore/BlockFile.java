package com.borland.datastore;

import java.io.IOException;

/**
 * The block file of a store: fixed-size blocks addressed by id, with the
 * allocation map and the writer of cached blocks.
 */
class BlockFile {
  /** block size in bytes */
  int blockSize;
  /** set when blocks must carry backlinks for read-only transactions */
  TxManager checkpointer;
  BlockWriter writer;
  Allocator allocator;
  int blockCount;
  AbstractIOStream io;
  String fileName;
  /** the cipher of an encrypted store, else null */
  BlockCipher cipher;

  BlockFile(AbstractIOStream io, String fileName, int blockSize, int blockCount) {
    this.io = io;
    this.fileName = fileName;
    this.blockSize = blockSize;
    this.blockCount = blockCount;
    writer = new BlockWriter(this);
  }

  /**
   * Reads block id into b; a block past the end of the file reads as zeros with guards.
   */
  final synchronized void readBlock(int id, byte[] b) {
    try {
      // Computed as a long, so a large id times blockSize does not overflow.
      long pos = (long) id * blockSize;
      // Only a whole block is read. A partial block at the end of the file is treated like one
      // past the end.
      if (pos + blockSize <= io.getLength()) {
        io.seek(pos);
        io.readFully(b, 0, blockSize);
        if (cipher != null) {
          cipher.decrypt(id, b);
        }
      }
      else {
        // Zeros with the guard value in the first and last byte, the guard bytes of CacheEntry.
        java.util.Arrays.fill(b, (byte) 0);
        b[0] = 0x55;
        b[blockSize - 1] = 0x55;
      }
    }
    catch (IOException ex) {
      DataStoreException.throwReadBlockError(fileName);
    }
  }

  final synchronized void writeBlock(int id, byte[] b) {
    try {
      io.seek((long) id * blockSize);
      // encrypt returns the cipher's own buffer and leaves b unchanged for the cache.
      io.write(cipher == null ? b : cipher.encrypt(id, b), 0, blockSize);
      // blockCount only grows.
      if (id >= blockCount) {
        blockCount = id + 1;
      }
    }
    catch (IOException ex) {
      DataStoreException.throwWriteBlockError(fileName);
    }
  }

  final synchronized void sync() {
    try {
      io.sync();
    }
    catch (IOException ex) {
      DataStoreException.throwWriteBlockError(fileName);
    }
  }

  final synchronized void close() {
    try {
      if (io != null) {
        io.close();
      }
    }
    catch (IOException ex) {
      // closing after a failure: nothing more to save
    }
    // io is cleared even when close fails, so a second close does nothing.
    io = null;
  }

  /**
   * Sets up the blocks a read-only transaction of c sees: the store as of the
   * end of the log (c.logOffset), taken at a point where no other connection
   * has logged changes it has not committed. It waits for such a point up to
   * c's lock wait time.
   */
  final void readInto(DataStoreConnection c) {
    LogManager lm = writer.logManager;
    if (lm == null) {
      // With no log there is nothing to wait for; offset 0.
      c.logOffset = 0L;
      return;
    }
    DataStoreConnection[] culprit = new DataStoreConnection[1];
    long start = System.currentTimeMillis();
    long lsn;
    // A negative result means another connection has uncommitted logged changes, named in culprit.
    while ((lsn = lm.quietEnd(c, culprit)) < 0L) {
      long waited = System.currentTimeMillis() - start;
      // Once c's lock wait time has passed, the start fails, naming the connection found.
      if (waited >= c.lockWaitTime) {
        TxException.readOnlyStartFailed(waited, culprit[0]);
      }
      try {
        // Polls every 10 ms; an interrupt does not end the wait.
        Thread.sleep(10L);
      }
      catch (InterruptedException ex) {
        // wait on until the time is up
      }
    }
    c.logOffset = lsn;
  }
}
