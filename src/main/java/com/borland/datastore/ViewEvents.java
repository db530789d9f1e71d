package com.borland.datastore;

/**
 * The events of the view of a table: rows read or changed by the SQL cursors go to
 * rowListener, and rows appended straight into the table are announced with rowAdded.
 */
class ViewEvents
{
  ChangeNotifier rowListener;

  ViewEvents(ChangeNotifier rowListener)
  {
    this.rowListener = rowListener;
  }

  /** A row was appended at ordinal, copied in mode. */
  void rowAdded(int ordinal, int mode)
  {
    // Ordinal and mode are not passed on; the listener only learns that some row changed.
    if (rowListener != null)
      rowListener.rowChanged(-1L, false, false);
  }
}
