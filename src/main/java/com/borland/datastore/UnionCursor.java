/*
 * Chains several cursors so their rows read as one result: first() positions on the first
 * non-empty cursor, next() advances inside it and moves to the next non-empty cursor when it runs
 * out, and getValue reads from whichever cursor current indexes. Columns, key elements and data
 * ordinal come from cursors[0], so the array must be non-empty.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * The rows of several cursors with the same columns, one cursor after the other.
 */
class UnionCursor extends Cursor {
  private Cursor[] cursors;
  private int current;

  UnionCursor(Cursor[] cursors) {
    this.cursors = cursors;
    columns = cursors[0].getColumns();
    keyElements = cursors[0].keyElements;
    dataOrdinal = cursors[0].dataOrdinal;
  }

  private boolean startFrom(int i) {
    for (current = i; current < cursors.length; current++) {
      if (cursors[current].first())
        return true;
    }
    return false;
  }

  public boolean first() {
    return startFrom(0);
  }

  public boolean next() {
    // After the last cursor is exhausted, startFrom leaves current at cursors.length, so later
    // calls keep returning false.
    if (current >= cursors.length)
      return false;
    // With cursors holding 2, 0 and 1 rows, the second next() fails on cursor 0, startFrom(1)
    // finds cursor 1 empty and lands on cursor 2.
    return cursors[current].next() || startFrom(current + 1);
  }

  public Variant getValue(int col) {
    return cursors[current].getValue(col);
  }

  public int getRowCount() {
    int n = 0;
    for (int i = 0; i < cursors.length; i++)
      n += cursors[i].getRowCount();
    return n;
  }

  public int getEstimatedRowCount() {
    int n = 0;
    for (int i = 0; i < cursors.length; i++)
      n += cursors[i].getEstimatedRowCount();
    return n;
  }

  public void close() {
    for (int i = 0; i < cursors.length; i++)
      cursors[i].close();
  }
}
