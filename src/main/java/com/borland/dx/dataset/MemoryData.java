/*
 * Keeps the rows of a data set with no store in two parallel arrays, ids and rows, appended in
 * insert order. Lookups by id use a binary search, which works because new ids only grow. The
 * natural index reads the arrays directly; each sort index caches its order of ids and builds it
 * again when the version counter moves, which every insert, update and delete does. A unique sort
 * checks each new or changed row against all stored rows before the row is kept.
 */
package com.borland.dx.dataset;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * The rows of a data set with no store, kept in memory in the order they were added. Internal
 * row ids count up from 1, so the natural order is also the order of the ids. Threads may add
 * and read rows at once: every access holds the monitor of this object.
 */
class MemoryData extends MatrixData {
  /**
   * Only the first count entries of ids and rows are in use, and ids[i] is the id of rows[i]; ids
   * stay ascending, which position relies on.
   */
  private long[] ids = new long[16];
  private Variant[][] rows = new Variant[16][];
  private int count;
  /**
   * Never goes down, not even in deleteAllRows, so an id is not given out a second time.
   */
  private long lastId;
  /**
   * A SortIndex compares this with its own orderVersion to know whether its cached order is stale.
   */
  private int version;
  private final NaturalIndex natural = new NaturalIndex();
  private final Vector sortIndices = new Vector();

  MemoryData(StorageDataSet dataSet) {
    this.dataSet = dataSet;
  }

  public synchronized DirectIndex openIndex(SortDescriptor sort) {
    // A sort with no keys is the natural order and is never added to sortIndices.
    if (sort == null || sort.getKeys() == null || sort.getKeys().length == 0) {
      return natural;
    }
    DirectIndex index = findIndex(sort);
    if (index == null) {
      SortIndex sortIndex = new SortIndex(sort);
      // The stored rows are checked before the index is registered, so a unique sort over
      // duplicates raises 106 and leaves no index behind.
      for (int i = 0; i < count; ++i) {
        sortIndex.checkUnique(rows[i], ids[i]);
      }
      sortIndices.addElement(sortIndex);
      index = sortIndex;
    }
    return index;
  }

  public synchronized DirectIndex[] getIndices() {
    if (sortIndices.size() == 0) {
      return null;
    }
    DirectIndex[] indices = new DirectIndex[sortIndices.size()];
    sortIndices.copyInto(indices);
    return indices;
  }

  public synchronized boolean dropIndex(DirectIndex index) {
    return sortIndices.removeElement(index);
  }

  public synchronized boolean getRow(long internalRow, Variant[] values) {
    int pos = position(internalRow);
    if (pos < 0) {
      return false;
    }
    for (int i = 0; i < values.length; ++i) {
      values[i].setVariant(rows[pos][i]);
    }
    return true;
  }

  public synchronized long insertRow(Variant[] values) {
    Variant[] row = copy(values);
    // lastId is only set after the unique checks pass, so a refused row uses up no id.
    long id = lastId + 1;
    for (int i = 0; i < sortIndices.size(); ++i) {
      ((SortIndex) sortIndices.elementAt(i)).checkUnique(row, id);
    }
    // The capacity doubles when full: 16, then 32, then 64.
    if (count == ids.length) {
      ids = Arrays.copyOf(ids, count * 2);
      rows = Arrays.copyOf(rows, count * 2);
    }
    ids[count] = id;
    rows[count++] = row;
    lastId = id;
    ++version;
    return id;
  }

  public synchronized void updateRow(long internalRow, Variant[] values) {
    int pos = position(internalRow);
    if (pos >= 0) {
      // The values are copied, so the caller may reuse its Variants; checkUnique gets this row's
      // own id so it does not compare the row with itself.
      Variant[] row = copy(values);
      for (int i = 0; i < sortIndices.size(); ++i) {
        ((SortIndex) sortIndices.elementAt(i)).checkUnique(row, internalRow);
      }
      rows[pos] = row;
      ++version;
    }
  }

  public synchronized void deleteRow(long internalRow) {
    int pos = position(internalRow);
    if (pos >= 0) {
      // Shifting down keeps ids ascending: with ids {1,2,3}, deleting 2 at position 1 copies one
      // element and leaves {1,3}.
      System.arraycopy(ids, pos + 1, ids, pos, count - pos - 1);
      System.arraycopy(rows, pos + 1, rows, pos, count - pos - 1);
      rows[--count] = null;
      ++version;
    }
  }

  public synchronized void deleteAllRows() {
    // Clears the references so the rows can be collected; lastId stays as it is.
    Arrays.fill(rows, 0, count, null);
    count = 0;
    ++version;
  }

  /**
   * Nothing to release: the rows stay with their data set while it is closed.
   */
  public void close() {
  }

  /**
   * Lays the rows out for new columns: a column keeps its values when its name stays.
   */
  synchronized void restructure(Column[] from, Column[] to) {
    // source[j] is the old ordinal of new column j, or -1 for a new column, which gets an empty
    // Variant; from {A,B} to {B,C} gives {1,-1}. Names match with case, and the last match wins.
    int[] source = new int[to.length];
    for (int j = 0; j < to.length; ++j) {
      source[j] = -1;
      for (int i = 0; i < from.length; ++i) {
        if (from[i].getColumnName().equals(to[j].getColumnName())) {
          source[j] = i;
        }
      }
    }
    for (int r = 0; r < count; ++r) {
      Variant[] row = new Variant[to.length];
      for (int j = 0; j < to.length; ++j) {
        row[j] = source[j] >= 0 ? rows[r][source[j]] : new Variant();
      }
      rows[r] = row;
    }
    // The sort indexes hold ordinals of the old layout, so they are dropped.
    sortIndices.removeAllElements();
  }

  private int position(long internalRow) {
    // A miss gives a negative insertion point, which is turned into -1.
    int pos = Arrays.binarySearch(ids, 0, count, internalRow);
    return pos >= 0 ? pos : -1;
  }

  private static Variant[] copy(Variant[] values) {
    Variant[] row = new Variant[values.length];
    for (int i = 0; i < values.length; ++i) {
      row[i] = new Variant();
      row[i].setVariant(values[i]);
    }
    return row;
  }

  private class NaturalIndex extends DirectIndex {
    NaturalIndex() {
      super(null);
    }

    public int getRowCount() {
      synchronized (MemoryData.this) {
        return count;
      }
    }

    public long internalRowAt(int position) {
      synchronized (MemoryData.this) {
        return position >= 0 && position < count ? ids[position] : -1;
      }
    }

    public int findInternalRow(long internalRow) {
      synchronized (MemoryData.this) {
        return position(internalRow);
      }
    }
  }

  /**
   * The rows in the order of a sort, worked out again after the rows changed. Nulls come first
   * (Variant.compareTo); rows with equal keys keep their natural order.
   */
  private class SortIndex extends DirectIndex implements Comparator {
    private final int[] ordinals;
    private long[] order;
    private int orderVersion = -1;

    SortIndex(SortDescriptor sort) {
      super(sort);
      String[] keys = sort.getKeys();
      ordinals = new int[keys.length];
      for (int i = 0; i < keys.length; ++i) {
        ordinals[i] = dataSet.ordinalOf(keys[i]);
      }
    }

    public int getRowCount() {
      synchronized (MemoryData.this) {
        return count;
      }
    }

    public long internalRowAt(int position) {
      synchronized (MemoryData.this) {
        return position >= 0 && position < count ? order()[position] : -1;
      }
    }

    public int findInternalRow(long internalRow) {
      synchronized (MemoryData.this) {
        long[] order = order();
        // A linear search over the cached order.
        for (int i = 0; i < count; ++i) {
          if (order[i] == internalRow) {
            return i;
          }
        }
        return -1;
      }
    }

    private long[] order() {
      if (orderVersion != version) {
        // Positions are sorted as objects because Arrays.sort on objects is stable, which keeps
        // equal keys in natural order.
        Integer[] positions = new Integer[count];
        for (int i = 0; i < count; ++i) {
          positions[i] = Integer.valueOf(i);
        }
        Arrays.sort(positions, this);
        order = new long[count];
        for (int i = 0; i < count; ++i) {
          order[i] = ids[positions[i].intValue()];
        }
        orderVersion = version;
      }
      return order;
    }

    public int compare(Object a, Object b) {
      return compareKeys(rows[((Integer) a).intValue()], rows[((Integer) b).intValue()]);
    }

    int compareKeys(Variant[] a, Variant[] b) {
      SortDescriptor sort = getSort();
      for (int k = 0; k < ordinals.length; ++k) {
        Variant x = a[ordinals[k]];
        Variant y = b[ordinals[k]];
        int result;
        // Case is only ignored when both values are strings; any other pair goes to
        // Variant.compareTo.
        if (sort.isCaseInsensitive() && x.getType() == Variant.STRING
            && y.getType() == Variant.STRING) {
          result = x.getString().compareToIgnoreCase(y.getString());
        } else {
          result = x.compareTo(y);
        }
        if (result != 0) {
          // Each key that descends flips its own result, so keys can mix directions.
          return sort.isDescending(k) ? -result : result;
        }
      }
      return 0;
    }

    /**
     * A unique sort refuses a row whose keys another row has.
     */
    void checkUnique(Variant[] row, long internalRow) {
      if (getSort().isUnique()) {
        for (int i = 0; i < count; ++i) {
          // Rows are matched by id to skip the row being written.
          if (ids[i] != internalRow && compareKeys(rows[i], row) == 0) {
            DataSetException.raise(106, dataSet.getStoreName(), getSort().getIndexName());
          }
        }
      }
    }
  }
}
