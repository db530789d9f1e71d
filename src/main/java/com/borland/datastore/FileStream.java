/*
 * A BlobStream bound to one BlobStore for a DataStoreConnection. The constructor registers the
 * stream with its store, records whether the connection can write and binds the store's current
 * size. Writes go through the store after a read-only check. Store DataSetExceptions are rethrown
 * as IOExceptions with the same message.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

public class FileStream extends BlobStream {
  private boolean readOnly;
  DataStoreConnection connection;
  int position;
  FileStream nextStream;
  BlobStore blobStore;

  int getBlobSize() {
    return blobStore.size;
  }

  public void close() throws IOException {
    try {
      if(blobStore != null) {
        blobStore.release(connection, this);
        // Clearing the field makes a second close do nothing.
        blobStore = null;
      }
    } catch(DataSetException dse) {
      throw new IOException(dse.getMessage());
    }
  }

  public void write(byte[] buffer, int offset, int length)
      throws IOException {
    try {
      if(readOnly) connection.readOnlyError();
      blobStore.write(this, buffer, offset, length);
    } catch(DataSetException dse) {
      throw new IOException(dse.getMessage());
    }
  }

  final boolean checkPosition(int position) {
    if(blobStore.checkPosition(this, position))
      return(true);
    return(false);
  }

  final void bindBlob(BlobStore blobStore) {
    super.setBlob(blobStore, blobStore.size);
    this.blobStore = blobStore;
  }

  private BlobLocator locator;

  FileStream(DataStoreConnection sc, BlobStore fmi) {
    // Register this stream with its blob store
    fmi.addStream(this);

    connection = sc;
    readOnly = !sc.canWrite();

    bindBlob(fmi);

    // The cast requires the store passed in to be a TableBlobStore.
    locator = ((TableBlobStore)fmi).locator;
  }
}
