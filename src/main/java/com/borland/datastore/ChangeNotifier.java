package com.borland.datastore;

import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

/**
 * Tells the data set of a view that rows of its table changed outside it, so it reads them
 * again.
 */
class ChangeNotifier
{
  StorageDataSet dataSet;

  ChangeNotifier(StorageDataSet dataSet)
  {
    this.dataSet = dataSet;
  }

  /** The row internalRow changed, or is gone when deleted is set. */
  void rowChanged(long internalRow, boolean share, boolean deleted)
  {
    MatrixData.processDataChanged(dataSet);
  }
}
