package com.borland.datastore;

/** Store files of the tests. */
final class Stores {
  /** Makes a new store at path with a log of tm's settings; returns path. */
  static String create(String path, TxManager tm) {
    DataStore store = new DataStore();
    store.setFileName(path);
    store.setTxManager(tm);
    store.create();
    store.shutdown();
    return path;
  }

  /** Closes the connections and shuts their store down. */
  static void shutdown(DataStoreConnection... cs) {
    DataStore store = cs[0].getDataStore();
    for (DataStoreConnection c : cs)
      c.close();
    store.shutdown();
  }
}
