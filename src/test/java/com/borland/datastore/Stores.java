package com.borland.datastore;

/** Store files of the tests. */
public final class Stores {
  /** Makes a new store at path with a log of tm's settings; returns path. */
  public static String create(String path, TxManager tm) {
    // The store is shut down straight after it is made, so every test opens it anew.
    DataStore store = new DataStore();
    store.setFileName(path);
    store.setTxManager(tm);
    store.create();
    store.shutdown();
    return path;
  }

  /**
   * Opens the store at path with the table locks setTableLockTables takes ("*": every table, so
   * rollbacks undo page changes physically).
   */
  public static DataStoreConnection open(String path, String tableLocks) {
    DataStoreConnection c = new DataStoreConnection();
    c.setFileName(path);
    c.setUserName("user");
    c.setTableLockTables(tableLocks);
    c.open();
    return c;
  }

  /** Closes the connections and shuts their store down. */
  static void shutdown(DataStoreConnection... cs) {
    // The store is taken from the first connection before any close; cs must not be empty.
    DataStore store = cs[0].getDataStore();
    for (DataStoreConnection c : cs)
      c.close();
    store.shutdown();
  }
}
