/*
 * Exposes a datastore Cursor as a JDBC result set, either scrollable or forward-only, with
 * optional row updates. Position is kept in three flags, beforeFirst, onRow and afterLast, plus a
 * 1-based currentRow that tracks the cursor's 0-based position. Every getter goes through
 * loadColumn, which reads from the BResult row buffer or the cursor's current row and converts the
 * Variant to the requested type in a per-column cache. Row changes call the BResult checks first
 * and then pass values or the row bookmark to the owning LStatement. adapt and revert switch
 * between returning the Variant's own date and time objects and returning fresh copies.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.DateTimeUtil;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;
import com.borland.sql.SQLAdapter;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

class CursorResultSet
    extends BResult
    implements SQLAdapter {

  /**
   * Zero means the format has not been fetched yet; getTime and getDate load it from the
   * connection the first time they need to shift a value.
   */
  private int dateFormat;

  /**
   * Null after close or stealCursor; the navigation methods and checkCursorPosition test for null
   * to treat the set as closed.
   */
  private Cursor cursor;
  /**
   * Set by adapt(2) and cleared by revert(2); when true, the date, time and timestamp getters
   * return the Variant's objects instead of new copies.
   */
  private boolean adapted;
  private LStatement lStatement;
  private Column[] columns;
  /**
   * One Variant per visible column, created lazily, so that conversions write into a copy rather
   * than into the value held by the cursor or the row buffer.
   */
  private Variant[] variantCache;
  /**
   * The value most recently loaded by a getter; wasNull reads it.
   */
  private Variant currentValue;

  /**
   * 1-based number of the current row, matching cursor position plus one; getRow reports it only
   * while neither beforeFirst nor afterLast is set.
   */
  private int currentRow;

  private boolean onRow;
  private boolean beforeFirst;
  private boolean afterLast;

  /**
   * Number of visible columns; in updatable mode this excludes the trailing bookmark column.
   */
  private int columnCount;

  /**
   * Gives the cursor to the caller without closing it and clears the same fields that close
   * clears, so this result set then behaves as closed.
   */
  public Cursor stealCursor() {
    Cursor c = cursor;
    cursor = null;
    currentValue = null;
    variantCache = null;
    columns = null;
    lStatement = null;
    onRow = false;
    beforeFirst = true;
    return c;
  }

  // The row id is held in the column following the visible columns.
  long getRowBookmark() {
    return cursor.getValue(columnCount).getLong();
  }

  int getColumnCount() {
    return columnCount;
  }

  final LStatement getLStatement() {
    return lStatement;
  }

  /**
   * Copies currentValue into the slot for this 0-based column and points currentValue at that
   * copy, so the conversion that follows leaves the source Variant unchanged.
   */
  private final void cacheCurrentVariant(int index) {
    if (variantCache == null) variantCache = new Variant[columnCount];
    if (variantCache[index] == null) variantCache[index] = new Variant();
    variantCache[index].setVariant(currentValue);
    currentValue = variantCache[index];
  }

  private final void loadColumn(int col, int dataType)
      throws SQLException {
    // When isInsertRowEmpty() returns true, values come from getRowValues() instead of the cursor,
    // and the position check below is skipped.
    boolean rowInit = isInsertRowEmpty();

    if (!rowInit && !onRow) {
      // Reached only when there is no current row, so checkCursorPosition reports the set as
      // closed, before the first row, or otherwise after the last row.
      checkCursorPosition();
    }
    // The index is 1-based and must lie in 1..columnCount, so the hidden bookmark column at
    // columnCount + 1 cannot be read here.
    if (col < 1 || col > columnCount) SqlState.throwBadColumnIndex();
    try {
      // --col turns the index into 0-based form; the same value is then used as the cache slot.
      currentValue = (rowInit) ?
          getRowValues()[--col] : cursor.getValue(--col);
      // If the stored type already matches the request, the value is returned without any copying
      // or conversion.
      if (currentValue.getType() != dataType) {
        // The value is copied into the cache before conversion when it comes from the row buffer
        // or reports a non-zero set type; in any other case it is converted in place.
        if (currentValue.getSetType() != 0 || rowInit) {
          cacheCurrentVariant(col);
        }
        // When the request is getObject's code (17) and the stored type is getBinaryStream's code
        // (12), the byte array is set back as an object before conversion.
        if (dataType == 17 && currentValue.getType() == 12) {
          byte[] theBytes = currentValue.getByteArray();
          currentValue.setObject(theBytes);
        }

        BResult.convertValue(currentValue, dataType, -1);
      }
    }
    catch (Exception e) {
      // Any failure, including a failed conversion, is reported through SqlState.runtimeError.
      SqlState.runtimeError(e);
    }
  }

  private void checkCursorPosition()
      throws SQLException {
    if (cursor == null) {
      SqlState.throwResultSetClosed();
    }
    else if (beforeFirst) {
      SqlState.throwBeforeFirst();
    }
    else {
      SqlState.throwAfterLast();
    }
  }

  public void deleteRow()
      throws SQLException {
    cancelRowUpdates();
    super.deleteRow();
    // getRowBookmark reads from the cursor's current row, so the cursor must still be on the row
    // being deleted.
    lStatement.delete(getRowBookmark());
  }

  public void insertRow()
      throws SQLException {
    // The row buffer values are passed to lStatement.insert and cleared only after that call,
    // because cancelRowUpdates discards them.
    super.insertRow();
    lStatement.insert(getRowValues());
    cancelRowUpdates();
  }

  public void updateRow()
      throws SQLException {
    super.updateRow();
    Variant[] rv = getRowValues();
    // A null array means no row values are present, so only the buffer is cleared.
    if (rv != null) {
      lStatement.update(rv);
    }
    cancelRowUpdates();
  }

  public boolean previous()
      throws SQLException {
    if (resultType == TYPE_FORWARD_ONLY)
      SqlState.throwForwardOnly();
    if (beforeFirst || cursor == null) {
      return false;
    }
    else {
      rowsLoaded = false;
      // Coming from after the last row, the method jumps straight to the last row using the
      // estimated count; for example, a count of 5 gives findPosition(4) and currentRow 5, and a
      // count of 0 moves the set back to before the first row.
      if (afterLast) {
        afterLast = false;
        int endOfResultSet = cursor.getEstimatedRowCount();
        if (endOfResultSet == 0) {
          beforeFirst = true;
          return false;
        }
        else {
          cursor.findPosition(endOfResultSet - 1);
          currentRow = endOfResultSet;
          onRow = true;
          return true;
        }
      }
      else {
        // If prior() fails, the set moves to before the first row; currentRow is still
        // decremented, but getRow then reports 0.
        onRow = cursor.prior();
        beforeFirst = !onRow;
        currentRow--;
        return onRow;
      }
    }
  }

  public boolean relative(int rows)
      throws SQLException {
    if (resultType == TYPE_FORWARD_ONLY) {
      SqlState.throwForwardOnly();
    }
    // A result of 0 means there is no current row, so the set does not move. Otherwise the target
    // goes to absolute, so a negative target counts from the end: on row 3 of 10, relative(-5)
    // calls absolute(-2) and lands on row 9, and on row 9, relative(2) calls absolute(11) and
    // moves past the last row.
    int cr = getRow();
    if (cr == 0) return false;
    if (rows == 0) return true;
    // this will go back to the CursorResultSet.absolute() impl.
    return absolute(cr + rows);
  }

  public boolean absolute(int rowNumber)
      throws SQLException {
    if (resultType == TYPE_FORWARD_ONLY) {
      SqlState.throwForwardOnly();
    }

    if (cursor == null) return false;
    rowsLoaded = false;
    int endOfResultSet = cursor.getEstimatedRowCount();

    // A negative number counts back from the estimated count: -1 with 10 rows gives 10 + 1 - 1 =
    // 10. Targets at 0 or below move to before the first row, and targets above the count move
    // past the last row.
    if (rowNumber < 0) rowNumber = endOfResultSet + 1 + rowNumber;
    if (rowNumber <= 0) {
      beforeFirst();
      return false;
    }
    else if (rowNumber > endOfResultSet) {
      afterLast();
      return false;
    }
    currentRow = rowNumber;
    // The cursor position is 0-based, so row n is at position n - 1.
    cursor.findPosition(rowNumber - 1);

    beforeFirst = false;
    afterLast = false;
    onRow = true;
    return true;
  }

  public int getRow() {
    return (beforeFirst || afterLast || cursor == null) ? 0 : currentRow;
  }

  public boolean last()
      throws SQLException {
    // Because afterLast throws for forward-only sets, last and first both reject forward-only use
    // before they move.
    afterLast();
    return previous();
  }

  public boolean first()
      throws SQLException {
    beforeFirst();
    return next();
  }

  /**
   * Only the flags change here; the cursor itself moves on the next call to previous or next.
   */
  public void afterLast()
      throws SQLException {
    if (resultType == TYPE_FORWARD_ONLY)
      SqlState.throwForwardOnly();
    beforeFirst = false;
    afterLast = true;
    onRow = false;
    rowsLoaded = false;
  }

  public void beforeFirst()
      throws SQLException {
    if (resultType == TYPE_FORWARD_ONLY)
      SqlState.throwForwardOnly();
    beforeFirst = true;
    afterLast = false;
    onRow = false;
    rowsLoaded = false;
  }

  public boolean isLast()
      throws SQLException {
    return (beforeFirst || afterLast || cursor == null) ? false :
        (cursor.getEstimatedRowCount() == (cursor.getCurrentPosition() + 1));
  }

  public boolean isFirst() {
    return (beforeFirst || afterLast) ? false : getRow() == 1;
  }

  public boolean isAfterLast() {
    return afterLast;
  }

  public boolean isBeforeFirst() {
    return beforeFirst;
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal)
      throws SQLException {
    loadColumn(columnIndex, 15);
    if (currentValue.isNull()) return null;
    Timestamp ts = currentValue.getTimestamp();
    if (adapted) {
      return ts;
    }
    else {
      // Timestamp(long) keeps only millisecond precision, so the nanoseconds are copied over to
      // keep the full value in the new object.
      Timestamp ts2 = new Timestamp(currentValue.getAsLong());
      ts2.setNanos(ts.getNanos());
      return ts2;
    }
  }

  public Time getTime(int columnIndex, Calendar calendar)
      throws SQLException {
    loadColumn(columnIndex, 14);
    if (currentValue.isNull()) return null;

    // A shift happens only when the calendar's zone ID differs from the user.timezone system
    // property. The value is first copied into the cache, so the shift does not change the
    // cursor's or the row buffer's Variant.
    if (calendar != null && !calendar.getTimeZone().getID().equals(System.getProperty("user.timezone"))) {
      cacheCurrentVariant(columnIndex - 1);
      if (dateFormat == 0) dateFormat = DateTimeUtil.getFormat(lStatement.getCon());
      long offset = DateTimeUtil.getTimeAsLong(currentValue.getTime(), dateFormat, null);
      DateTimeUtil.setAsTime(currentValue, offset, dateFormat, calendar);
    }

    Time t = currentValue.getTime();
    return (adapted) ? t : new Time(t.getTime());
  }

  public Date getDate(int columnIndex, Calendar calendar)
      throws SQLException {
    loadColumn(columnIndex, 13);
    if (currentValue.isNull()) return null;

    // Works the same way as getTime, using the date forms of the DateTimeUtil calls.
    if (calendar != null && !calendar.getTimeZone().getID().equals(System.getProperty("user.timezone"))) {
      cacheCurrentVariant(columnIndex - 1);
      if (dateFormat == 0) dateFormat = DateTimeUtil.getFormat(lStatement.getCon());
      long offset = DateTimeUtil.getDateAsLong(currentValue.getDate(), dateFormat, null);
      DateTimeUtil.setAsDate(currentValue, offset, dateFormat, calendar);
    }

    Date d = currentValue.getDate();
    return (adapted) ? d : new Date(d.getTime());
  }

  public BigDecimal getBigDecimal(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 10);
    return (currentValue.isNull()) ? null : currentValue.getBigDecimal();
  }

  public int findColumn(String columnName)
      throws SQLException {
    try {
      // Column descriptors are fetched once and reused. Names match case-insensitively, the first
      // match wins, and the result is 1-based.
      if (columns == null) columns = cursor.getColumns();
      for (int i = 0; i < columns.length; i++) {
        if (columnName.equalsIgnoreCase(columns[i].getColumnName())) {
          return (i + 1);
        }
      }
      SqlState.throwUnknownColumn();
    }
    catch (DataSetException ex) {
      SqlState.throwUnknownColumn();
    }
    return 0;
  }

  public Object getObject(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 17);
    return currentValue.isNull() ? null : currentValue.getObject();
  }

  public ResultSetMetaData getMetaData()
      throws SQLException {
    if (cursor == null) SqlState.throwResultSetClosed(); // a forward-only set closes at its end
    return new ColumnMetaData(this, cursor, concurrency ==
        CONCUR_UPDATABLE);
  }

  public InputStream getBinaryStream(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 12);
    return currentValue.isNull() ? null : currentValue.getInputStream();
  }

  public InputStream getUnicodeStream(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 512);
    return currentValue.isNull() ? null : currentValue.getInputStream();
  }

  public InputStream getAsciiStream(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 256);
    return currentValue.isNull() ? null : currentValue.getInputStream();
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    return getTimestamp(columnIndex, null);
  }

  public Time getTime(int columnIndex) throws SQLException {
    return getTime(columnIndex, null);
  }

  public Date getDate(int columnIndex) throws SQLException {
    return getDate(columnIndex, null);
  }

  public byte[] getBytes(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 18);
    return currentValue.isNull() ? null : currentValue.getByteArray();
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale)
      throws SQLException {
    loadColumn(columnIndex, 10);
    return BResult.getScaledDecimal(currentValue, scale);
  }

  public double getDouble(int columnIndex)
      throws SQLException {
    // The primitive getters do no null check; callers find out about nulls through wasNull, which
    // reads the value loaded here.
    loadColumn(columnIndex, 7);
    return currentValue.getDouble();
  }

  public float getFloat(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 6);
    return currentValue.getFloat();
  }

  public long getLong(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 5);
    return currentValue.getLong();
  }

  public int getInt(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 4);
    return currentValue.getInt();
  }

  public short getShort(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 3);
    return currentValue.getShort();
  }

  public byte getByte(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 2);
    return currentValue.getByte();
  }

  public boolean getBoolean(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 11);
    return currentValue.getBoolean();
  }

  public String getString(int columnIndex)
      throws SQLException {
    loadColumn(columnIndex, 16);
    return currentValue.isNull() ? null : currentValue.getString();
  }

  public boolean wasNull() {
    // Returns false until some getter has loaded a value.
    return (currentValue != null) ? currentValue.isNull() : false;
  }

  public synchronized void close()
      throws SQLException {
    // A second close does nothing. The fields are cleared only when cursor.close succeeds; on
    // failure the error is passed to throwGeneralError and the cursor reference is kept.
    if (cursor != null) {
      try {
        cursor.close();
        cursor = null;
        currentValue = null;
        variantCache = null;
        columns = null;
        lStatement = null;
        onRow = false;
        beforeFirst = true;
      }
      catch (DataSetException ex) {
        SqlState.throwGeneralError(ex);
      }
    }
  }

  public boolean next()
      throws SQLException {
    try {
      rowsLoaded = false;
      // From a row the cursor advances; from before the first row it moves to the first row and
      // currentRow restarts at 1; in any other state, past the end or closed, the method returns
      // false.
      if (onRow) {
        onRow = cursor.next();
        currentRow++;
      }
      else if (cursor == null) {
        return false;
      }
      else if (beforeFirst) {
        beforeFirst = false;
        onRow = cursor.first();
        currentRow = 1;
      }
      else {
        return false;
      }
    }
    catch (DataSetException ex) {
      SqlState.throwGeneralError(ex);
    }
    // Once the cursor runs out, the set is marked after the last row, and a forward-only set
    // closes itself at that point.
    if (!onRow) {
      afterLast = true;
      if (resultType == TYPE_FORWARD_ONLY) close();
    }
    return onRow;
  }

  public void revert(int type) throws SQLException {
    // Only type 2 is handled; other types are ignored.
    if (type == 2) {
      adapted = false;
    }
  }

  public boolean adapt(int type, Object data) throws SQLException {
    // Returns true only for the type it handles, which is 2.
    if (type == 2) {
      adapted = true;
      return true;
    }
    return false;
  }

  CursorResultSet(LStatement statement, Cursor cursor, int resultType, int concurrency,
                  int fetchDirection, int fetchSize) {
    super(statement, resultType, concurrency, fetchDirection, fetchSize);
    this.cursor = cursor;
    // A new result set starts before the first row.
    beforeFirst = true;
    onRow = false;
    lStatement = statement;
    // For updatable concurrency the cursor carries one extra trailing column, which
    // getRowBookmark reads, and that column is hidden from callers.
    columnCount = cursor.getColumnCount() -
        (((concurrency) == CONCUR_UPDATABLE) ? 1 : 0);
  }
}
