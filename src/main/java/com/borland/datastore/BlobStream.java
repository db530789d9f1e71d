package com.borland.datastore;

import java.io.InputStream;

/**
 * Input stream over a blob of a store.
 */
public class BlobStream extends InputStream {
  private BlobStore blob;
  private int length;
  private int position;

  final void setBlob(BlobStore blob, int length) {
    this.blob = blob;
    this.length = length;
    position = 0;
  }

  public int read() {
    if (position >= length) {
      return -1;
    }
    DataStoreException.throwStoreOperationUnsupported();
    return -1;
  }

  public int available() {
    return length - position;
  }
}
