package com.borland.dx.dataset;

/**
 * The storage of the rows of a StorageDataSet. A data set with a store gets it from
 * StoreInternals.open (the store's table); one without keeps its rows in memory.
 *
 * Rows are named by internal row ids, which the storage gives out on insert and which stay the
 * same while a row lives (a store's cursors show them as the INTERNALROW column, which the SQL
 * layer passes back to deleteRow and updateRow). A row is read and written as an array of Variants, one per column of
 * the data set in column order. The store's open gets the data set: its store name, columns,
 * resolvable setting and foreign keys; when the table exists and no restructure was asked for,
 * the store gives the data set the stored columns (setColumns) and foreign keys before it
 * returns. The rows' order for the data set comes from openIndex, whose indexes a store keeps
 * with the table. Every change to the rows goes through the data set, which checks required
 * columns; keys of unique indexes and foreign keys are the storage's to check.
 */
public abstract class MatrixData {
  /** Counts the changes to the rows; a data set reads its current row again when it moved. */
  volatile int changes;

  /**
   * The index that keeps the order of sort, built when it does not exist yet; a null sort gives
   * the natural order of the internal rows. A unique sort over duplicate keys either refuses
   * (DataSetException) or, in a store, moves the duplicates aside (StoreInternals.getDuplicates).
   */
  public abstract DirectIndex openIndex(SortDescriptor sort);

  /**
   * The indexes of sorts, not counting the natural order; null when there are none.
   */
  public abstract DirectIndex[] getIndices();

  /**
   * True when the index was there and is now dropped.
   */
  public abstract boolean dropIndex(DirectIndex index);

  /**
   * Reads a row into values; false when there is no such row.
   */
  public abstract boolean getRow(long internalRow, Variant[] values);

  /**
   * Adds a row and returns its internal row id.
   */
  public abstract long insertRow(Variant[] values);

  public abstract void updateRow(long internalRow, Variant[] values);

  public abstract void deleteRow(long internalRow);

  public abstract void deleteAllRows();

  /**
   * Releases the storage; the data set opens it again to use it.
   */
  public abstract void close();

  /**
   * The ordinals of the columns that take no null because they form the primary key; null when
   * the data has no primary index.
   */
  public int[] getRequiredOrdinals() {
    DirectIndex[] indices = getIndices();
    // indices is null when there are no sorts; the loop condition covers that.
    for (int i = 0; indices != null && i < indices.length; ++i) {
      SortDescriptor sort = indices[i].getSort();
      // Without a data set the key names cannot be turned into ordinals, so a primary index then
      // reads as none.
      if (sort != null && sort.isPrimary() && dataSet != null) {
        String[] keys = sort.getKeys();
        int[] ordinals = new int[keys.length];
        for (int k = 0; k < keys.length; ++k) {
          ordinals[k] = dataSet.ordinalOf(keys[k]);
        }
        return ordinals;
      }
    }
    return null;
  }

  /** The data set that opened this storage last. */
  transient StorageDataSet dataSet;

  /**
   * The index of a sort: by index name when the sort has one, else by the same keys, directions
   * and case rule.
   */
  protected final DirectIndex findIndex(SortDescriptor sort) {
    DirectIndex[] indices = getIndices();
    for (int i = 0; indices != null && i < indices.length; ++i) {
      if (sameSort(indices[i].getSort(), sort)) {
        return indices[i];
      }
    }
    return null;
  }

  /**
   * The order of the arguments matters: when b has an index name, only the names are compared and
   * a's keys are ignored. Two nulls are the same sort; a null and a non-null are not.
   */
  static boolean sameSort(SortDescriptor a, SortDescriptor b) {
    if (a == null || b == null) {
      return a == b;
    }
    if (b.getIndexName() != null) {
      return identifierEquals(a.getIndexName(), b.getIndexName());
    }
    String[] keysA = a.getKeys();
    String[] keysB = b.getKeys();
    // Uniqueness, primary and locale play no part. Only the key count, the key names in order,
    // each direction and the case rule must agree. For example, keys (A desc) match (a desc) but
    // not (a asc).
    if (keysA == null || keysB == null || keysA.length != keysB.length
        || a.isCaseInsensitive() != b.isCaseInsensitive()) {
      return false;
    }
    for (int i = 0; i < keysA.length; ++i) {
      if (!identifierEquals(keysA[i], keysB[i]) || a.isDescending(i) != b.isDescending(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Null while the data set has no storage open.
   */
  public static MatrixData getData(StorageDataSet dataSet) {
    return dataSet.data;
  }

  /**
   * Closes the data set and releases its storage when the store takes the table away; with
   * notify its access listeners are told, with the mode as the reason. A later open() opens
   * the storage again.
   */
  public static void closeStorage(StorageDataSet dataSet, int mode, boolean notify) {
    dataSet.closeStorage(mode, notify);
  }

  /**
   * Opens the data set, counts the change and tells its listeners.
   */
  public static void deleteRow(StorageDataSet dataSet, long internalRow) {
    dataSet.deleteInternalRow(internalRow);
  }

  /**
   * Writes the values of the given columns, taken from values by column name, into a row.
   */
  public static void updateRow(StorageDataSet dataSet, long internalRow, ReadRow values,
      Column[] columns) {
    // Only the given columns change. The row's other values are read from the storage first.
    dataSet.updateInternalRow(internalRow, values, columns);
  }

  /**
   * The stored rows changed under the data set: it reads them again and tells its listeners.
   */
  public static void processDataChanged(StorageDataSet dataSet) {
    dataSet.processDataChanged();
  }

  /**
   * 1 resolvable, 0 not, -1 as the stored table says (the store then sets 1 or 0 on open).
   */
  public static void setResolvable(StorageDataSet dataSet, int resolvable) {
    dataSet.resolvable = resolvable;
  }

  public static void setPrimaryKey(Column column, boolean primaryKey) {
    column.primaryKey = primaryKey;
  }

  /**
   * Drops the unique or primary key index of that name from the open data set, else its foreign
   * key of that name.
   */
  public static void dropConstraint(StorageDataSet dataSet, String name) {
    // A sort with only a name is matched by name in sameSort, so its options of 0 do not matter
    // here.
    DirectIndex index = dataSet.data.findIndex(new SortDescriptor(name, null, null, null, 0));
    SortDescriptor sort = index != null ? index.getSort() : null;
    // A name that belongs to an index that is neither unique nor primary falls through to the
    // foreign keys. An unknown name raises DataSetException there.
    if (sort != null && (sort.isUnique() || sort.isPrimary())) {
      dataSet.dropIndex(sort, null);
    } else {
      dataSet.dropForeignKey(name);
    }
  }

  /**
   * The columns a foreign key refers to when it names none: the primary key of the referenced
   * table, which must be open.
   */
  public static String[] createReferencedColumns(StorageDataSet referenced,
      ForeignKeyDescriptor foreignKey) {
    MatrixData data = referenced.data;
    DirectIndex[] indices = data != null ? data.getIndices() : null;
    for (int i = 0; indices != null && i < indices.length; ++i) {
      SortDescriptor sort = indices[i].getSort();
      if (sort != null && sort.isPrimary()) {
        // A copy of the array, so the caller cannot change the keys of the index's sort.
        return (String[]) sort.getKeys().clone();
      }
    }
    // Reached when referenced has no storage open or no primary index.
    DataSetException.raise(8, foreignKey.name, referenced.getStoreName());
    return null;
  }

  /**
   * Store and identifier names compare without regard to case.
   */
  public static boolean identifierEquals(String a, String b) {
    // Null equals only null.
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }
}
