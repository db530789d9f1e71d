/*
 * Joins several child cursors into one cursor whose rows are every combination of their rows. The
 * columns are the children's columns laid end to end in child order. next() steps like an
 * odometer, with the last child changing fastest. init must run before any other call.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public class SqlCrossProductCursor extends Cursor {
  public Cursor[] cursors;
  protected int cursorCount;

  protected Column[] columns;

  public long getThisInternalRow(int storageIndex) {
    return cursors[storageIndex].getThisInternalRow(0);
  }

  public void close() {
    for (int i = 0; i < cursorCount; i++)
      cursors[i].close();
  }

  protected void getRowOffsets(int storageIndex) {
    for (int i = 0; i < cursorCount; i++)
      cursors[i].getRowOffsets();
  }

  public void provideFieldBytes(int storageIndex, int testCount) {
    for (int i = 0; i < cursorCount; i++)
      cursors[i].provideFieldBytes(storageIndex, testCount);
  }

  public Column[] getColumns() {
    return columns;
  }

  /**
   * Column col is read from the cursor that supplies it.
   */
  public Variant getValue(int col) {
    int i = 0;
    int n;
    // Subtracts each child's column count until col falls inside one child; with children of 3 and
    // 2 columns, col 4 becomes column 1 of the second child.
    while (col >= (n = cursors[i].getColumnCount())) {
      col -= n;
      i++;
    }
    return cursors[i].getValue(col);
  }

  public boolean next() {
    int gen = cursorCount;
    // Steps back from the last child until one can advance; if even the first child is exhausted,
    // the product has no more rows.
    while (!cursors[--gen].next()) {
      if (gen == 0)
        return false;
    }

    // Every child after the one that advanced is rewound, so with 2 and 3 rows, (1,3) is followed
    // by (2,1).
    while (gen < cursorCount - 1)
      cursors[++gen].first();

    return true;
  }

  public boolean first() {
    for (int i = 0; i < cursorCount; i++) {
      // Any empty child makes the whole product empty.
      if (!cursors[i].first())
        return false;
    }
    return true;
  }

  public void init(Cursor[] ch) {
    // determine size of keyElements from all supplied cursors
    int count = 0;
    for (int i = 0, n = ch.length; i < n; i++) {
      count += ch[i].getColumnCount();
    }
    KeyElement[] el = new KeyElement[count];
    RowVariant[] rv = new RowVariant[count];
    columns = new Column[count];
    int x = 0;
    for (int i = 0, n = ch.length; i < n; i++) {
      int m = ch[i].getColumnCount();
      Cursor chi = ch[i];
      for (int j = 0; j < m; j++) {
        el[x + j] = chi.getKeyElement(j);
        rv[x + j] = chi.getRowVariant(j);
      }
      Column[] cols = ch[i].getColumns();
      System.arraycopy(cols, 0, columns, x, cols.length);
      x += m;
    }
    init(el, rv);
    cursors = ch;
    cursorCount = ch.length;
  }

  public SqlCrossProductCursor(Cursor[] ch) {
    init(ch);
  }

  public SqlCrossProductCursor() {
  }
}
