package com.borland.datastore;

import java.io.PrintStream;

/**
 * The streams (tables and files) of a store, as one lockable whole.
 */
class StreamSet {
  final void copyStreams(DataStoreConnection from, String toFile, String tableName,
                         DataStoreConnection to, String cipherType, int options,
                         PrintStream log) {
    DataStoreException.throwStoreOperationUnsupported();
  }
}
