package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.SortDescriptor;

/**
 * Sets up and builds a SortedCursor. The builders at work are chained from head, for the
 * execution log.
 */
class SortCursorBuilder {
  /**
   * Shared by all threads; read and changed only under the SortCursorBuilder class lock.
   */
  static SortCursorBuilder head;
  SortCursorBuilder nextSorter;
  private Cursor source;
  private Column[] columns;
  private Column[] outputColumns;
  private SortDescriptor descriptor;
  private int[] keyOrdinals;

  /**
   * The memory a sort may use: the store's sort buffer size, or 1 MB when it has none.
   */
  static int getSortMemory(DataStoreConnection connection) {
    int size = connection.dataStore == null ? 0 : connection.dataStore.getMaxSortBuffer();
    // 1 << 20 is 1,048,576 bytes.
    return size > 0 ? size : 1 << 20;
  }

  /**
   * source's columns are columns; the sorted cursor returns outputColumns (those of columns it
   * names, in that order) sorted on the source columns at keyOrdinals, descending where the
   * descriptor says so. distinct selects the sort mode of the store's sorter; rows are dropped
   * only for a unique descriptor.
   */
  void init(DataStoreConnection connection, BlobLocator locator, Cursor source, Column[] columns,
            Column[] outputColumns, SortDescriptor descriptor, int[] keyOrdinals, int[] flags,
            Object a, Object b, Object c, int visibleMask, int invisibleMask, BlobHolder blobs,
            boolean distinct, int sortMode, boolean useTemp, boolean keepOrder) {
    // Only these five are kept; build uses nothing else passed here.
    this.source = source;
    this.columns = columns;
    this.outputColumns = outputColumns;
    this.descriptor = descriptor;
    this.keyOrdinals = keyOrdinals;
  }

  SortedCursor build() {
    // The builder is chained before the sort runs. The finally block unlinks it even when the sort
    // throws.
    synchronized (SortCursorBuilder.class) {
      nextSorter = head;
      head = this;
    }
    try {
      int[] output = new int[outputColumns.length];
      int n = 0;
      // Matching is by identity. An output column that is not in columns is skipped; for example,
      // 3 outputs with one unknown give 2 ordinals.
      for (int i = 0; i < outputColumns.length; i++) {
        int j = 0;
        while (j < columns.length && columns[j] != outputColumns[i])
          j++;
        if (j < columns.length)
          output[n++] = j;
      }
      if (n < output.length) {
        int[] found = new int[n];
        System.arraycopy(output, 0, found, 0, n);
        output = found;
      }
      Column[] outCols = new Column[output.length];
      for (int i = 0; i < outCols.length; i++)
        outCols[i] = columns[output[i]];
      boolean[] descending = null;
      if (descriptor != null) {
        // Without a descriptor, descending stays null and every key ascends.
        descending = new boolean[keyOrdinals.length];
        for (int i = 0; i < descending.length; i++)
          descending[i] = descriptor.isDescending(i);
      }
      // A unique descriptor (SELECT DISTINCT, COUNT(DISTINCT ..)) keeps one of equal rows.
      return new SortedCursor(source, outCols, output, keyOrdinals, descending,
                              descriptor != null && descriptor.isUnique());
    } finally {
      synchronized (SortCursorBuilder.class) {
        SortCursorBuilder p = null;
        // Other builders may have been pushed above this one, so the chain is searched rather than
        // just popping head.
        for (SortCursorBuilder s = head; s != null; p = s, s = s.nextSorter) {
          if (s == this) {
            if (p == null)
              head = s.nextSorter;
            else
              p.nextSorter = s.nextSorter;
            break;
          }
        }
      }
    }
  }
}
