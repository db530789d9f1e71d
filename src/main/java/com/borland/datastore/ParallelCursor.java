package com.borland.datastore;

/**
 * Cursors read side by side: row n is row n of each, the columns of the first cursor then those
 * of the others. The rows end with the first cursor's.
 */
class ParallelCursor extends SqlCrossProductCursor {
  ParallelCursor(Cursor[] cursors) {
    super(cursors);
  }

  public boolean first() {
    if (!cursors[0].first())
      return false;
    // The other cursors' results are ignored: only the first cursor decides whether a row exists.
    for (int i = 1; i < cursorCount; i++)
      cursors[i].first();
    return true;
  }

  public boolean next() {
    if (!cursors[0].next())
      return false;
    for (int i = 1; i < cursorCount; i++)
      cursors[i].next();
    return true;
  }

  /**
   * Only the first cursor's rows count, since its rows decide where the rows end.
   */
  public int getRowCount() {
    return cursors[0].getRowCount();
  }

  public int getEstimatedRowCount() {
    return cursors[0].getEstimatedRowCount();
  }
}
