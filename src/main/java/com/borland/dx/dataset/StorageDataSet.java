package com.borland.dx.dataset;

import com.borland.jb.util.EventMulticaster;

import java.util.EventListener;
import java.util.Locale;

/**
 * A data set that owns its columns and the storage of its rows. With a store it opens the table
 * of its store name through the store; without one it keeps its rows in memory, where they stay
 * while it is closed. Changing the columns closes it; the next open lays the rows out for the new
 * columns (through the store: a restructure).
 */
public class StorageDataSet extends DataSet {
  /**
   * Every column here is bound: its dataSet is this and its ordinal is its index.
   */
  Column[] columns = new Column[0];
  /** The columns the stored rows are laid out by; null before the rows were first opened. */
  private Column[] dataColumns;
  MatrixData data;
  private Store store;
  private String storeName;
  int resolvable = 1;
  private ForeignKeyDescriptor[] foreignKeys;
  private boolean needsRestructure;
  /** The store is opening the rows and may set the columns and foreign keys. */
  private boolean opening;
  private EventMulticaster accessListeners;

  public StorageDataSet() {
  }

  public StorageDataSet getStorageDataSet() {
    return this;
  }

  public Store getStore() {
    return store;
  }

  public synchronized void setStore(Store store) {
    // Closes first, so storage opened under the old store is not used with the new one.
    close();
    this.store = store;
  }

  public String getStoreName() {
    return storeName;
  }

  public synchronized void setStoreName(String storeName) {
    close();
    this.storeName = storeName;
  }

  /**
   * The locale of the store, which orders its strings; null without a store.
   */
  public Locale getLocale() {
    return store != null ? store.getStoreInternals().getLocale() : null;
  }

  public boolean isResolvable() {
    return resolvable == 1;
  }

  public synchronized void setResolvable(boolean resolvable) {
    this.resolvable = resolvable ? 1 : 0;
    updateProperties();
  }

  MatrixData openData() {
    // Opens again when there is no storage, when the columns changed, or when a store was set
    // after the rows were kept in memory.
    if (data == null || needsRestructure || (store != null && data instanceof MemoryData)) {
      if (store != null) {
        // A store needs a table name; null or empty raises.
        if (storeName == null || storeName.length() == 0) {
          DataSetException.raise(0, storeName);
        }
        MatrixData saved = data;
        // While opening is set, the store's setColumns does not close this data set, and property
        // changes are not written back.
        opening = true;
        try {
          data = store.getStoreInternals().open(this, saved,
              saved != null ? saved.openIndex(null).getRowCount() : 0, 0, null, needsRestructure);
        } finally {
          opening = false;
        }
      } else if (data == null) {
        data = new MemoryData(this);
      } else {
        ((MemoryData) data).restructure(dataColumns, columns);
      }
      // Cleared only after the open succeeded; when the store throws, it stays set for the next
      // try.
      needsRestructure = false;
    }
    data.dataSet = this;
    // Records the layout the rows now have, for the next restructure.
    dataColumns = columns;
    fireAccess(AccessEvent.OPEN, AccessEvent.UNSPECIFIED);
    return data;
  }

  void closeData() {
    // Memory rows are kept while closed. Only storage from a store is released, and then the store
    // may shut down.
    if (store != null && data != null) {
      data.close();
      data = null;
      store.getStoreInternals().autoShutdown();
    }
    fireAccess(AccessEvent.CLOSE, AccessEvent.UNSPECIFIED);
  }

  synchronized void closeStorage(int mode, boolean notify) {
    release();
    if (store != null && data != null) {
      data.close();
      data = null;
    }
    // Listeners hear the store's mode as the reason only with notify.
    if (notify) {
      fireAccess(AccessEvent.CLOSE, mode);
    }
  }

  public synchronized Column[] cloneColumns() {
    Column[] clones = new Column[columns.length];
    for (int i = 0; i < clones.length; ++i) {
      clones[i] = columns[i].cloneColumn();
    }
    return clones;
  }

  /**
   * Takes the columns, in this order; a column bound to another data set is refused.
   */
  public synchronized void setColumns(Column[] newColumns) {
    structureChange();
    // Old columns are unbound first, so a column kept in the new array binds again without being
    // refused.
    for (int i = 0; i < columns.length; ++i) {
      columns[i].dataSet = null;
    }
    // Copied so that later changes to the caller's array do not reach the columns.
    Column[] bound = (Column[]) newColumns.clone();
    for (int i = 0; i < bound.length; ++i) {
      bind(bound[i], i);
    }
    columns = bound;
  }

  public synchronized void addColumn(Column column) {
    for (int i = 0; i < columns.length; ++i) {
      // Names that differ only in case count as the same and raise.
      if (columns[i].getColumnName().equalsIgnoreCase(column.getColumnName())) {
        DataSetException.raise(4);
      }
    }
    structureChange();
    Column[] more = new Column[columns.length + 1];
    System.arraycopy(columns, 0, more, 0, columns.length);
    bind(column, columns.length);
    more[columns.length] = column;
    columns = more;
  }

  public synchronized void dropColumn(String columnName) {
    // An unknown name raises before anything is closed or changed.
    int ordinal = ordinalOf(columnName);
    structureChange();
    columns[ordinal].dataSet = null;
    Column[] fewer = new Column[columns.length - 1];
    for (int i = 0, j = 0; i < columns.length; ++i) {
      if (i != ordinal) {
        fewer[j] = columns[i];
        // Later columns move down one and take their new positions.
        fewer[j].ordinal = j++;
      }
    }
    columns = fewer;
  }

  /**
   * Puts column in the place of the column at ordinal.
   */
  public synchronized void changeColumn(int ordinal, Column column) {
    // Called only for its range check, which raises before the data set is closed.
    getColumn(ordinal);
    structureChange();
    columns[ordinal].dataSet = null;
    Column[] changed = (Column[]) columns.clone();
    bind(column, ordinal);
    changed[ordinal] = column;
    columns = changed;
  }

  private void bind(Column column, int ordinal) {
    // A column of another data set is refused; one already bound here is bound again at the new
    // position.
    if (column.dataSet != null && column.dataSet != this) {
      DataSetException.raise(40, column.getColumnName(), column.dataSet.getStoreName());
    }
    column.dataSet = this;
    column.ordinal = ordinal;
  }

  /**
   * A change of the columns closes the data set; rows laid out by the old columns then need a
   * restructure. The store setting the columns while it opens them is no change.
   */
  private void structureChange() {
    if (!opening) {
      close();
      // Before the first open there are no stored rows to lay out, so no restructure is needed.
      if (dataColumns != null) {
        needsRestructure = true;
      }
    }
  }

  public boolean getNeedsRestructure() {
    return needsRestructure;
  }

  /**
   * Lays the stored rows out for the columns of the data set, and leaves it open.
   */
  public synchronized void restructure() {
    close();
    needsRestructure = true;
    open();
  }

  public ForeignKeyDescriptor[] getForeignKeys() {
    return foreignKeys;
  }

  /**
   * Replaces the foreign keys; the store keeps them with the table.
   */
  public synchronized void setForeignKeys(ForeignKeyDescriptor[] foreignKeys) {
    this.foreignKeys = foreignKeys;
    updateProperties();
  }

  synchronized void dropForeignKey(String name) {
    for (int i = 0; foreignKeys != null && i < foreignKeys.length; ++i) {
      if (MatrixData.identifierEquals(foreignKeys[i].name, name)) {
        // Removes the first key of that name, compared without case; an unknown name raises.
        ForeignKeyDescriptor[] fewer = new ForeignKeyDescriptor[foreignKeys.length - 1];
        System.arraycopy(foreignKeys, 0, fewer, 0, i);
        System.arraycopy(foreignKeys, i + 1, fewer, i, fewer.length - i);
        setForeignKeys(fewer);
        return;
      }
    }
    DataSetException.raise(139, name);
  }

  private void updateProperties() {
    // Only an open data set with a store writes its properties; otherwise the store gets them when
    // it next opens the rows.
    if (open && store != null && !opening) {
      store.getStoreInternals().updateProperties(this);
    }
  }

  /**
   * The data set of the rows that a unique sort of the table refused; null if there are none.
   */
  public StorageDataSet getDuplicates() {
    return store != null ? store.getStoreInternals().getDuplicates(this) : null;
  }

  /**
   * Drops the index of the sort of the data set.
   */
  public boolean dropIndex() {
    return dropIndex(getSort(), null);
  }

  /**
   * Drops the index of a sort (by its index name when it has one, else by its keys) and row
   * filter; false when there is none.
   */
  public synchronized boolean dropIndex(SortDescriptor sort, EventListener rowFilter) {
    // Opens the storage for the call when closed and closes it again afterwards, even on an
    // exception.
    boolean wasOpen = open;
    MatrixData matrix = wasOpen ? data : openData();
    try {
      // With a row filter no index is looked up, so the result is false.
      DirectIndex index = rowFilter == null ? matrix.findIndex(sort) : null;
      if (index == null) {
        return false;
      }
      // When the data set is ordered by that index, its sort is cleared before the index goes.
      if (wasOpen && MatrixData.sameSort(getSort(), index.getSort())) {
        setSort(null);
      }
      return matrix.dropIndex(index);
    } finally {
      if (!wasOpen) {
        closeData();
      }
    }
  }

  public synchronized boolean indexExists(SortDescriptor sort, EventListener rowFilter) {
    boolean wasOpen = open;
    MatrixData matrix = wasOpen ? data : openData();
    try {
      return rowFilter == null && matrix.findIndex(sort) != null;
    } finally {
      if (!wasOpen) {
        closeData();
      }
    }
  }

  public synchronized long addRowReturnInternalRow(ReadRow source) {
    return addValues(source);
  }

  /**
   * Writes the rows of this data set and of its views; a required column takes no null unless
   * the storage fills it in (auto-increment).
   */
  synchronized long insertValues(Variant[] values) {
    // Checks run before the storage changes, so a refused row leaves it as it was.
    checkRequired(values);
    long internalRow = data.insertRow(values);
    // Counted after the storage call, so a write that throws is not counted.
    ++data.changes;
    return internalRow;
  }

  synchronized void updateValues(long internalRow, Variant[] values) {
    checkRequired(values);
    data.updateRow(internalRow, values);
    ++data.changes;
  }

  synchronized void deleteValues(long internalRow) {
    data.deleteRow(internalRow);
    ++data.changes;
  }

  synchronized void deleteAllValues() {
    data.deleteAllRows();
    ++data.changes;
  }

  private void checkRequired(Variant[] values) {
    for (int i = 0; i < columns.length; ++i) {
      // Auto-increment columns may be null because the storage fills them.
      if (columns[i].isRequired() && !columns[i].isAutoIncrement() && values[i].isNull()) {
        DataSetException.raise(99, columns[i].getColumnName());
      }
      int n = columns[i].getPrecision();
      // Precision 0 or less means no limit. Precision 5 refuses "abcdef", which has 6 characters.
      if (n > 0 && values[i].getType() == Variant.STRING && values[i].getString().length() > n) {
        DataSetException.raise(22, columns[i].getColumnName(), String.valueOf(n));
      }
    }
  }

  synchronized void deleteInternalRow(long internalRow) {
    open();
    deleteValues(internalRow);
    rowsChanged();
  }

  synchronized void updateInternalRow(long internalRow, ReadRow source, Column[] changed) {
    open();
    Variant[] values = newRow();
    // Starts from the stored values, so columns not in changed keep theirs.
    data.getRow(internalRow, values);
    for (int i = 0; i < changed.length; ++i) {
      String name = changed[i].getColumnName();
      // Matched by name in both rows, so source may hold its columns in another order.
      source.getVariant(source.ordinalOf(name), values[ordinalOf(name)]);
    }
    updateValues(internalRow, values);
    rowsChanged();
  }

  synchronized void processDataChanged() {
    // Nothing to read again while no storage is open.
    if (data != null) {
      ++data.changes;
      rowsChanged();
    }
  }

  public synchronized void addAccessListener(AccessListener listener) {
    accessListeners = EventMulticaster.add(accessListeners, listener);
  }

  public synchronized void removeAccessListener(AccessListener listener) {
    accessListeners = EventMulticaster.remove(accessListeners, listener);
  }

  private void fireAccess(int id, int reason) {
    // Reads the field once, so the dispatch uses the listeners as they were at this moment.
    EventMulticaster listeners = accessListeners;
    if (listeners != null) {
      listeners.dispatch(new AccessEvent(this, id, reason));
    }
  }
}
