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
  /** the blobs stored so far */
  final Rows rows = new Rows();

  /** The blobs of the store, counted. */
  final class Rows {
    int getRowCount() {
      return blobCount;
    }
  }
}
