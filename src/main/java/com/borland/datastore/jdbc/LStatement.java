/*
 * Implements a JDBC statement on top of a query-engine State. It covers plain, prepared and
 * callable use: SQL is prepared through the owning LConnection, run by connection.execute, and the
 * resulting cursor is wrapped in a CursorResultSet. Positional parameters pass through one reused
 * Variant. Setters fill it and storeParameter hands it to QueryEngine at a zero-based index;
 * getters have QueryEngine copy a value into it, then convert it to the requested type. A null
 * connection field marks the statement as closed. Every execute path runs finishExecution in a
 * finally block, whether or not execution succeeded.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.query.ConvertVariant;
import com.borland.datastore.query.Expr;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.State;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Named-parameter variants of the CallableStatement methods always throw an unsupported-feature
 * error; only index-based parameters reach the engine.
 */
public class LStatement extends State implements JdsStatement, CallableStatement {
  private int resultSetType;
  private int resultSetConcurrency;
  private int fetchDirection;
  private int fetchSize;
  private LConnection connection;
  /**
   * Scratch Variant shared by every parameter getter and setter; it is created lazily and holds
   * the last value loaded or stored, which is what wasNull reports on.
   */
  private Variant parameterVariant;
  /**
   * Last result set handed out by getResultSet; tracked so a later prepare, executeQuery or close
   * can close it.
   */
  private CursorResultSet currentResultSet;
  LStatement owner;

  final Expr getAst() {
    return this.ast;
  }

  /**
   * Reads output or parameter value index (one-based, as in JDBC) into parameterVariant. The
   * closed check comes first, so a closed statement fails before the engine is touched. The value
   * is copied from the engine, then converted only when its type differs from columnType or its
   * scale does not match. A scale of -1 is what the getters pass when they request no particular
   * scale.
   */
  private final void loadParameter(int index, int columnType, int scale) throws SQLException {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }
    ensureVariant();
    this.connection.checkOpen();
    // JDBC indexes start at 1 and the engine's start at 0, so getInt(1) reads engine slot 0.
    index--;
    Variant variant = QueryEngine.getParameterValue(this, index);
    this.parameterVariant.setVariant(variant);
    if ((this.parameterVariant.getType() != columnType) || (!BResult.hasMatchingScale(this.parameterVariant, scale))) {
      BResult.convertValue(this.parameterVariant, columnType, scale);
    }
  }

  /**
   * Pushes the current parameterVariant into the engine at the given one-based index. Callers must
   * fill the Variant first; runtime failures from the engine are turned into SQLExceptions by
   * SqlState.runtimeError.
   */
  private void storeParameter(int index) throws SQLException {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }
    this.connection.checkOpen();
    index--;
    try {
      QueryEngine.setParameter(this, index, this.parameterVariant);
    }
    catch (RuntimeException e) {
      SqlState.runtimeError(e);
    }
  }

  private void ensureVariant() {
    if (this.parameterVariant == null) {
      this.parameterVariant = new Variant();
    }
  }

  /**
   * Called from the finally block of each execute method; success tells the connection whether
   * execution completed without throwing. The decrementInUse flag is not read here.
   */
  final void finishExecution(boolean decrementInUse, boolean success) throws SQLException {
    this.connection.endExecute(success);
  }

  /**
   * Closes any open result set before replacing the SQL text, so a result set from the previous
   * statement does not outlive the new preparation.
   */
  final void prepare(String sql) throws SQLException {
    closeResultSet();
    this.sql = sql;
    this.connection.prepare(this);
  }

  public URL getURL(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature();

    return null;
  }

  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
    SqlState.throwUnsupportedFeature();

    return null;
  }

  public Time getTime(String parameterName, Calendar cal) throws SQLException {
    SqlState.throwUnsupportedFeature();

    return null;
  }

  public Date getDate(String parameterName, Calendar cal) throws SQLException {
    SqlState.throwUnsupportedFeature();

    return null;
  }

  public Array getArray(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }
  public Clob getClob(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Blob getBlob(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Ref getRef(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Object getObject(String parameterName, Map map) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public BigDecimal getBigDecimal(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Object getObject(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Timestamp getTimestamp(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Time getTime(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Date getDate(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public byte[] getBytes(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public double getDouble(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return 0.0D; }
  public float getFloat(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return 0.0F; }
  public long getLong(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return 0L; }
  public int getInt(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return 0; }
  public short getShort(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return 0; }
  public byte getByte(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return 0; }
  public boolean getBoolean(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return false; }
  public String getString(String parameterName) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }

  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    SqlState.throwUnsupportedFeature(); 
  }
  public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { SqlState.throwUnsupportedFeature(); }

  public void setObject(String parameterName, Object x) throws SQLException {
    SqlState.throwUnsupportedFeature(); 
  }
  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setTimestamp(String parameterName, Timestamp x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setTime(String parameterName, Time x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setDate(String parameterName, Date x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setBytes(String parameterName, byte[] x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setString(String parameterName, String x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setDouble(String parameterName, double x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setFloat(String parameterName, float x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setLong(String parameterName, long x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setInt(String parameterName, int x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setShort(String parameterName, short x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setByte(String parameterName, byte x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setBoolean(String parameterName, boolean x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setNull(String parameterName, int sqlType) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setURL(String parameterName, URL val) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public URL getURL(int parameterIndex) throws SQLException {
    SqlState.throwUnsupportedFeature();

    return null;
  }

  public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void registerOutParameter(int parameterIndex, int sqlType, String typeName)
    throws SQLException
  {
    // The type name is dropped; this delegates to the two-argument index version.
    registerOutParameter(parameterIndex, sqlType);
  }

  /**
   * These Calendar overloads return the same value as the calendar-less getters they delegate to.
   */
  public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
    return getTimestamp(i);
  }

  public Time getTime(int i, Calendar cal) throws SQLException {
    return getTime(i);
  }

  public Date getDate(int i, Calendar cal) throws SQLException {
    return getDate(i);
  }
  public Array getArray(int i) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Clob getClob(int i) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Blob getBlob(int i) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Ref getRef(int i) throws SQLException { SqlState.throwUnsupportedFeature(); return null; }
  public Object getObject(int i, Map map) throws SQLException {
    return getObject(i);
  }

  /**
   * Each typed getter loads with the type code its result needs and scale -1, then reads the
   * converted value. For object results, a SQL NULL becomes a Java null.
   */
  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 10, -1);

    return this.parameterVariant.isNull() ? null : this.parameterVariant.getBigDecimal();
  }

  public Object getObject(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 17, -1);

    return this.parameterVariant.isNull() ? null : this.parameterVariant.getObject();
  }

  /**
   * Timestamp(long) alone keeps only millisecond precision. Copying the Variant's nanos afterwards
   * restores the full fractional second, so a value ending in .123456789 keeps every digit.
   */
  public Timestamp getTimestamp(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 15, -1);
    if (this.parameterVariant.isNull()) {
      return null;
    }
    Timestamp ts = new Timestamp(this.parameterVariant.getAsLong());
    ts.setNanos(this.parameterVariant.getTimestamp().getNanos());
    return ts;
  }

  public Time getTime(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 14, -1);
    if (this.parameterVariant.isNull()) {
      return null;
    }
    // The Variant's time is rebuilt as a java.sql.Time from its millisecond value.
    java.util.Date date = this.parameterVariant.getTime();
    return new Time(date.getTime());
  }

  public Date getDate(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 13, -1);

    if (this.parameterVariant.isNull()) {
      return null;
    }
    java.util.Date date = this.parameterVariant.getDate();

    return new java.sql.Date(date.getTime());
  }

  public byte[] getBytes(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 18, -1);

    return this.parameterVariant.isNull() ? null : this.parameterVariant.getByteArray();
  }

  /**
   * Same as the one-argument form, but passes the caller's scale so loadParameter converts
   * whenever the stored scale differs.
   */
  public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
    loadParameter(parameterIndex, 10, scale);

    return this.parameterVariant.isNull() ? null : this.parameterVariant.getBigDecimal();
  }

  /**
   * Primitive getters have no null check; after a SQL NULL, callers must consult wasNull to tell
   * it from a real value.
   */
  public double getDouble(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 7, -1);

    return this.parameterVariant.getDouble();
  }

  public float getFloat(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 6, -1);

    return this.parameterVariant.getFloat();
  }

  public long getLong(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 5, -1);

    return this.parameterVariant.getLong();
  }

  public int getInt(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 4, -1);

    return this.parameterVariant.getInt();
  }

  public short getShort(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 3, -1);

    return this.parameterVariant.getShort();
  }

  public byte getByte(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 2, -1);

    return this.parameterVariant.getByte();
  }

  public boolean getBoolean(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 11, -1);

    return this.parameterVariant.getBoolean();
  }

  public String getString(int parameterIndex) throws SQLException {
    loadParameter(parameterIndex, 16, -1);

    return this.parameterVariant.isNull() ? null : this.parameterVariant.getString();
  }

  /**
   * Reports whether the last value loaded or stored was null. It is false before any parameter has
   * been touched, because the Variant does not exist yet.
   */
  public boolean wasNull() throws SQLException {
    return this.parameterVariant == null ? false : this.parameterVariant.isNull();
  }

  /**
   * A negative scale is rejected with an IllegalArgumentException before the closed check runs.
   * The SQL type is mapped to a Variant type by BConnection.toVariantType, and any engine
   * exception is rethrown as a SQLException.
   */
  public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
    if (scale < 0) {
      throw new IllegalArgumentException(Res.getMessage(32));
    }

    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }

    this.connection.checkOpen();
    try
    {
      parameterIndex--;
      QueryEngine.registerOutputParameter(this, parameterIndex, BConnection.toVariantType(sqlType), scale);
    }
    catch (Exception e) {
      SqlState.runtimeError(e);
    }
  }

  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }

    this.connection.checkOpen();
    try
    {
      parameterIndex--;
      // The two-argument form registers with scale -1, the same "no scale" marker the getters use.
      QueryEngine.registerOutputParameter(this, parameterIndex, BConnection.toVariantType(sqlType), -1);
    }
    catch (Exception e) {
      SqlState.runtimeError(e);
    }
  }

  /**
   * Built from the State's parameter info, so its contents depend on the prepared SQL.
   */
  public ParameterMetaData getParameterMetaData() throws SQLException {
    return BParameterMetaData.create(getParameterInfo());
  }

  public void setURL(int parameterIndex, URL val) throws SQLException {
    // Stores the URL's string form as a string parameter; a null URL throws NullPointerException
    // at toString.
    setString(parameterIndex, val.toString());
  }

  public int getResultSetHoldability() throws SQLException {
    // The value 1 is ResultSet.HOLD_CURSORS_OVER_COMMIT.
    return 1;
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    return execute(sql);
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    return executeUpdate(sql);
  }

  /**
   * The generated-keys cursor comes from the connection's data store connection. It is wrapped as
   * forward-only (1003), read-only (1007) and fetch-forward (1000), with this statement's fetch
   * size.
   */
  public ResultSet getGeneratedKeys() throws SQLException {
    Cursor c = getGeneratedKeysCursor(this.connection.dataStoreConnection);
    return new CursorResultSet(this, c, 1003, 1007, 1000, this.fetchSize);
  }

  public boolean getMoreResults(int current) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    setNull(parameterIndex, sqlType);
  }

  /**
   * The Calendar is not used; the Timestamp's milliseconds and nanos are stored as they are.
   */
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    ensureVariant();
    long value = x.getTime();
    this.parameterVariant.setTimestamp(value, x.getNanos());
    storeParameter(parameterIndex);
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    ensureVariant();
    long value = x.getTime();
    this.parameterVariant.setTime(value);
    storeParameter(parameterIndex);
  }

  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    ensureVariant();
    long value = x.getTime();
    this.parameterVariant.setDate(value);
    storeParameter(parameterIndex);
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }
  public void setArray(int i, Array x) throws SQLException {
    SqlState.throwUnsupportedFeature(); }
  public void setClob(int i, Clob x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setBlob(int i, Blob x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setRef(int i, Ref x) throws SQLException { SqlState.throwUnsupportedFeature(); }
  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { SqlState.throwUnsupportedFeature(); }

  /**
   * checkOpen's result is passed straight to the batch logic in the base class, so a closed
   * connection fails before anything is queued.
   */
  public void addBatch() throws SQLException
  {
    addBatch(this.connection.checkOpen());
  }

  /**
   * The return value follows the JDBC contract: true when execution left a result cursor, false
   * when it produced an update count.
   */
  public synchronized boolean execute()
    throws SQLException
  {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }

    boolean success = false;
    try {
      this.connection.execute(this, false);
      success = true;
      return this.resultCursor != null;
    } finally {
      finishExecution(false, success);
    }
  }

  public void setObject(int parameterIndex, Object x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setObject(x);
    storeParameter(parameterIndex);
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    setObject(parameterIndex, x, targetSqlType, 0);
  }

  /**
   * The object is first stored as-is, then normalised by setFromObject into a typed Variant, then
   * converted to the Variant type mapped from targetSqlType at the given scale. The three-argument
   * overload reaches this with scale 0.
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
    ensureVariant();
    this.parameterVariant.setObject(x);
    ConvertVariant.setFromObject(this.parameterVariant);
    int columnType = BConnection.toVariantType(targetSqlType);
    ConvertVariant.convertVariant(this.parameterVariant, columnType, scale, 0);
    storeParameter(parameterIndex);
  }

  public void clearParameters() throws SQLException {
    this.connection.checkOpen();
    // The engine is called only when the statement has parameter info; a statement with no
    // parameters leaves this as a no-op after the open check.
    if (getParameterInfo() != null)
      QueryEngine.setParameter(this, 0, null);
  }

  /**
   * The stream is stored without reading it, and the length argument is not used. The same holds
   * for the Unicode and ASCII variants below.
   */
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    ensureVariant();
    this.parameterVariant.setInputStream(x);
    storeParameter(parameterIndex);
  }

  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    ensureVariant();
    this.parameterVariant.setInputStream(x);
    storeParameter(parameterIndex);
  }

  public void setAsciiStream(int parameterIndex, InputStream input, int length) throws SQLException {
    ensureVariant();
    this.parameterVariant.setInputStream(input);
    storeParameter(parameterIndex);
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setTimestamp(x);
    storeParameter(parameterIndex);
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setTime(x);
    storeParameter(parameterIndex);
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setDate(x);
    storeParameter(parameterIndex);
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    ensureVariant();
    // The full array length is used, so a null array throws NullPointerException here.
    this.parameterVariant.setByteArray(x, x.length);
    storeParameter(parameterIndex);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setString(x);
    storeParameter(parameterIndex);
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setBigDecimal(x);
    storeParameter(parameterIndex);
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setDouble(x);
    storeParameter(parameterIndex);
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setFloat(x);
    storeParameter(parameterIndex);
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setLong(x);
    storeParameter(parameterIndex);
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setInt(x);
    storeParameter(parameterIndex);
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setShort(x);
    storeParameter(parameterIndex);
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setByte(x);
    storeParameter(parameterIndex);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    ensureVariant();
    this.parameterVariant.setBoolean(x);
    storeParameter(parameterIndex);
  }

  /**
   * The SQL type is ignored; an assigned null is stored whatever type was named.
   */
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    ensureVariant();
    this.parameterVariant.setAssignedNull();
    storeParameter(parameterIndex);
  }

  /**
   * A negative update count after execution means the statement produced a result set, which
   * executeUpdate rejects. success then stays false, so finishExecution reports failure.
   */
  public synchronized int executeUpdate() throws SQLException
  {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }

    boolean success = false;
    try {
      this.connection.execute(this, true);
      if (this.updateCount < 0) {
        SqlState.throwHasResultSet();
      }
      success = true;
      return this.updateCount;
    } finally {
      finishExecution(false, success);
    }
  }

  /**
   * Closes the previous result set before executing, because it would otherwise stay open when
   * getResultSet replaces it. If no result cursor was produced, an error is thrown rather than
   * returning null.
   */
  public synchronized ResultSet executeQuery() throws SQLException
  {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }

    closeResultSet();
    boolean success = false;
    try {
      this.connection.execute(this, false);
      success = true;
      ResultSet result = getResultSet();
      if (result == null) {
        SqlState.throwNoResultSet();
      }
      return result;
    } finally {
      finishExecution(false, success);
    }
  }

  public Connection getConnection() {
    return this.connection;
  }

  /**
   * Batch execution is done by the base class with the value returned by checkOpen, as for
   * addBatch.
   */
  public int[] executeBatch() throws SQLException {
    return executeBatch(this.connection.checkOpen());
  }

  /**
   * init must run with the connection's data store model before fields are set. Fetch direction
   * starts as FETCH_FORWARD (1000) and fetch size as 0. Rows are made updatable only when
   * CONCUR_UPDATABLE (1008) is requested.
   */
  LStatement(LConnection connection, int resultSetType, int resultSetConcurrency) {
    init(connection.dataStoreModel);

    this.connection = connection;
    this.fetchDirection = 1000;
    this.resultSetType = resultSetType;
    this.resultSetConcurrency = resultSetConcurrency;
    this.mkUpdateable = (resultSetConcurrency == 1008);
  }

  public int getResultSetType() {
    return this.resultSetType;
  }

  public int getResultSetConcurrency() {
    return this.resultSetConcurrency;
  }

  public int getFetchSize() {
    return this.fetchSize;
  }

  /**
   * Rejects a negative size, and a size above the max-rows limit when one is set. For example,
   * with a limit of 100 a fetch size of 200 fails, while a limit of 0 means no limit and allows
   * any non-negative size.
   */
  public void setFetchSize(int i) throws SQLException {
    if ((i < 0) || ((i > this.rowLimit) && (this.rowLimit > 0)))
      SqlState.throwBadFetchSize();
    this.fetchSize = i;
  }

  public int getFetchDirection() {
    return this.fetchDirection;
  }

  public void setFetchDirection(int fetchDirection) throws SQLException {
    // Only FETCH_FORWARD (1000), FETCH_REVERSE (1001) and FETCH_UNKNOWN (1002) are accepted.
    switch (fetchDirection) {
    case 1000:
    case 1001:
    case 1002:
      this.fetchDirection = fetchDirection;
      break;
    default:
      SqlState.throwBadDirection(); }
  }

  /**
   * Each execution yields at most one result. This closes the cursor and sets the update count to
   * -1, and the JDBC pair of false plus -1 then signals that no results remain; getResultSet
   * afterwards returns null.
   */
  public boolean getMoreResults() throws SQLException
  {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }
    this.updateCount = -1;
    if (this.resultCursor != null) {
      this.resultCursor.close();
    }
    this.resultCursor = null;

    return false;
  }

  public int getUpdateCount() throws SQLException {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }

    return this.updateCount;
  }

  /**
   * A new CursorResultSet is built on the same result cursor on every call and becomes the tracked
   * current one. Concurrency is taken from isUpdateable, not from the requested concurrency.
   */
  public ResultSet getResultSet()
    throws SQLException
  {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }

    if (this.resultCursor == null) {
      return null;
    }

    int cType = isUpdateable() ? 1008 : 1007;
    this.currentResultSet = new CursorResultSet(this, this.resultCursor, this.resultSetType, cType, this.fetchDirection, this.fetchSize);

    return this.currentResultSet;
  }

  /**
   * Clearing the field after closing keeps a later close or prepare from closing the same result
   * set twice.
   */
  private void closeResultSet() throws SQLException {
    if (this.currentResultSet != null) {
      this.currentResultSet.close();
      this.currentResultSet = null;
    }
  }

  /**
   * Like the other SQL-string entry points, this prepares the SQL first, so the previous result
   * set is closed via prepare. finishExecution is then passed true rather than false.
   */
  public synchronized boolean execute(String sql) throws SQLException {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }

    boolean success = false;
    try {
      prepare(sql);
      this.connection.execute(this, false);
      success = true;
      return this.resultCursor != null;
    } finally {
      finishExecution(true, success);
    }
  }

  public void setCursorName(String name) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void clearWarnings() throws SQLException {
  }

  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void cancel() throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public int getQueryTimeout() throws SQLException {
    return 0;
  }

  public void setEscapeProcessing(boolean enable) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * Zero is accepted and is what setFetchSize treats as "no limit".
   */
  public void setMaxRows(int rowLimit) throws SQLException {
    if (rowLimit < 0) {
      SqlState.throwBadMaxRows();
    }

    this.rowLimit = rowLimit;
  }

  public int getMaxRows() throws SQLException {
    return this.rowLimit;
  }

  public void setMaxFieldSize(int fieldLimit) throws SQLException {
    if (fieldLimit < 0) {
      SqlState.throwBadMaxFieldSize();
    }

    this.fieldLimit = fieldLimit;
  }

  public int getMaxFieldSize() throws SQLException {
    return this.fieldLimit;
  }

  /**
   * Locks the statement and then the connection, so closing does not overlap other work
   * synchronized on that connection. The state is released only while the connection is open and
   * still has a data store connection.
   */
  public synchronized void close() throws SQLException {
    if (this.connection != null)
      synchronized (this.connection) {
        if (this.currentResultSet != null) {
          this.currentResultSet.close();
          this.currentResultSet = null;
        }
        if (!this.connection.isClosed()) {
          try {
            if (this.connection.dataStoreConnection != null) {
              closeState();
              this.owner = null;
              this.connection = null;
              this.currentResultSet = null;
              this.parameterVariant = null;
            }
          }
          catch (DataSetException de) {
          }
          finally {
            this.connection = null;
          }
        }
      }
  }

  /**
   * Same flow as the parameterless executeUpdate, but it prepares the given SQL first and passes
   * true to finishExecution.
   */
  public synchronized int executeUpdate(String sql) throws SQLException
  {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }

    boolean success = false;
    try {
      prepare(sql);
      this.connection.execute(this, true);
      if (this.updateCount < 0) {
        SqlState.throwHasResultSet();
      }
      success = true;
      return this.updateCount;
    } finally {
      finishExecution(true, success);
    }
  }

  /**
   * Prepares the SQL first, which also closes any earlier result set. It throws if execution
   * produced no result cursor.
   */
  public synchronized ResultSet executeQuery(String sql) throws SQLException
  {
    if (this.connection == null) {
      SqlState.statementHasBeenClosed();
    }

    boolean success = false;
    try {
      prepare(sql);
      this.connection.execute(this, false);
      success = true;
      ResultSet result = getResultSet();
      if (result == null) {
        SqlState.throwNoResultSet();
      }
      return result;
    } finally {
      finishExecution(true, success);
    }
  }

  /**
   * Releases engine state when the statement is garbage-collected without being closed; errors
   * from close are discarded.
   */
  public void finalize() {
    try {
      close();
    }
    catch (SQLException ex) {
    }
  }

  /**
   * Closed means the connection reference is gone; close and its failure path are the only places
   * in this class that clear it.
   */
  public boolean isClosed() {
    return this.connection == null;
  }
}
