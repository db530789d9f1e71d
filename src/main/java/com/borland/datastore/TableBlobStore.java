package com.borland.datastore;

/**
 * The blob store of one table.
 */
class TableBlobStore extends BlobHolder {
  BlobLocator locator;
}
