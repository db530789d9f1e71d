package com.borland.dx.dataset;

/**
 * A persistent home for the rows of StorageDataSets; a data set with a store opens its rows
 * through the store's internals.
 */
public interface Store {
  /**
   * The internals hold every operation a data set asks of its store.
   */
  StoreInternals getStoreInternals();
}
