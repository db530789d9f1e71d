package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * UNION (op 1), INTERSECT (2) or EXCEPT (3) of the rows of two cursors with the same columns.
 * Without all, each row comes out once; with all, a row comes out as often as the operation
 * counts it (the sum, the smaller or the difference of its counts). Nulls are equal here. The
 * rows come out in the order of their values.
 */
class SetCursor extends MemoryCursor {
  SetCursor(DataStoreConnection connection, Column[] columns, Cursor left, Cursor right, int op,
            boolean all) {
    this.columns = columns;
    int width = columns.length;
    int[] ordinals = left.getOrdinals(false, width);
    Variant[][] l = read(left, ordinals, columns, ROWS);
    Variant[][] r = read(right, ordinals, columns, ROWS);
    // Sized for the largest result, UNION ALL, which emits every row of both sides.
    Variant[][] out = new Variant[l.length + r.length][];
    int n = 0;
    int i = 0, j = 0;
    // Walk both sorted lists group by group of equal rows.
    while (i < l.length || j < r.length) {
      Variant[] key;
      // The next group takes the smaller head of the two lists; on a tie the left one is used.
      if (j >= r.length || (i < l.length && compareRows(l[i], r[j]) <= 0))
        key = l[i];
      else
        key = r[j];
      int li = 0, rj = 0;
      while (i < l.length && compareRows(l[i], key) == 0) {
        i++;
        li++;
      }
      while (j < r.length && compareRows(r[j], key) == 0) {
        j++;
        rj++;
      }
      int times;
      switch (op) {
        case 2:
          times = Math.min(li, rj);
          break;
        case 3:
          // Example: li 3, rj 1 gives 2 with all and 0 without. With rj 0 it gives li, which is
          // cut to 1 without all.
          times = rj > 0 ? (all ? Math.max(li - rj, 0) : 0) : li;
          break;
        default:
          times = li + rj;
          break;
      }
      if (!all && times > 0)
        times = 1;
      for (int t = 0; t < times; t++)
        out[n++] = key;
    }
    rows = out;
    count = n;
    initFields(columns);
    left.close();
    right.close();
  }

  public boolean hasDuplicates() {
    // True for any two or more rows, even when all of them differ.
    return count > 1;
  }
}
