package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * The rows of a source cursor, read into memory and sorted. Each row keeps its sort keys (the
 * source columns at keyOrdinals, in key order) as leading fields, then the output columns. Keys
 * compare as Variant.compareTo does, except that nulls sort last, as in a stored index; a
 * descending key reverses its order. With distinct, equal rows come out once.
 */
public class SortedCursor extends Cursor {
  /** For each output column, its position among the output columns. */
  int[] projections;
  private Variant[][] rows;
  private int count;
  private int keyCount;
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

  private static boolean sameRow(Variant[] a, Variant[] b) {
    for (int i = 0; i < a.length; i++) {
      if (compareValues(a[i], b[i]) != 0)
        return false;
    }
    return true;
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
    dataOrdinal = keyCount;
    int width = keyCount + outputOrdinals.length;
    Variant[][] list = new Variant[16][];
    int n = 0;
    if (source.first()) {
      do {
        Variant[] row = new Variant[width];
        for (int i = 0; i < keyCount; i++) {
          row[i] = new Variant();
          row[i].setVariant(source.getValue(keyOrdinals[i]));
        }
        for (int i = 0; i < outputOrdinals.length; i++) {
          row[keyCount + i] = new Variant();
          row[keyCount + i].setVariant(source.getValue(outputOrdinals[i]));
        }
        if (n == list.length) {
          Variant[][] larger = new Variant[n * 2][];
          System.arraycopy(list, 0, larger, 0, n);
          list = larger;
        }
        list[n++] = row;
      } while (source.next());
    }
    Variant[][] sorted = new Variant[n][];
    System.arraycopy(list, 0, sorted, 0, n);
    java.util.Arrays.sort(sorted, this::compareKeys);
    int m = 0;
    for (int i = 0; i < n; i++) {
      if (m > 0 && compareKeys(sorted[m - 1], sorted[i]) == 0) {
        if (distinct && sameRow(sorted[m - 1], sorted[i]))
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
    KeyElement[] elements = new KeyElement[width];
    RowVariant[] values = new RowVariant[width];
    for (int i = 0; i < width; i++) {
      Column c = i >= keyCount ? outputColumns[i - keyCount] : source.getColumns()[keyOrdinals[i]];
      elements[i] = BlobLocator.createKeyElement(c, false, false, 64, false, false, null, null, null,
                                                 0, 3, false, false);
      elements[i].attach(this);
      values[i] = new RowVariant(c.getDataType());
    }
    init(elements, values);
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

  /**
   * Key i of the current row.
   */
  final Variant getKey(int i) {
    return rows[position][i];
  }

  public Variant getValue(int col) {
    RowVariant v = rowVariants[keyCount + col];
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

  public boolean hasDuplicates() {
    return duplicates;
  }

  /**
   * True when the first key of the last row is null: nulls sort last.
   */
  boolean isNullIncluded() {
    return count > 0 && rows[count - 1][0].isNull();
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
      int mid = (low + high) >>> 1;
      int c = compareValues(rows[mid][0], value);
      if (descending != null && descending.length > 0 && descending[0])
        c = -c;
      if (c < 0)
        low = mid + 1;
      else {
        if (c == 0)
          found = mid;
        high = mid - 1;
      }
    }
    return found >= 0 ? found : -1 - low;
  }

  public void close() {
    rows = null;
    count = 0;
  }
}
