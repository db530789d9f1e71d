package com.borland.datastore;

import com.borland.dx.dataset.StorageDataSet;

/**
 * Design-time support for the data sets of a store (DataStore.designerHelp).
 */
class DesignerHelp {
  static void attach(StorageDataSet dataSet) {
    // Every data set is rejected here.
    DataStoreException.throwStoreOperationUnsupported();
  }
}
