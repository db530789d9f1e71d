package com.borland.datastore;

/**
 * Shuts down the open stores when the virtual machine exits.
 */
class CacheShutdownHook extends Thread {
  CacheManager cacheManager;

  CacheShutdownHook(CacheManager cacheManager, boolean daemon) {
    super("CacheShutdownHook");
    this.cacheManager = cacheManager;
    setDaemon(daemon);
  }

  public void run() {
    // removeHook clears the manager before it starts the thread: nothing to do then.
    if (cacheManager != null) {
      // Shuts down every open store, not only those of cacheManager; a store that fails to shut
      // down doesn't stop the others.
      DataStore.shutdownAll();
    }
  }
}
