package com.borland.dx.dataset;

import com.borland.jb.util.EventMulticaster;

import java.util.Locale;

/**
 * A navigable set of rows with a current row. The rows come in the order of the data set's sort
 * from the storage of its StorageDataSet. Editing works on the current row: setting a value
 * starts an edit, insertRow starts a new row, and post writes either one (moving to another row
 * or closing posts too; cancel drops it). Most operations open a closed data set first. Every
 * public operation holds the monitor of the data set, so threads may share one.
 */
public abstract class DataSet extends ReadWriteRow {
  private static final int BROWSE = 0;
  private static final int EDIT = 1;
  private static final int INSERT = 2;

  volatile boolean open;
  private SortDescriptor sort;
  private DirectIndex index;
  /** The position of the current row in the index. */
  private int row;
  /** A move went past the last row. */
  private boolean pastEnd;
  /**
   * A cache of the row at currentInternalRow; it is valid while data.changes equals
   * currentChanges.
   */
  private Variant[] current;
  private long currentInternalRow = -1;
  private int currentChanges;
  private int editState;
  private Variant[] edit;
  /**
   * The internal row a pending edit writes back to.
   */
  private long editRow;
  private EventMulticaster dataChangeListeners;

  public abstract StorageDataSet getStorageDataSet();

  /**
   * Opens the storage of the rows and returns it.
   */
  abstract MatrixData openData();

  abstract void closeData();

  Column[] columnList() {
    return getStorageDataSet().columns;
  }

  final MatrixData data() {
    return getStorageDataSet().data;
  }

  public Locale getLocale() {
    return getStorageDataSet().getLocale();
  }

  public synchronized void open() {
    if (!open) {
      // The storage opens before open is set, so a failure there leaves the data set closed. A
      // sort set while closed takes effect here.
      index = openData().openIndex(sort);
      open = true;
      row = 0;
      pastEnd = false;
      current = null;
    }
  }

  /**
   * Posts a pending edit and closes.
   */
  public synchronized void close() {
    if (open) {
      // Must come before release, which drops the pending edit without writing it.
      post();
      release();
      closeData();
    }
  }

  /**
   * Drops the current row and a pending edit, and marks the data set closed.
   */
  final void release() {
    editState = BROWSE;
    edit = null;
    open = false;
    index = null;
    current = null;
  }

  public boolean isOpen() {
    return open;
  }

  private void ensureOpen() {
    if (!open) {
      open();
    }
  }

  public SortDescriptor getSort() {
    return sort;
  }

  /**
   * Orders the rows by sort (null: the natural order); an open data set builds or takes the
   * index of that sort and keeps its current row.
   */
  public synchronized void setSort(SortDescriptor sort) {
    if (open) {
      // Posted first, so the current row is the written one and its internal row carries over to
      // the new index.
      post();
      long internalRow = currentRow();
      index = data().openIndex(sort);
      int position = index.findInternalRow(internalRow);
      // A row the new index does not show, or no current row at all, leaves the first row current.
      row = position >= 0 ? position : 0;
      pastEnd = false;
    }
    this.sort = sort;
  }

  public synchronized int getRowCount() {
    ensureOpen();
    return index.getRowCount();
  }

  public synchronized int getRow() {
    // Does not open the data set.
    return row;
  }

  public synchronized void first() {
    ensureOpen();
    // post may move the current row to where the posted row landed, so it runs before the move.
    post();
    row = 0;
    pastEnd = false;
  }

  /**
   * Moves to the next row; at the last row it stays there, returns false and leaves the data set
   * out of bounds.
   */
  public synchronized boolean next() {
    ensureOpen();
    post();
    // With no rows, row stays 0 and the data set is out of bounds.
    if (row + 1 < index.getRowCount()) {
      ++row;
      return true;
    }
    pastEnd = true;
    return false;
  }

  /**
   * Whether there is a current row that no move went past.
   */
  public synchronized boolean inBounds() {
    ensureOpen();
    return !pastEnd && row < index.getRowCount();
  }

  public synchronized void goToClosestRow(int row) {
    ensureOpen();
    post();
    int count = index.getRowCount();
    // With 5 rows, 7 becomes 4 and -2 becomes 0; with no rows the position is 0.
    this.row = Math.max(0, Math.min(row, count - 1));
    pastEnd = false;
  }

  /**
   * Finds the first row whose values equal those of the columns of key (by column name) and makes
   * it the current row. Option 32 (first) is the only one.
   */
  public synchronized boolean locate(ReadRow key, int options) {
    // Options without bit 32 are refused before the data set opens.
    if ((options & 32) == 0) {
      DataSetException.raise(98);
    }
    ensureOpen();
    post();
    Column[] keyColumns = key.columnList();
    int[] ordinals = new int[keyColumns.length];
    Variant[] keyValues = new Variant[keyColumns.length];
    for (int k = 0; k < keyColumns.length; ++k) {
      ordinals[k] = ordinalOf(keyColumns[k].getColumnName());
      keyValues[k] = key.value(k);
    }
    // One array is reused for every row scanned.
    Variant[] values = newRow();
    MatrixData data = data();
    int count = index.getRowCount();
    for (int position = 0; position < count; ++position) {
      // A linear scan in index order, so the first match in the current sort wins; rows that
      // getRow cannot read are skipped.
      if (data.getRow(index.internalRowAt(position), values) && matches(values, ordinals, keyValues)) {
        row = position;
        pastEnd = false;
        return true;
      }
    }
    // No match keeps the current row, though a pending edit was already posted.
    return false;
  }

  private static boolean matches(Variant[] values, int[] ordinals, Variant[] keyValues) {
    for (int k = 0; k < ordinals.length; ++k) {
      if (!values[ordinals[k]].equals(keyValues[k])) {
        return false;
      }
    }
    return true;
  }

  final Variant[] newRow() {
    Variant[] values = new Variant[columnList().length];
    for (int i = 0; i < values.length; ++i) {
      values[i] = new Variant();
    }
    return values;
  }

  /**
   * The internal row of the current row, or -1 when there is none.
   */
  private long currentRow() {
    return row < index.getRowCount() ? index.internalRowAt(row) : -1;
  }

  /**
   * The values of the current row (of the pending row while editing), or null when there is no
   * row.
   */
  private Variant[] currentValues() {
    if (editState != BROWSE) {
      return edit;
    }
    long internalRow = currentRow();
    if (internalRow < 0) {
      return null;
    }
    MatrixData data = data();
    // Read again when the current row moved or the storage changed since the cache was filled.
    if (current == null || currentInternalRow != internalRow || currentChanges != data.changes) {
      Variant[] values = newRow();
      // An unreadable row is not cached, so the next call reads it again.
      if (!data.getRow(internalRow, values)) {
        return null;
      }
      current = values;
      currentInternalRow = internalRow;
      currentChanges = data.changes;
    }
    return current;
  }

  public synchronized void getVariant(int ordinal, Variant value) {
    ensureOpen();
    Variant[] values = currentValues();
    if (values == null) {
      // No current row reads as unassigned null instead of throwing.
      value.setUnassignedNull();
    } else {
      value.setVariant(values[ordinal]);
    }
  }

  /**
   * Reads a value of the row at a position without moving the current row: the way a view of
   * the whole data set, such as a table on the screen, reads it while other threads change it.
   */
  public synchronized void getVariant(int ordinal, int row, Variant value) {
    ensureOpen();
    // A fresh array, so the cache of the current row stays as it is.
    Variant[] values = newRow();
    if (data().getRow(index.internalRowAt(row), values)) {
      value.setVariant(values[ordinal]);
    } else {
      value.setUnassignedNull();
    }
  }

  /**
   * Sets a value of the current row, starting an edit of it unless one is pending.
   */
  public synchronized void setVariant(int ordinal, Variant value) {
    ensureOpen();
    // The first set copies the whole current row; later sets change only the copy until post or
    // cancel.
    if (editState == BROWSE) {
      Variant[] values = currentValues();
      if (values == null) {
        // With no current row there is nothing to edit; the exception names the store.
        DataSetException.raise(58, getStorageDataSet().getStoreName());
      }
      edit = newRow();
      for (int i = 0; i < edit.length; ++i) {
        edit[i].setVariant(values[i]);
      }
      // currentValues has just made currentInternalRow the row shown, so this is the row being
      // edited.
      editRow = currentInternalRow;
      editState = EDIT;
    }
    edit[ordinal].setVariant(value);
  }

  /**
   * Starts a new row, with every value unassigned, as the current row. Posted, it takes its place
   * in the order of the data set, so before (whether it shows before or after the row that was
   * current) only holds until then.
   */
  public synchronized void insertRow(boolean before) {
    ensureOpen();
    post();
    edit = newRow();
    // Nothing is stored and the position does not change until post.
    editState = INSERT;
  }

  /**
   * Writes a pending edit or new row; the row written becomes the current row.
   */
  public synchronized void post() {
    // A pending edit implies an open data set, because release clears editState, so post needs no
    // ensureOpen.
    if (editState == BROWSE) {
      return;
    }
    StorageDataSet storage = getStorageDataSet();
    long internalRow;
    if (editState == INSERT) {
      internalRow = storage.insertValues(edit);
    } else {
      internalRow = editRow;
      storage.updateValues(editRow, edit);
    }
    editState = BROWSE;
    edit = null;
    // If the index does not show the written row, the current position stays as it was.
    int position = index.findInternalRow(internalRow);
    if (position >= 0) {
      row = position;
      pastEnd = false;
    }
    fireDataChange(DataChangeEvent.POST_ROW);
    fireDataChange(DataChangeEvent.DATA_CHANGED);
  }

  /**
   * The current row stays; an unposted new row never reached the storage.
   */
  public synchronized void cancel() {
    editState = BROWSE;
    edit = null;
  }

  /**
   * Deletes the current row (a new row that is not posted is only dropped); the next row
   * becomes current, or the last one.
   */
  public synchronized void deleteRow() {
    ensureOpen();
    // An unposted new row is only dropped, and no event fires.
    if (editState == INSERT) {
      cancel();
      return;
    }
    // A pending edit of this row is dropped, not posted, before the delete.
    cancel();
    long internalRow = currentRow();
    if (internalRow < 0) {
      DataSetException.raise(58, getStorageDataSet().getStoreName());
    }
    getStorageDataSet().deleteValues(internalRow);
    // The deleted row leaves the index, so the next row takes its position; at the end the
    // position moves back one.
    rowsChanged();
  }

  public synchronized void deleteAllRows() {
    ensureOpen();
    cancel();
    getStorageDataSet().deleteAllValues();
    row = 0;
    pastEnd = false;
    fireDataChange(DataChangeEvent.DATA_CHANGED);
  }

  /**
   * Adds a row with the values of the columns of source that the data set has (by name); the
   * current row stays.
   */
  public synchronized void addRow(ReadRow source) {
    addValues(source);
  }

  final long addValues(ReadRow source) {
    ensureOpen();
    Variant[] values = newRow();
    Column[] sourceColumns = source.columnList();
    for (int i = 0; i < sourceColumns.length; ++i) {
      // Source positions count within the source; target ordinals are found by name. Columns the
      // source lacks keep the values newRow gave them.
      source.getVariant(i, values[ordinalOf(sourceColumns[i].getColumnName())]);
    }
    // Written straight to storage, so the current row and a pending edit stay.
    long internalRow = getStorageDataSet().insertValues(values);
    fireDataChange(DataChangeEvent.DATA_CHANGED);
    return internalRow;
  }

  /**
   * The stored rows changed: the current row is read again and stays in range.
   */
  final void rowsChanged() {
    if (open) {
      int count = index.getRowCount();
      // With 4 rows left, position 4 becomes 3; with none, it becomes 0.
      if (row >= count) {
        row = Math.max(0, count - 1);
      }
    }
    fireDataChange(DataChangeEvent.DATA_CHANGED);
  }

  public synchronized void addDataChangeListener(DataChangeListener listener) {
    dataChangeListeners = EventMulticaster.add(dataChangeListeners, listener);
  }

  public synchronized void removeDataChangeListener(DataChangeListener listener) {
    dataChangeListeners = EventMulticaster.remove(dataChangeListeners, listener);
  }

  final void fireDataChange(int id) {
    // Read once, so the null check and the dispatch see the same listeners.
    EventMulticaster listeners = dataChangeListeners;
    if (listeners != null) {
      // Called from post, deleteRow or deleteAllRows, listeners run while this data set's monitor
      // is held.
      listeners.dispatch(new DataChangeEvent(this, id));
    }
  }
}
