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
  /** The table whose rows the SQL cursors read: each row read takes its read lock. */
  StreamManager table;
  /** The tree of table the cursors read (a rollback's reload gives table a new one, not them). */
  IndexStorage storage;

  ChangeNotifier(StorageDataSet dataSet)
  {
    this.dataSet = dataSet;
  }

  /**
   * The row internalRow changed, or is gone when deleted is set; a row of table a cursor read
   * (-1: rows were added) is locked as the statement's mask says for a read, and read again
   * when it had to wait for the change of another connection (a row to change, always).
   */
  void rowChanged(long internalRow, boolean share, boolean deleted)
  {
    // With a row number of -1 or no table, the whole data set is told its data changed. With
    // neither a table nor a data set, nothing happens.
    if (internalRow >= 0 && table != null) {
      // the rows an UPDATE reads to change (dirty read their only mode in its mask) are held as
      // changed ones, so no change of others comes between the read and the write
      boolean write = StreamHandle.rowHeld(table.lockMask) == 1;
      // A read takes its lock at once when it can. When it can't, and always for an UPDATE, it
      // waits through the second lock call and reads the row again.
      if (write || !table.lock(internalRow, false, false)) {
        table.lock(internalRow, write, true);
        // the row as it is once no change of others is in the way
        storage.moveToInternalRow(internalRow);
      }
    }
    else if (dataSet != null)
      MatrixData.processDataChanged(dataSet);
  }

  /** The statement's filter rejected internalRow: an UPDATE gives back the lock its read took anew. */
  void rowRejected(long internalRow)
  {
    // Only the write-held rows of an UPDATE are unlocked here; rows a plain read rejected keep
    // their locks.
    if (table != null && StreamHandle.rowHeld(table.lockMask) == 1)
      table.unlock(internalRow);
  }
}
