package com.borland.datastore;

import com.borland.datastore.query.ConvertVariant;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * UNION (op 1), INTERSECT (2) or EXCEPT (3) of the rows of two cursors with the same columns.
 * Without all, each row comes out once; with all, a row comes out as often as the operation
 * counts it (the sum, the smaller or the difference of its counts). Nulls are equal here. The
 * rows come out in the order of their values.
 */
class SetCursor extends Cursor {
  private Variant[][] rows;
  private int count;

  private static Variant[][] read(Cursor c, Column[] columns, int width) {
    Variant[][] list = new Variant[16][];
    int n = 0;
    if (c.first()) {
      do {
        Variant[] r = new Variant[width];
        for (int i = 0; i < width; i++) {
          r[i] = new Variant();
          r[i].setVariant(c.getValue(i));
          ConvertVariant.convertVariant(r[i], columns[i].getDataType(), columns[i].getScale(), 0);
        }
        if (n == list.length) {
          Variant[][] larger = new Variant[n * 2][];
          System.arraycopy(list, 0, larger, 0, n);
          list = larger;
        }
        list[n++] = r;
      } while (c.next());
    }
    Variant[][] all = new Variant[n][];
    System.arraycopy(list, 0, all, 0, n);
    java.util.Arrays.sort(all, SetCursor::compareRows);
    return all;
  }

  private static int compareRows(Variant[] a, Variant[] b) {
    for (int i = 0; i < a.length; i++) {
      int c = SortedCursor.compareValues(a[i], b[i]);
      if (c != 0)
        return c;
    }
    return 0;
  }

  SetCursor(DataStoreConnection connection, Column[] columns, Cursor left, Cursor right, int op,
            boolean all) {
    this.columns = columns;
    int width = columns.length;
    Variant[][] l = read(left, columns, width);
    Variant[][] r = read(right, columns, width);
    Variant[][] out = new Variant[l.length + r.length][];
    int n = 0;
    int i = 0, j = 0;
    // Walk both sorted lists group by group of equal rows.
    while (i < l.length || j < r.length) {
      Variant[] key;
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
    KeyElement[] elements = new KeyElement[width];
    RowVariant[] values = new RowVariant[width];
    for (int c = 0; c < width; c++) {
      elements[c] = BlobLocator.createKeyElement(columns[c], false, false, 64, false, false, null, null,
                                                 null, 0, 3, false, false);
      elements[c].attach(this);
      values[c] = new RowVariant(columns[c].getDataType());
    }
    init(elements, values);
    left.close();
    right.close();
  }

  public boolean findPosition(int row) {
    if (row < 0 || row >= count)
      return false;
    position = row;
    return true;
  }

  public boolean next() {
    return findPosition(position + 1);
  }

  public Variant getValue(int col) {
    RowVariant v = rowVariants[col];
    if (keyElements[col].nulled)
      v.setUnassignedNull();
    else
      v.setVariant(rows[position][col]);
    return v;
  }

  public int getRowCount() {
    return count;
  }

  public int getEstimatedRowCount() {
    return count;
  }

  public boolean hasDuplicates() {
    return count > 1;
  }
}
