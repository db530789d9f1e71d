package com.borland.datastore;

/**
 * The blob store of one table.
 */
class TableBlobStore extends BlobHolder {
  BlobLocator locator;
  /** the cursor that writes rows with blobs here, once one does */
  Object user;
  /** the view (data set) of the table */
  Object view;
  /** the table whose blobs these are and the connection writing them; null: temporary blobs */
  String name;
  DataStoreConnection connection;
  /** the blobs stored so far */
  final Rows rows = new Rows();

  /** A table's blobs each keep their own chunk rows; a file stream's bytes are one run. */
  boolean blobRows() {
    // A null name marks temporary blobs, which are stored as one run.
    return name != null;
  }

  void prepare() {
    // Chunks are made only once, and only when there is a connection; without one, chunks stays
    // null.
    if (chunks == null && connection != null) {
      connection.storageManager.makeBlobs(this);
    }
  }

  /** The blobs of the store, counted. */
  final class Rows {
    int getRowCount() {
      return blobCount;
    }
  }
}
