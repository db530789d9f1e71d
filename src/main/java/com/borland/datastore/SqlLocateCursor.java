/*
 * Finds rows of a data cursor whose columns at locateOrdinals equal locateValues, searching
 * through the data storage's search cursor. The constructor stores the inputs, and init() shares
 * the data cursor's column buffers with this cursor. first() sorts the ordinals together with
 * their values, builds the search key into a buffer sized from the key elements, and locates the
 * first match. next() and prior() then continue locating from position. Each hit bumps the data
 * cursor's generation and notifies the row listener; the row counts returned are estimates.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

public class SqlLocateCursor extends SqlNavCursor {
  /**
   * searchCursor belongs to the data cursor's storage, so a located row is read back through
   * dataCursor.storage.internalRow.
   */
  private StoreCursor dataCursor, searchCursor;
  private DataStoreConnection connection;
  private int position;
  public int locateOrdinals[];
  public RowVariant locateValues[];
  private ChangeNotifier listener;

  private String columnNames[];
  private int sortedOrdinals[];
  private RowVariant sortedValues[];
  private byte keyBuffer[];

  /**
   * Names are cached on the first call, in the order of locateOrdinals rather than sorted order.
   */
  String[] getColumnNames() {
    Column cols[] = getColumns();
    if (columnNames == null) {
      columnNames = new String[locateOrdinals.length];
      for (int i = 0; i < columnNames.length; i++)
        columnNames[i] = cols[locateOrdinals[i]].getColumnName();
    }
    return columnNames;
  }

  public SqlLocateCursor sqlLocateCursor() {
    return dataCursor.storage.sqlState == null ? null : this;
  }

  public void provideFieldBytes(int pos, int len) {
    dataCursor.provideFieldBytes(pos, len);
  }

  protected void getRowOffsets(int row) {
    dataCursor.getRowOffsets(dataCursor.dataOrdinal + row);
  }

  public com.borland.dx.dataset.Column[] getColumns() {
    return dataCursor.getColumns();
  }

  public void close() {
    super.close();
    dataCursor.close();
  }

  public long getThisInternalRow(int index) {
    return dataCursor.getThisInternalRow(index);
  }

  /**
   * Estimates one fifth of the data rows, at least 1: 12 rows give 2, and 5 or fewer give 1.
   */
  public int getRowCount() {
    int count = dataCursor.getRowCount();
    if (count > 5)
      count /= 5;
    else
      count = 1;
    return count;
  }

  SqlLocateCursor(DataStoreConnection conn, StoreCursor dcursor, int locateOrdinals[], RowVariant[] locateValues) {
    dataCursor = dcursor;
    searchCursor = dcursor.storage.searchCursor;
    this.locateOrdinals = locateOrdinals;
    this.locateValues = locateValues;
    listener = ((DataStoreViewInfo)dcursor.storage).notifier;
    connection = conn;
  }

  /**
   * Must run before rows are read, so that column reads go through the data cursor's key elements
   * and row variants.
   */
  public final void init() {
    int count;
    KeyElement scs[] = new KeyElement[count = dataCursor.getColumnCount()];
    RowVariant rvs[] = new RowVariant[count];
    for (int i = 0; i < count; i++) {
      rvs[i] = dataCursor.getRowVariant(i);
      scs[i] = dataCursor.getKeyElement(i);
    }
    init(scs, rvs);
  }

  /**
   * Locates backwards from the current position; a negative result means no earlier match and
   * leaves position negative.
   */
  public boolean prior() {
    searchCursor.setLocateMode(132, -1);
    position = searchCursor.storage.locate(searchCursor, position, 132, null);
    if (position < 0)
      return false;
    dataCursor.newGen();
    if (listener != null && dataCursor.storage.events.rowListener != null)
      dataCursor.storage.events.rowListener.rowChanged(dataCursor.storage.internalRow, share, false);
    return true;
  }

  public boolean next() {
    // Stops before locating once position passes the search cursor's last row.
    if (++position >= searchCursor.getRowCount())
      return false;
    searchCursor.setLocateMode(130, -1);
    position = searchCursor.storage.locate(searchCursor, position, 130, null);
    if (position < 0)
      return false;
    dataCursor.newGen();
    if (listener != null && dataCursor.storage.events.rowListener != null)
      dataCursor.storage.events.rowListener.rowChanged(dataCursor.storage.internalRow, share, false);
    return true;
  }

  public boolean first() {
    // The key is built only in first(), and sorting and buffer allocation are each done once and
    // cached.
    sortOrdinals();
    allocKeyBuffer();
    try {
      searchCursor.buildKey(sortedOrdinals, keyBuffer, sortedValues, 0, sortedOrdinals.length, false);
    }
    catch (DataStoreException ex) {
      switch (ex.getErrorCode()) {
        case 2029:
          position = Integer.MAX_VALUE;
          return false;
        default:
          throw ex;
      }
    }
    searchCursor.setLocateMode(32, -1);
    // The search starts at row 0.
    position = searchCursor.storage.locate(searchCursor, 0, 32, null);
    if (position < 0)
      return false;
    dataCursor.newGen();
    if (listener != null && dataCursor.storage.events.rowListener != null)
      dataCursor.storage.events.rowListener.rowChanged(dataCursor.storage.internalRow, share, false);
    return true;
  }

  /**
   * Insertion sort, run only while sortedOrdinals is null. Until the first swap the sorted arrays
   * alias the caller's arrays, which are then copied so they stay unchanged. Example: ordinals
   * {4,1} with values {a,b} become {1,4} and {b,a}.
   */
  private final void sortOrdinals() {

    /* sort ordinals, together with their values, in ascending order.
         the locate arrays are copied before the first swap.
     */
    if (sortedOrdinals == null) {
      sortedOrdinals = locateOrdinals;
      sortedValues = locateValues;
      for (int i = 1; i < locateOrdinals.length; i++)
        for (int j = i; j > 0 && sortedOrdinals[j] < sortedOrdinals[j-1]; j--) {
          if (sortedOrdinals == locateOrdinals) {
            sortedOrdinals = new int[locateOrdinals.length];
            sortedValues = new RowVariant[locateOrdinals.length];
            for (int k = 0; k < locateOrdinals.length; k++) {
              sortedOrdinals[k] = locateOrdinals[k];
              sortedValues[k] = locateValues[k];
            }
          }
          int tmp = sortedOrdinals[j];
          sortedOrdinals[j] = sortedOrdinals[j-1];
          sortedOrdinals[j -1] = tmp;
          RowVariant tmpv = sortedValues[j];
          sortedValues[j] = sortedValues[j-1];
          sortedValues[j-1] = tmpv;
        }
    }
  }

  /**
   * Sized as the sum of bufferSize() over the key elements of the located columns, offset by
   * dataOrdinal, and allocated once.
   */
  private final void allocKeyBuffer() {
    if (keyBuffer == null) {
      int sum = 0;
      for (int i = 0; i < sortedOrdinals.length; i++)
        sum += searchCursor.keyElements[searchCursor.dataOrdinal + sortedOrdinals[i]].bufferSize();
      keyBuffer = new byte[sum];
    }
  }

  /**
   * Divides by 10 once per locate value while the count exceeds 20: 5000 rows with 3 values give
   * 500, then 50, then 5.
   */
  public int getEstimatedRowCount() {
    int count = dataCursor.getEstimatedRowCount();
    for (int i = 0; i < locateValues.length; i++)
      if (count > 20)
        count /= 10;

    return count;
  }

  final int getDataRowIndex() {
    return dataCursor.getDataRowIndex();
  }
}
