package com.borland.dx.dataset;

/**
 * A second navigation over the rows of a StorageDataSet: it has its own current row and sort,
 * and writes go to the rows of the storage data set.
 */
public class DataSetView extends DataSet {
  private StorageDataSet storageDataSet;

  public DataSetView() {
  }

  public StorageDataSet getStorageDataSet() {
    return storageDataSet;
  }

  public synchronized void setStorageDataSet(StorageDataSet storageDataSet) {
    // Posts and closes only this view; closeData leaves the old storage data set open.
    close();
    this.storageDataSet = storageDataSet;
  }

  /**
   * Opens the storage data set when it is closed.
   */
  MatrixData openData() {
    // Several views may share one open storage data set; this opens it only for the first.
    storageDataSet.open();
    return storageDataSet.data;
  }

  /**
   * The storage data set stays open.
   */
  void closeData() {
  }
}
