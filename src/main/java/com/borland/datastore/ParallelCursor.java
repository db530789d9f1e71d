package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * Cursors read side by side: row n is row n of each, the columns of the first cursor then those
 * of the others. The rows end with the first cursor's.
 */
class ParallelCursor extends SqlCrossProductCursor {
  private int[] starts;

  ParallelCursor(Cursor[] cursors) {
    super(cursors);
    starts = new int[cursors.length + 1];
    for (int i = 0; i < cursors.length; i++)
      starts[i + 1] = starts[i] + cursors[i].getColumnCount();
  }

  public boolean first() {
    if (!cursors[0].first())
      return false;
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

  public Variant getValue(int col) {
    int i = 0;
    while (col >= starts[i + 1])
      i++;
    return cursors[i].getValue(col - starts[i]);
  }

  public int getRowCount() {
    return cursors[0].getRowCount();
  }

  public int getEstimatedRowCount() {
    return cursors[0].getEstimatedRowCount();
  }
}
