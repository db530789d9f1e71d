package com.borland.dx.dataset;

/**
 * A StorageDataSet that stands for one table, in a store or in memory.
 */
public class TableDataSet extends StorageDataSet {
  /**
   * Adds no state; everything a table needs lives in StorageDataSet.
   */
  public TableDataSet() {
  }
}
