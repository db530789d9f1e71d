package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * The rows of a source cursor, read into memory and sorted. Each row keeps its sort keys (the
 * source columns at keyOrdinals, in key order) as leading fields, then the output columns. Keys
 * compare as Variant.compareTo does, except that nulls sort last, as in a stored index; a
 * descending key reverses its order. With distinct, equal rows come out once.
 */
public class SortedCursor extends MemoryCursor {
  /** For each output column, its position among the output columns. */
  int[] projections;
  private boolean[] descending;
  private boolean duplicates;

  /**
   * Orders two values with nulls last.
   */
  static int compareValues(Variant a, Variant b) {
    if (a.isNull() || b.isNull())
      return (a.isNull() ? 1 : 0) - (b.isNull() ? 1 : 0);
    return a.compareTo(b);
  }

  private int compareKeys(Variant[] a, Variant[] b) {
    for (int i = 0; i < keyCount; i++) {
      int c = compareValues(a[i], b[i]);
      if (c != 0)
        return descending != null && i < descending.length && descending[i] ? -c : c;
    }
    return 0;
  }

  /**
   * Reads and sorts the source. keyOrdinals are source columns; outputOrdinals the source
   * columns this cursor returns, in order.
   */
  SortedCursor(Cursor source, Column[] outputColumns, int[] outputOrdinals, int[] keyOrdinals,
               boolean[] descending, boolean distinct) {
    this.keyCount = keyOrdinals.length;
    this.descending = descending;
    columns = outputColumns;
    // Output fields follow the keys. Example: keys {4,1} and outputs {0,2,4} read source columns
    // {4,1,0,2,4}, width 5.
    dataOrdinal = keyCount;
    int width = keyCount + outputOrdinals.length;
    int[] ordinals = java.util.Arrays.copyOf(keyOrdinals, width);
    System.arraycopy(outputOrdinals, 0, ordinals, keyCount, outputOrdinals.length);
    Variant[][] sorted = read(source, ordinals, null, new java.util.Comparator() {
      public int compare(Object a, Object b) {
        return compareKeys((Variant[]) a, (Variant[]) b);
      }
    });
    int m = 0;
    for (int i = 0; i < sorted.length; i++) {
      // A row with the same keys as the last kept row is dropped only with distinct and only if
      // all its fields are equal; otherwise it is kept and marks duplicates.
      if (m > 0 && compareKeys(sorted[m - 1], sorted[i]) == 0) {
        if (distinct && compareRows(sorted[m - 1], sorted[i]) == 0)
          continue;
        duplicates = true;
      }
      sorted[m++] = sorted[i];
    }
    rows = sorted;
    count = m;
    projections = new int[outputOrdinals.length];
    for (int i = 0; i < projections.length; i++)
      projections[i] = i;
    Column[] fields = new Column[width];
    for (int i = 0; i < width; i++)
      fields[i] = i >= keyCount ? outputColumns[i - keyCount] : source.getColumns()[keyOrdinals[i]];
    initFields(fields);
  }

  /**
   * Key i of the current row.
   */
  final Variant getKey(int i) {
    return rows[position][i];
  }

  /**
   * Key i of a row of a sorted input: its sort key, or its column i for other cursors.
   */
  static Variant keyOf(Cursor cursor, int i) {
    return cursor instanceof SortedCursor ? ((SortedCursor) cursor).getKey(i) : cursor.getValue(i);
  }

  public boolean hasDuplicates() {
    return duplicates;
  }

  /**
   * True when the first key of the last row is null: nulls sort last, or first when that key
   * descends.
   */
  boolean isNullIncluded() {
    // Nulls sort to the end of the sort order, which is row 0 when the first key descends.
    return count > 0 && rows[descending != null && descending.length > 0 && descending[0] ? 0 : count - 1][0].isNull();
  }

  /**
   * Finds value among the first keys: the position of the first equal row, or -1 - p for the
   * position p where it would go.
   */
  int findValue(Variant value) {
    int low = 0;
    int high = count - 1;
    int found = -1;
    while (low <= high) {
      // The unsigned shift keeps low + high from going negative.
      int mid = (low + high) >>> 1;
      int c = compareValues(rows[mid][0], value);
      if (descending != null && descending.length > 0 && descending[0])
        c = -c;
      if (c < 0)
        low = mid + 1;
      else {
        // On a match the search keeps going left, so found ends on the first equal row.
        if (c == 0)
          found = mid;
        high = mid - 1;
      }
    }
    // A missing value that belongs at p = 2 returns -3. The result is always negative, even for p
    // = 0 (-1).
    return found >= 0 ? found : -1 - low;
  }

  public void close() {
    // Once rows is dropped, getKey on this cursor throws.
    rows = null;
    count = 0;
  }
}
