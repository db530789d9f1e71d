package com.borland.datastore;

/**
 * Storage of a large value (blob) or file stream of a store.
 */
class BlobStore {
  int size;
  private FileStream streams;

  final void addStream(FileStream s) {
    s.nextStream = streams;
    streams = s;
  }

  boolean checkPosition(FileStream s, int position) {
    return position >= 0 && position <= size;
  }

  void release(DataStoreConnection c, FileStream s) {
    FileStream prev = null;
    for (FileStream f = streams; f != null; prev = f, f = f.nextStream) {
      if (f == s) {
        if (prev == null) {
          streams = f.nextStream;
        }
        else {
          prev.nextStream = f.nextStream;
        }
        break;
      }
    }
  }

  void write(FileStream s, byte[] buffer, int offset, int length) {
    DataStoreException.throwStoreOperationUnsupported();
  }

  /** Forgets what was written since the last commit (called after a rollback). */
  void reset() {
    streams = null;
  }
}
