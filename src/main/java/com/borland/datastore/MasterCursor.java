package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Joins a driving cursor with sorted detail cursors in memory: for each driving row, every
 * combination of the detail rows whose leading keys equal the driving row's values at
 * masterOrdinals. Detail i uses keyCounts[i] of those ordinals, one when keyCounts is null, in
 * detail order. A null key matches nothing. The row is the driving columns, then each detail's.
 */
class MasterCursor extends SqlCrossProductCursor {
  private int[] masterOrdinals;
  private int[] keyCounts;
  private int[] rangeStart, rangeEnd, row;

  MasterCursor(Cursor[] cursors, int[] masterOrdinals, int[] keyCounts) {
    super(cursors);
    this.masterOrdinals = masterOrdinals;
    this.keyCounts = keyCounts;
    rangeStart = new int[cursors.length];
    rangeEnd = new int[cursors.length];
    row = new int[cursors.length];
  }

  private int keyCount(int detail) {
    return keyCounts == null ? 1 : keyCounts[detail];
  }

  /**
   * Finds the matching range of each detail for the current driving row; false if one is empty.
   */
  private boolean findRanges() {
    // k indexes masterOrdinals: detail i's keys follow those of every detail before it.
    int k = 0;
    for (int i = 1; i < cursorCount; i++) {
      SortedCursor d = (SortedCursor) cursors[i];
      int n = keyCount(i);
      int start = 0;
      int end = d.getRowCount();
      for (int j = 0; j < n; j++) {
        Variant v = cursors[0].getValue(masterOrdinals[k + j]);
        if (v.isNull())
          return false;
        // Lower bound within [start, end), which the earlier keys have already narrowed: the first
        // row whose key j is not below v.
        int lo = start, hi = end;
        while (lo < hi) {
          int mid = (lo + hi) >>> 1;
          d.findPosition(mid);
          if (SortedCursor.compareValues(d.getKey(j), v) < 0)
            lo = mid + 1;
          else
            hi = mid;
        }
        int first = lo;
        // Upper bound, searched from first: the first row whose key j is above v. With keys
        // 1,2,2,3 and v = 2, first is 1 and end is 3.
        hi = end;
        while (lo < hi) {
          int mid = (lo + hi) >>> 1;
          d.findPosition(mid);
          if (SortedCursor.compareValues(d.getKey(j), v) <= 0)
            lo = mid + 1;
          else
            hi = mid;
        }
        start = first;
        end = lo;
        if (start >= end)
          return false;
      }
      k += n;
      rangeStart[i] = start;
      rangeEnd[i] = end;
      row[i] = start;
      // Leaves the detail on its first matching row, so the first combination can be read at once.
      d.findPosition(start);
    }
    return true;
  }

  private boolean nextMaster(boolean first) {
    if (first ? !cursors[0].first() : !cursors[0].next())
      return false;
    // Skips driving rows for which some detail has no matching row.
    while (!findRanges()) {
      if (!cursors[0].next())
        return false;
    }
    return true;
  }

  public boolean first() {
    return nextMaster(true);
  }

  public boolean next() {
    // Steps like an odometer, with the last detail fastest. A detail past its range goes back to
    // its start and the one before it moves on.
    for (int i = cursorCount - 1; i >= 1; i--) {
      if (++row[i] < rangeEnd[i]) {
        cursors[i].findPosition(row[i]);
        return true;
      }
      row[i] = rangeStart[i];
      cursors[i].findPosition(row[i]);
    }
    return nextMaster(false);
  }
}
