package com.borland.dx.dataset;

import java.util.Locale;

/**
 * What a data set asks of its store: opening its rows, table properties, duplicates, and the
 * store's transaction and locking services.
 */
public interface StoreInternals {
  boolean rollback(Object savepoint);

  /**
   * Returns an untyped handle; rollback takes one back as an Object.
   */
  Object setSavepoint(String name);

  void autoShutdown();

  boolean isSortable(Column column);

  Object getOpenMonitor(StorageDataSet table);

  void deleteDuplicates(StorageDataSet table);

  /**
   * The rows a unique sort of the table refused, as an open data set; null if there are none.
   */
  StorageDataSet getDuplicates(StorageDataSet table);

  void wakeUp();

  Locale getLocale();

  boolean isDataStore();

  boolean isReadOnly(String name);

  boolean exists(StorageDataSet table);

  /**
   * Returns data sets, so one call can touch more than the given table.
   */
  StorageDataSet[] empty(StorageDataSet table);

  void rename(String tableName, String newTableName);

  /**
   * Stores the properties of the open table: its foreign keys and its resolvable setting.
   */
  void updateProperties(StorageDataSet table);

  void attach(StorageDataSet table);

  /**
   * Opens the rows of the table named by table.getStoreName() and returns their storage (see
   * MatrixData for the contract). store holds rows the data set kept before it had a store, of
   * which the first saveRowCnt are to be copied into the table (null and 0 when there are none);
   * update asks to restructure the stored rows to the data set's columns.
   */
  MatrixData open(StorageDataSet table, MatrixData store, int saveRowCnt, int sourceFlags,
      AggManager sourceMgr, boolean update);

  void open();
}
