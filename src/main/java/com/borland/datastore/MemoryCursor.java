package com.borland.datastore;

import com.borland.datastore.query.ConvertVariant;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * Rows held in memory, each a Variant per field. The first keyCount fields of a row are kept
 * before the fields getValue returns.
 */
abstract class MemoryCursor extends Cursor {
  Variant[][] rows;
  int count;
  int keyCount;

  /**
   * Reads the columns at ordinals of every row of c (each converted to the type of the column
   * of convert at its place, when convert is given), sorted by order.
   */
  static Variant[][] read(Cursor c, int[] ordinals, Column[] convert,
                          java.util.Comparator order) {
    java.util.Vector list = new java.util.Vector();
    if (c.first()) {
      do {
        Variant[] r = new Variant[ordinals.length];
        for (int i = 0; i < r.length; i++) {
          r[i] = new Variant();
          // Each row gets its own Variants, so reading later rows does not overwrite it.
          r[i].setVariant(c.getValue(ordinals[i]));
          if (convert != null)
            ConvertVariant.convertVariant(r[i], convert[i].getDataType(), convert[i].getScale(), 0);
        }
        list.add(r);
      } while (c.next());
    }
    // A cursor with no rows gives an empty array.
    Variant[][] all = new Variant[list.size()][];
    list.copyInto(all);
    // Arrays.sort on objects is stable, so rows that compare equal keep the order they were read
    // in.
    java.util.Arrays.sort(all, order);
    return all;
  }

  /** Orders rows with compareRows. */
  static final java.util.Comparator ROWS = new java.util.Comparator() {
    public int compare(Object a, Object b) {
      return compareRows((Variant[]) a, (Variant[]) b);
    }
  };

  /**
   * Orders two rows field by field with SortedCursor.compareValues.
   */
  static int compareRows(Variant[] a, Variant[] b) {
    // Compares only a.length fields, so b must have at least as many.
    for (int i = 0; i < a.length; i++) {
      int c = SortedCursor.compareValues(a[i], b[i]);
      if (c != 0)
        return c;
    }
    return 0;
  }

  /**
   * A key element and a value for each field, of the type of its column in fields.
   */
  void initFields(Column[] fields) {
    KeyElement[] elements = new KeyElement[fields.length];
    RowVariant[] values = new RowVariant[fields.length];
    for (int i = 0; i < fields.length; i++) {
      elements[i] = BlobLocator.createKeyElement(fields[i], false, false, 64, false, false, null, null,
                                                 null, 0, 3, false, false);
      elements[i].attach(this);
      values[i] = new RowVariant(fields[i].getDataType());
    }
    init(elements, values);
  }

  public boolean findPosition(int row) {
    // An out-of-range row leaves the position unchanged.
    if (row < 0 || row >= count)
      return false;
    position = row;
    return true;
  }

  public Variant getValue(int col) {
    // col counts from the first field after the keyCount key fields, so col 0 is field keyCount.
    RowVariant v = rowVariants[keyCount + col];
    // A nulled element reads as unassigned null, whatever the row holds.
    if (keyElements[keyCount + col].nulled)
      v.setUnassignedNull();
    else
      v.setVariant(rows[position][keyCount + col]);
    return v;
  }

  public int getRowCount() {
    return count;
  }

  public int getEstimatedRowCount() {
    return count;
  }
}
