package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * An order of the rows of a MatrixData, read by position: the natural order of the internal rows
 * when its sort is null, else the order of its SortDescriptor. A plain index shows the rows
 * whose state has a bit of the visible mask (14) and none of the invisible mask (17), and has
 * no row filter.
 */
public abstract class DirectIndex {
  private final SortDescriptor sort;

  /**
   * The sort is fixed for the life of an index; DataSet.setSort takes another index instead.
   */
  protected DirectIndex(SortDescriptor sort) {
    this.sort = sort;
  }

  public SortDescriptor getSort() {
    return sort;
  }

  public int getVisibleMask() {
    // The two masks share no bit (14 is binary 01110, 17 is binary 10001), so no state bit counts
    // both ways.
    return 14;
  }

  public int getInvisibleMask() {
    return 17;
  }

  /**
   * The filter that hides rows from this index; null for a plain index.
   */
  public EventListener getRowFilterListener() {
    return null;
  }

  /**
   * Whether the index keeps its keys ascending and is read backwards, as for a sort that
   * descends as a whole.
   */
  public boolean isInverted() {
    // A null sort is never inverted.
    return sort != null && sort.isDescending();
  }

  public abstract int getRowCount();

  /**
   * The internal row at a position, or -1 when the position is out of range.
   */
  public abstract long internalRowAt(int position);

  /**
   * The position of an internal row, or -1 when the index does not show it.
   */
  public abstract int findInternalRow(long internalRow);
}
