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
      long pos = (long) id * blockSize;
      if (pos + blockSize <= io.getLength()) {
        io.seek(pos);
        io.readFully(b, 0, blockSize);
      }
      else {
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
      io.write(b, 0, blockSize);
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
    io = null;
  }

  /**
   * Sets up the blocks a read-only transaction of c sees.
   */
  final void readInto(DataStoreConnection c) {
    DataStoreException.throwStoreOperationUnsupported();
  }
}
