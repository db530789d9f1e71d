/*
 * Supplies the shared part of a JDBC ResultSet built on Variant values: subclasses provide cursor
 * movement, column lookup and the typed getters, and this class maps each name-based call onto the
 * index-based one and keeps an update buffer. Every update call goes through selectColumn, which
 * on first use builds rowValues through prepareRowBuffer, with one Variant per column plus a
 * trailing slot holding the current row's bookmark, and then writes into the chosen Variant. The
 * rowsLoaded flag marks that buffer as valid. moveToInsertRow rebuilds the buffer without a
 * bookmark, and deleteRow, updateRow and insertRow read that empty bookmark slot as meaning the
 * insert row. Many LOB, array, ref, XML and row-id calls are refused.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.query.ConvertVariant;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 *  <p>Description: Result class that supports data, meta data and cursor info
 *
 */
public abstract class BResult implements ResultSet
{
  // The rowValues may be null if the result is !updateable;
  boolean rowsLoaded;
  /**
   * Variant picked by the last selectColumn call; each update method writes straight into it, so
   * it is one slot of rowValues.
   */
  private Variant currentValue;
  /**
   * Holds getColumnCount() + 1 Variants: index i - 1 for column i and the last index for the row
   * bookmark, which no column number can reach.
   */
  Variant[] rowValues;
  /**
   * Compared with CONCUR_UPDATABLE before any update buffer is built; set only by the constructor.
   */
  int concurrency;
  int resultType;
  /**
   * Checked only in setFetchSize; the constructor stores its value as given.
   */
  int fetchSize;
  /**
   * setFetchDirection refuses anything but FETCH_FORWARD when resultType is TYPE_FORWARD_ONLY.
   */
  int fetchDirection;
  Statement statement;

  static final int FIRST_COLUMN = 1;

  /**
   * True unless the Variant has type code 10 and a non-negative scale differs from its value's
   * scale: a value with scale 2 matches scale 2 and scale -1, but not scale 3.
   */
  static boolean hasMatchingScale(Variant v, int scale)
  {
    return (v.getType() != 10) || (scale < 0) || (v.getBigDecimal().scale() == scale);
  }

  /**
   * Target codes 256 and 512 turn the value into a ConvStream: a source of code 16 is read as a
   * string, a source of code 12 as a stream, and any other source raises a wrong-type error.
   * Target 16 from source 12 drains the stream into a string. All other pairs go to ConvertVariant
   * with len as the length and 0 as the last argument.
   */
  static final void convertValue(Variant v, int type, int len) throws SQLException {
    try {
      int old = v.getType();
      if (type == 256 || type == 512) {
        if (old == 16)
          v.setInputStream(new ConvStream(type, v.getString(), null));
        else if (old == 12)
          v.setInputStream(new ConvStream(type, v.getInputStream()));
        else
          SqlState.throwWrongType(type, old);
      } else if (type == 16 && old == 12) {
        ConvStream cs = new ConvStream(256, v.getInputStream());
        v.setString(cs.convertToString());
        cs.close();
      } else
        ConvertVariant.convertVariant(v, type, len, 0);
    } catch (IOException ex) {
      // I/O and runtime failures are handed to SqlState instead of leaving this method as raw
      // exceptions.
      SqlState.throwIoError(ex);
    } catch (RuntimeException ex) {
      SqlState.runtimeError(ex);
    }
  }

  /**
   * Closes the result when it is garbage collected; an SQLException is dropped because
   * finalization has no caller to report it to.
   */
  public void finalize()
  {
    try {
      close();
    } catch (SQLException e) {}
  }

  /**
   * Makes column i the target of the next write. When no buffer is loaded it builds one for the
   * current row, so on a result that is not CONCUR_UPDATABLE every update call fails here. Valid i
   * runs from 1 to getColumnCount(): with 3 columns rowValues has 4 slots, so i = 4 is rejected
   * and the bookmark slot stays out of reach.
   */
  private void selectColumn(int i) throws SQLException
  {
    if (!rowsLoaded) {
      prepareRowBuffer(false);
    }

    if (i < 1 || i >= rowValues.length) {
      SqlState.throwBadColumnIndex();
    }

    currentValue = rowValues[i - 1];
  }

  /**
   * Resolves the name through the subclass's findColumn, then takes the index path.
   */
  private void selectColumn(String columnName) throws SQLException
  {
    selectColumn(findColumn(columnName));
  }

  /**
   * Does nothing while rowsLoaded is true, so a buffer is built once per row, and a caller that
   * needs a fresh one clears the flag first. The array is allocated once and then reused, with
   * each slot reset to unassigned null. For a normal row the last slot receives getRowBookmark().
   * For the insert row that slot is not set, and isInsertRowEmpty tests it.
   */
  private void prepareRowBuffer(boolean isInsertRow) throws SQLException
  {
    if (!rowsLoaded) {
      if (concurrency != CONCUR_UPDATABLE)
        SqlState.throwNotUpdateable();

      if (rowValues == null) {
        //One extra buffer to contain bookmark.
        rowValues = new Variant[this.getColumnCount() + 1];
        for (int i = 0; i < rowValues.length; i++) {
          rowValues[i] = new Variant();
        }
      }
      else {
        for (int i = 0; i < rowValues.length; i++) {
          rowValues[i].setUnassignedNull();
        }
      }

      if (!isInsertRow)
        rowValues[rowValues.length - 1].setLong(getRowBookmark());

      rowsLoaded = true;
    }
  }

  /**
   * Lets package code read the pending values; null means no update or insert buffer is loaded.
   */
  Variant[] getRowValues()
  {
    return (rowsLoaded) ? rowValues : null;
  }

  /**
   * True when a buffer is loaded and its bookmark slot is unassigned null, the state
   * moveToInsertRow leaves after a reset; deleteRow, updateRow and insertRow use it as the
   * insert-row test.
   */
  boolean isInsertRowEmpty()
  {
    return rowsLoaded && rowValues[rowValues.length - 1].isUnassignedNull();
  }

  /**
   * Subclasses supply the bookmark stored with a normal row's update values and the column count
   * that sizes rowValues.
   */
  abstract long getRowBookmark() throws SQLException;
  abstract int getColumnCount() throws SQLException;

  // ResultSet methods

  public abstract int findColumn(String name) throws SQLException;

  /**
   * Every name-based getter here resolves the column with findColumn and then calls the index
   * form, so an unknown name fails in findColumn before any value is read.
   */
  public Timestamp getTimestamp(String s, Calendar cal) throws SQLException
  {
    return getTimestamp(findColumn(s), cal);
  }

  public abstract Timestamp getTimestamp(int i, Calendar cal) throws SQLException;

  public Time getTime(String s, Calendar cal) throws SQLException
  {
    return getTime(findColumn(s), cal);
  }

  public abstract Time getTime(int i, Calendar cal) throws SQLException;

  public Date getDate(String s, Calendar cal) throws SQLException
  {
    return getDate(findColumn(s), cal);
  }

  /**
   * These update forms throw the unchecked UnsupportedOperationException instead of going through
   * SqlState, so a caller that catches only SQLException will not catch them.
   */
  public void updateArray(String s, Array array) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public void updateArray(int i, Array array) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public void updateClob(String s, Clob clob) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public void updateClob(int i, Clob clob) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public void updateBlob(String s, Blob blob) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public void updateBlob(int i, Blob blob) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public void updateRef(String s, Ref ref) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public void updateRef(int i, Ref ref) throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public URL getURL(String s) throws SQLException
  {
    return getURL(findColumn(s));
  }

  /**
   * Reads the column as text and parses it with java.net.URL; a malformed value becomes an
   * SQLException that carries only the parser's message, without the cause attached.
   */
  public URL getURL(int i) throws SQLException
  {
    String u = getString(i);

    try {
      return new URL(u);
    } catch (MalformedURLException mue) {
      throw new SQLException(mue.getMessage());
    }
  }

  public abstract Date getDate(int i, Calendar cal) throws SQLException;

  /**
   * The return after the SqlState call is needed because the compiler sees an ordinary method
   * call; it is reached only if that helper returns.
   */
  public Array getArray(String s) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Clob getClob(String s) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Blob getBlob(String s) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Ref getRef(String s) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Object getObject(String s, Map m) throws SQLException
  {
    return getObject(findColumn(s), m);
  }

  public Array getArray(int i) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Clob getClob(int i) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Blob getBlob(int i) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Ref getRef(int i) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  /**
   * The type map is ignored and the plain getObject result is returned.
   */
  public Object getObject(int i, Map m) throws SQLException
  {
    return getObject(i);
  }

  public Statement getStatement()
  {
    return statement;
  }

  /**
   * Leaving the insert row drops its buffer, so the next update rebuilds it with the current row's
   * bookmark. On a normal row, pending updates are kept.
   */
  public void moveToCurrentRow() throws SQLException
  {
    if (isInsertRowEmpty()) {
      rowsLoaded = false;
    }
  }

  /**
   * Clearing rowsLoaded first is required because prepareRowBuffer skips work on a loaded buffer;
   * without it, the current row's values and bookmark would carry into the insert row. On a result
   * that is not updatable this throws.
   */
  public void moveToInsertRow() throws SQLException
  {
     rowsLoaded = false;
     prepareRowBuffer(true);
  }

  /**
   * Only the flag is cleared; the Variants stay allocated and are reset by the next
   * prepareRowBuffer.
   */
  public void cancelRowUpdates() throws SQLException
  {
    // loaded values are merely discarded.
    rowsLoaded = false;
  }

  public void refreshRow() throws SQLException
  {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * The checks run in order, insert row, then before first, then after last, and the first that
   * holds raises its error; no row data is touched in this method.
   */
  public void deleteRow() throws SQLException
  {
    if (isInsertRowEmpty()) {
      SqlState.throwIsInsertRow();
    }
    else if (isBeforeFirst()) {
      SqlState.throwBeforeFirst();
    }
    else if (isAfterLast()) {
      SqlState.throwAfterLast();
    }
  }

  /**
   * Same position checks as deleteRow, in the same order.
   */
  public void updateRow() throws SQLException
  {
    if (isInsertRowEmpty()) {
      SqlState.throwIsInsertRow();
    }
    else if (isBeforeFirst()) {
      SqlState.throwBeforeFirst();
    }
    else if (isAfterLast()) {
      SqlState.throwAfterLast();
    }
  }

  /**
   * Accepted only while on the insert row as isInsertRowEmpty reports it; the values are left in
   * rowValues.
   */
  public void insertRow() throws SQLException
  {
    if (!isInsertRowEmpty()) {
      SqlState.throwNotInsertRow();
    }
  }

  /**
   * A scale of -1 tells the index-based updateObject not to rescale.
   */
  public void updateObject(String column, Object object) throws SQLException
  {
    updateObject(findColumn(column), object, -1);
  }

  public void updateObject(String column, Object object, int scale) throws SQLException
  {
    updateObject(findColumn(column), object, scale);
  }

  public void updateCharacterStream(String column, Reader reader, int length) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * The length argument is not used; the stream object itself is stored in the Variant and is not
   * read here.
   */
  public void updateBinaryStream(String column, InputStream inputstream, int length) throws SQLException
  {
    selectColumn(column);
    currentValue.setInputStream(inputstream);
  }

  /**
   * Stored the same way as a binary stream; no character conversion happens here.
   */
  public void updateAsciiStream(String column, InputStream inputstream, int length) throws SQLException
  {
    selectColumn(column);
    currentValue.setInputStream(inputstream);
  }

  public void updateTimestamp(String column, Timestamp timestamp) throws SQLException
  {
    selectColumn(column);
    currentValue.setTimestamp(timestamp);
  }

  public void updateTime(String column, Time time) throws SQLException
  {
    selectColumn(column);
    currentValue.setTime(time);
  }

  public void updateDate(String column, Date date) throws SQLException
  {
    selectColumn(column);
    currentValue.setDate(date);
  }

  /**
   * The whole array is stored with its own length; a null array fails at aByte.length, so
   * updateNull is the way to store a null.
   */
  public void updateBytes(String column, byte aByte[]) throws SQLException
  {
    selectColumn(column);
    currentValue.setByteArray(aByte, aByte.length);
  }

  public void updateString(String column, String string) throws SQLException
  {
    selectColumn(column);
    currentValue.setString(string);
  }

  public void updateBigDecimal(String column, BigDecimal decimal) throws SQLException
  {
    selectColumn(column);
    currentValue.setBigDecimal(decimal);
  }

  public void updateDouble(String column, double d) throws SQLException
  {
    selectColumn(column);
    currentValue.setDouble(d);
  }

  public void updateFloat(String column, float f) throws SQLException
  {
    selectColumn(column);
    currentValue.setFloat(f);
  }

  public void updateLong(String column, long l) throws SQLException
  {
    selectColumn(column);
    currentValue.setLong(l);
  }

  public void updateInt(String column, int i) throws SQLException
  {
    selectColumn(column);
    currentValue.setInt(i);
  }

  public void updateShort(String column, short s) throws SQLException
  {
    selectColumn(column);
    currentValue.setShort(s);
  }

  public void updateByte(String column, byte b) throws SQLException
  {
    selectColumn(column);
    currentValue.setByte(b);
  }

  public void updateBoolean(String column, boolean b) throws SQLException
  {
    selectColumn(column);
    currentValue.setBoolean(b);
  }

  /**
   * Marks the slot as an assigned null, which is distinct from the unassigned null that
   * prepareRowBuffer leaves in columns never written.
   */
  public void updateNull(String column) throws SQLException
  {
    selectColumn(column);
    currentValue.setAssignedNull();
  }

  public void updateObject(int column, Object object) throws SQLException
  {
    updateObject(column, object, -1);
  }

  /**
   * The object is stored, then ConvertVariant.setFromObject gives the Variant a type from it. Only
   * when that type is code 10 and scale is at least 0 is the value converted again, with scale
   * passed as the length argument. The two-argument forms pass -1, so they never rescale.
   */
  public void updateObject(int column, Object object, int scale) throws SQLException
  {
    selectColumn(column);
    currentValue.setObject(object);
    ConvertVariant.setFromObject(currentValue);
    if ((currentValue.getType() == 10) && (scale >= 0)) {
      ConvertVariant.convertVariant(currentValue, 10, scale, 0);
    }
  }

  public void updateCharacterStream(int column, Reader reader, int length) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
  }

  public void updateBinaryStream(int column, InputStream inputstream, int length) throws SQLException
  {
    selectColumn(column);
    currentValue.setInputStream(inputstream);
  }

  public void updateAsciiStream(int column, InputStream inputstream, int length) throws SQLException
  {
    selectColumn(column);
    currentValue.setInputStream(inputstream);
  }

  public void updateTimestamp(int column, Timestamp timestamp) throws SQLException
  {
    selectColumn(column);
    currentValue.setTimestamp(timestamp);
  }

  public void updateTime(int column, Time time) throws SQLException
  {
    selectColumn(column);
    currentValue.setTime(time);
  }

  public void updateDate(int column, Date date) throws SQLException
  {
    selectColumn(column);
    currentValue.setDate(date);
  }

  public void updateBytes(int column, byte aByte[]) throws SQLException
  {
    selectColumn(column);
    currentValue.setByteArray(aByte, aByte.length);
  }

  public void updateString(int column, String string) throws SQLException
  {
    selectColumn(column);
    currentValue.setString(string);
  }

  public void updateBigDecimal(int column, BigDecimal decimal) throws SQLException
  {
    selectColumn(column);
    currentValue.setBigDecimal(decimal);
  }

  public void updateDouble(int column, double d) throws SQLException
  {
    selectColumn(column);
    currentValue.setDouble(d);
  }

  public void updateFloat(int column, float f) throws SQLException
  {
    selectColumn(column);
    currentValue.setFloat(f);
  }

  public void updateLong(int column, long l) throws SQLException
  {
    selectColumn(column);
    currentValue.setLong(l);
  }

  public void updateInt(int column, int i) throws SQLException
  {
    selectColumn(column);
    currentValue.setInt(i);
  }

  public void updateShort(int column, short s) throws SQLException
  {
    selectColumn(column);
    currentValue.setShort(s);
  }

  public void updateByte(int column, byte b) throws SQLException
  {
    selectColumn(column);
    currentValue.setByte(b);
  }

  public void updateBoolean(int column, boolean b) throws SQLException
  {
    selectColumn(column);
    currentValue.setBoolean(b);
  }

  public void updateNull(int column) throws SQLException
  {
    selectColumn(column);
    currentValue.setAssignedNull();
  }

  /**
   * This class reports no row as deleted, inserted or updated; each of the three methods returns
   * false.
   */
  public boolean rowDeleted()
  {
    return false;
  }

  public boolean rowInserted()
  {
    return false;
  }

  public boolean rowUpdated()
  {
    return false;
  }

  public int getConcurrency()
  {
    return concurrency;
  }

  public int getType()
  {
    return resultType;
  }

  public int getFetchSize()
  {
    return fetchSize;
  }

  /**
   * A max of 0 from getMaxRows means no limit. With max 100, sizes 0 through 100 are accepted and
   * 150 is rejected; with max 0, 150 is accepted. A negative size is rejected in every case.
   */
  public void setFetchSize(int size) throws SQLException
  {
    int max = statement.getMaxRows();
    if ((size < 0) || (size > max && max > 0)) {
      SqlState.throwBadFetchSize();
    }

    this.fetchSize = size;
  }

  public int getFetchDirection()
  {
    return fetchDirection;
  }

  /**
   * Only a forward-only result restricts the value; for other types any int is stored without
   * checking it against the FETCH constants.
   */
  public void setFetchDirection(int direction) throws SQLException
  {
    if (resultType == TYPE_FORWARD_ONLY && direction != FETCH_FORWARD) {
      SqlState.throwForwardOnly();
    }

    this.fetchDirection = direction;
  }

  public abstract boolean previous() throws SQLException;
  public abstract boolean relative(int r) throws SQLException;
  public abstract boolean absolute(int a) throws SQLException;

  public abstract int getRow();

  public abstract boolean last() throws SQLException;
  public abstract boolean first() throws SQLException;
  public abstract void afterLast() throws SQLException;
  public abstract void beforeFirst() throws SQLException;

  public abstract boolean isLast() throws SQLException;
  public abstract boolean isFirst();
  public abstract boolean isAfterLast();
  public abstract boolean isBeforeFirst();

  /**
   * Returns null for a null Variant and the value unchanged when its scale already matches.
   * Otherwise the scale is capped at 127 and applied with half-even rounding: at scale 2, 2.345
   * becomes 2.34 and 2.355 becomes 2.36, and a request for scale 200 uses 127.
   */
  static final BigDecimal getScaledDecimal(Variant v, int scale)
  {
     if (v.isNull()) return null;
     BigDecimal bd = v.getBigDecimal();

     if (bd.scale() == scale) {
       return bd;
     }

     if (scale > 127)
       scale = 127;

     return bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
   }

  public BigDecimal getBigDecimal(String s) throws SQLException
  {
    return getBigDecimal(findColumn(s));
  }

  public BigDecimal getBigDecimal(String s, int i) throws SQLException
  {
    return getBigDecimal(findColumn(s), i);
  }

  public abstract BigDecimal getBigDecimal(int i) throws SQLException;

  public Reader getCharacterStream(String columnName) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Object getObject(String s) throws SQLException
  {
    return getObject(findColumn(s));
  }

  public abstract Object getObject(int i) throws SQLException;

  public abstract ResultSetMetaData getMetaData() throws SQLException;

  public String getCursorName() throws SQLException
  {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  /**
   * Warnings are not collected: clearWarnings does nothing and getWarnings returns null.
   */
  public void clearWarnings()
  {
  }

  public SQLWarning getWarnings()
  {
    return null;
  }

  public InputStream getBinaryStream(String s) throws SQLException
  {
    return getBinaryStream(findColumn(s));
  }

  public InputStream getUnicodeStream(String s) throws SQLException
  {
    return getUnicodeStream(findColumn(s));
  }

  public InputStream getAsciiStream(String s) throws SQLException
  {
    return getAsciiStream(findColumn(s));
  }

  public Timestamp getTimestamp(String s) throws SQLException
  {
    return getTimestamp(findColumn(s));
  }

  public Time getTime(String s) throws SQLException
  {
    return getTime(findColumn(s));
  }

  public Date getDate(String s) throws SQLException
  {
    return getDate(findColumn(s));
  }

  public byte[] getBytes(String s) throws SQLException
  {
    return getBytes(findColumn(s));
  }

  public abstract BigDecimal getBigDecimal(int i, int j) throws SQLException;
  public abstract double getDouble(int i) throws SQLException;
  public abstract float getFloat(int i) throws SQLException;
  public abstract long getLong(int i) throws SQLException;
  public abstract int getInt(int i) throws SQLException;
  public abstract short getShort(int i) throws SQLException;
  public abstract byte getByte(int i) throws SQLException;
  public abstract boolean getBoolean(int i) throws SQLException;

  public double getDouble(String s) throws SQLException
  {
    return getDouble(findColumn(s));
  }

  public float getFloat(String s) throws SQLException
  {
    return getFloat(findColumn(s));
  }

  public long getLong(String s) throws SQLException
  {
    return getLong(findColumn(s));
  }

  public int getInt(String s) throws SQLException
  {
    return getInt(findColumn(s));
  }

  public short getShort(String s) throws SQLException
  {
    return getShort(findColumn(s));
  }

  public byte getByte(String s) throws SQLException
  {
    return getByte(findColumn(s));
  }

  public boolean getBoolean(String s) throws SQLException
  {
     return getBoolean(findColumn(s));
  }

  public String getString(String s) throws SQLException
  {
    return getString(findColumn(s));
  }

  public abstract InputStream getAsciiStream(int i) throws SQLException;
  public abstract InputStream getUnicodeStream(int i) throws SQLException;
  public abstract InputStream getBinaryStream(int i) throws SQLException;
  public abstract Timestamp getTimestamp(int i) throws SQLException;
  public abstract Time getTime(int i) throws SQLException;
  public abstract Date getDate(int i) throws SQLException;
  public abstract byte[] getBytes(int i) throws SQLException;
  public abstract String getString(int i) throws SQLException;

  public abstract boolean wasNull();
  public abstract void close() throws SQLException;
  public abstract boolean next() throws SQLException;

  // super constructor
  BResult(Statement s, int type, int concur, int fetchDirection, int fetchSize)
  {
    // The values are stored as given; fetch size and direction are checked only when later changed
    // through their setters. rowValues stays null until the first update.
    this.statement = s;
    this.resultType = type;
    this.concurrency = concur;
    this.fetchDirection = fetchDirection;
    this.fetchSize = fetchSize;
  }

  // JDBC 4 methods: the N and long-length forms go to the plain ones; the rest is not supported.

  public Object getObject(String columnLabel, Class type) throws SQLException {
    // Class.cast throws ClassCastException when the column's object is not of the requested type;
    // a null passes through as null.
    return type.cast(getObject(columnLabel));
  }

  public Object getObject(int columnIndex, Class type) throws SQLException {
    return type.cast(getObject(columnIndex));
  }

  public void updateAsciiStream(String columnLabel, InputStream in, long length) throws SQLException {
    // The long length is narrowed with an int cast, so 3000000000 becomes -1294967296; the stream
    // update methods in this class do not read the length.
    updateAsciiStream(columnLabel, in, (int) length);
  }

  public void updateAsciiStream(int columnIndex, InputStream in, long length) throws SQLException {
    updateAsciiStream(columnIndex, in, (int) length);
  }

  public void updateAsciiStream(int columnIndex, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateAsciiStream(String columnLabel, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateBinaryStream(int columnIndex, InputStream in, long length) throws SQLException {
    updateBinaryStream(columnIndex, in, (int) length);
  }

  public void updateBinaryStream(String columnLabel, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateBinaryStream(String columnLabel, InputStream in, long length) throws SQLException {
    updateBinaryStream(columnLabel, in, (int) length);
  }

  public void updateBinaryStream(int columnIndex, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
    updateCharacterStream(columnIndex, reader, (int) length);
  }

  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    updateCharacterStream(columnLabel, reader, (int) length);
  }

  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateBlob(String columnLabel, InputStream in, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateBlob(String columnLabel, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateBlob(int columnIndex, InputStream in) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateBlob(int columnIndex, InputStream in, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateClob(int columnIndex, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateClob(String columnLabel, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public RowId getRowId(String columnLabel) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public RowId getRowId(int columnIndex) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public void updateRowId(int columnIndex, RowId rowId) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateRowId(String columnLabel, RowId rowId) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * Returns a constant; nothing in this class tracks holdability.
   */
  public int getHoldability() throws SQLException {
    return HOLD_CURSORS_OVER_COMMIT;
  }

  /**
   * The closed state is not tracked here, so the call takes the unsupported-feature path.
   */
  public boolean isClosed() throws SQLException {
    SqlState.throwUnsupportedFeature();
    return false;
  }

  /**
   * National-character strings are stored through the plain updateString.
   */
  public void updateNString(String columnLabel, String value) throws SQLException {
    updateString(columnLabel, value);
  }

  public void updateNString(int columnIndex, String value) throws SQLException {
    updateString(columnIndex, value);
  }

  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateNClob(int columnIndex, NClob value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateNClob(String columnLabel, NClob value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public NClob getNClob(int columnIndex) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public NClob getNClob(String columnLabel) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public void updateSQLXML(String columnLabel, SQLXML xml) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateSQLXML(int columnIndex, SQLXML xml) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public String getNString(String columnLabel) throws SQLException {
    return getString(columnLabel);
  }

  public String getNString(int columnIndex) throws SQLException {
    return getString(columnIndex);
  }

  /**
   * Delegates to getCharacterStream, which in this class takes the unsupported-feature path, so
   * both N forms fail the same way.
   */
  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    return getCharacterStream(columnIndex);
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    return getCharacterStream(columnLabel);
  }

  public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * Goes to the int-length updateCharacterStream, which in this class takes the
   * unsupported-feature path.
   */
  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    updateCharacterStream(columnLabel, reader, (int) length);
  }

  public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
    updateCharacterStream(columnIndex, reader, (int) length);
  }

  /**
   * Delegates to SqlState.unwrap; isWrapperFor below answers only from this object's own type.
   */
  public Object unwrap(Class type) throws SQLException {
    return SqlState.unwrap(this, type);
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }
}
