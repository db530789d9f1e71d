package com.borland.datastore;

/**
 * A blob store holding the blobs of a table.
 */
class BlobHolder extends BlobStore {
}
