package com.borland.datastore;

import java.io.IOException;

/**
 * Random access file I/O under a store file. With safeSync, writes go
 * through a synchronous second handle unless the primary one is selected.
 */
public abstract class AbstractIOStream {
  String fileName;
  boolean dirty;
  boolean safeSync;

  void init(String name, boolean safeSync) {
    this.fileName = name;
    this.safeSync = safeSync;
    this.dirty = false;
  }

  void beforeWrite() {
    // Set before every write and cleared by afterSync, so dirty means written since the last sync.
    dirty = true;
  }

  void afterSync() {
    dirty = false;
  }

  abstract long getLength() throws IOException;

  abstract int readBytes(byte[] dst, int offset, int length) throws IOException;

  abstract void selectFile(boolean primary) throws IOException;

  public abstract void sync() throws IOException;

  public abstract void seek(long offset) throws IOException;

  public abstract void write(byte[] buffer, int offset, int numBytes) throws IOException;

  public abstract void open(String name, String mode, boolean safeSync) throws IOException;

  public abstract void close() throws IOException;

  /** Reads exactly length bytes at the current position; missing bytes past the end are 0. */
  final void readFully(byte[] dst, int offset, int length) throws IOException {
    // readBytes may return fewer bytes than asked for, so the loop reads until all length bytes
    // are in.
    while (length > 0) {
      int n = readBytes(dst, offset, length);
      // At the end of the file (0 or -1) the rest of the range is filled with zeros instead of
      // throwing, so a block read past the end comes back as zeros.
      if (n <= 0) {
        java.util.Arrays.fill(dst, offset, offset + length, (byte) 0);
        return;
      }
      offset += n;
      length -= n;
    }
  }
}
