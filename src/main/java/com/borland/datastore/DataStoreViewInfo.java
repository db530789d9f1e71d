package com.borland.datastore;

/**
 * The storage of a table or index as seen by one view: the transaction its changes are logged
 * in, the view it serves and the listener told of row changes.
 */
class DataStoreViewInfo extends RowData
{
  AccessState transaction; // state of the connection working on the tree; null when not logged
  Object view; // the view (data set) this storage serves
  ChangeNotifier notifier; // told of row changes
}
