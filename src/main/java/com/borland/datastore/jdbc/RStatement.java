/*
 * Runs SQL for a JDBC Statement, PreparedStatement or CallableStatement by writing numbered
 * request messages to a Stream shared with its RConnection, then reading the replies from its own
 * StreamBuf. A statement id is obtained either from prepareStatement or, with keepOpen, from the
 * constructor, and nearly every later request carries that id. Positional setters write typed
 * parameter messages, the execute methods read back an update count and a column count, and a
 * column count of zero or more becomes an RResult. Out parameters are fetched one at a time into a
 * single shared Variant. Every exchange holds the stream's monitor, so requests from statements on
 * the same connection do not interleave. Named-parameter access and several JDBC types raise
 * SqlState's unsupported-feature error.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.query.ConvertVariant;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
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
 * Methods that talk to the server share one pattern: write a request code, the statement id and
 * any arguments, then either send without waiting, or send the buffer and block for a reply whose
 * fields are read in a fixed order.
 */
public class RStatement
  implements JdsStatement, CallableStatement
{
  /**
   * Set from the prepareStatement reply; sendExecute turns it into the result set concurrency,
   * 1008 (CONCUR_UPDATABLE) or 1007 (CONCUR_READ_ONLY).
   */
  private boolean updatable;
  /**
   * Inputs of 32768 bytes or more from setBinaryStream, in call order; the array index is the
   * number written into the parameter message and the one the server quotes back when it asks for
   * the data. Cleared by execute, executeBatch and clearParameters.
   */
  private InputStream[] streams;
  /**
   * When true the constructor obtains a statement id at once, and every execute request passes
   * this flag on.
   */
  boolean keepOpen;
  String[] parameterNames;
  /**
   * -1 until the server assigns an id, -2 after close; close sends its release request only while
   * the id is zero or more.
   */
  private int statementId = -1;
  private RConnection connection;
  /**
   * Taken from the connection and used as the lock for every exchange; null means this statement
   * is closed, which both checkOpen and isClosed test.
   */
  private Stream stream;
  /**
   * Per-statement reply buffer; reply fields are read from it after requestResponse returns, in
   * exactly the order the server wrote them.
   */
  private StreamBuf buffer;
  /**
   * Result of the last execute, or null when that reply reported a negative column count.
   */
  private RResult resultSet;
  private int resultSetType;
  private int resultSetConcurrency;
  /**
   * -1 until an execute reports a count, and set back to -1 by getMoreResults; the executeUpdate
   * methods treat any negative value as an error.
   */
  private int updateCount;
  /**
   * One Variant reused by the four-argument setObject for conversion and by every out-parameter
   * getter, so wasNull reports on whichever of them last filled it.
   */
  private Variant currentValue;
  private int maxRows;
  private int maxFieldSize;
  private int fetchSize;
  private int fetchDirection;

  final int getStatementId()
  {
    return this.statementId;
  }

  /**
   * Registers sql with the server and keeps the id from the reply for all later setters, executes
   * and fetches. The reply holds two fields, read in order: the id, then whether the statement is
   * updatable.
   */
  final void prepareStatement(String sql)
    throws SQLException
  {
    checkOpen();
    synchronized (this.stream)
    {
      if (BConnection.isLogging(4)) {
        BConnection.println("Prepare:  " + sql);
      }
      this.stream.writeReq((byte)3);
      this.stream.writeString(this.buffer, sql, true);
      // Asks for an updatable statement only when this statement was created with concurrency
      // 1008, JDBC's CONCUR_UPDATABLE.
      this.stream.writeBoolean(this.resultSetConcurrency == 1008);

      // The request goes out with sendBuffered, and requestResponse then blocks until the reply is
      // in buffer.
      sendBuffered();
      requestResponse();
    }
    this.statementId = this.buffer.readInt();
    this.updatable = this.buffer.readBoolean();
  }

  /**
   * Asks the server to describe this statement's parameters and wraps the decoded reply;
   * statementId is sent as it stands, so the statement should already be prepared.
   */
  public ParameterMetaData getParameterMetaData()
    throws SQLException
  {
    synchronized (this.stream) {
      this.stream.writeReq((byte)45);
      
      this.stream.writeInt(this.statementId);
      
      sendBuffered();
      requestResponse();
    }
    return BParameterMetaData.create(this.buffer.readParameterData());
  }

  /**
   * Sent as a string parameter, so the server receives the URL's text form; a null url throws
   * NullPointerException at toString.
   */
  public void setURL(int parameterIndex, URL url)
    throws SQLException
  {
    setString(parameterIndex, url.toString());
  }

  /**
   * The calendar is passed to the stream's timestamp writer, whereas the two-argument setTimestamp
   * passes null; getTimestamp asks for the same type code 15.
   */
  public void setTimestamp(int parameterIndex, Timestamp timestamp, Calendar calendar)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 15);
      this.stream.writeTimestamp(timestamp, calendar);
    }
  }

  public void setTime(int parameterIndex, Time time, Calendar calendar)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 14);
      this.stream.writeTime(time, calendar);
    }
  }

  public void setDate(int parameterIndex, Date date, Calendar calendar)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 13);
      this.stream.writeDate(date, calendar);
    }
  }

  public URL getURL(int parameterIndex)
    throws SQLException
  {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  /**
   * The calendar is not used; the value is built exactly as in getTimestamp(int).
   */
  public Timestamp getTimestamp(int parameterIndex, Calendar calendar) throws SQLException {
    return getTimestamp(parameterIndex);
  }

  public Time getTime(int parameterIndex, Calendar calendar) throws SQLException {
    return getTime(parameterIndex);
  }

  public Date getDate(int parameterIndex, Calendar calendar) throws SQLException {
    return getDate(parameterIndex);
  }

  public Array getArray(int parameterIndex) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public void setArray(int parameterIndex, Array array) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public Clob getClob(int parameterIndex) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public void setClob(int parameterIndex, Clob clob) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public Blob getBlob(int parameterIndex) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public void setBlob(int parameterIndex, Blob blob) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public Ref getRef(int parameterIndex) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public void setRef(int parameterIndex, Ref ref) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length)
    throws SQLException
  {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * Adds the current parameter set to the server's batch for this id; only the request code and id
   * are written, and nothing is sent here.
   */
  public void addBatch()
    throws SQLException
  {
    sendSimpleRequest((byte)34, null);
  }

  /**
   * Returns true when the execute reply gave a column count of zero or more, which is when
   * sendExecute builds a result set.
   */
  public boolean execute()
    throws SQLException
  {
    sendExecute();
    return this.resultSet != null;
  }

  /**
   * No conversion on this side: the parameter declares type code 17 and the stream's object writer
   * encodes the value as is.
   */
  public void setObject(int parameterIndex, Object value)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 17);
      this.stream.writeObject(this.buffer, value);
    }
  }

  public void setObject(int parameterIndex, Object value, int sqlType) throws SQLException
  {
    setObject(parameterIndex, value, sqlType, 0);
  }

  /**
   * Converts before sending: the value goes into the shared Variant, is typed from its Java class,
   * then is converted to the Variant type mapped from sqlType at the given scale. The parameter
   * message then declares that mapped type code, so it matches the value written after it.
   */
  public void setObject(int parameterIndex, Object value, int sqlType, int scale)
    throws SQLException
  {
    synchronized (this.stream) {
      if (this.currentValue == null) {
        this.currentValue = new Variant();
      }
      this.currentValue.setObject(value);
      ConvertVariant.setFromObject(this.currentValue);
      // From here on sqlType holds a Variant type code, not a java.sql.Types value.
      sqlType = BConnection.toVariantType(sqlType);
      ConvertVariant.convertVariant(this.currentValue, sqlType, scale, 0);
      sendParameterType(parameterIndex, sqlType);
      this.stream.writeVariant(this.buffer, this.currentValue);
    }
  }

  /**
   * Asks the server to drop the bound values and also drops the locally held large streams, so the
   * next deferred stream is numbered from index 0 again.
   */
  public void clearParameters()
    throws SQLException
  {
    checkOpen();
    synchronized (this.stream)
    {
      this.stream.writeReq((byte)6);
      this.stream.writeInt(this.statementId);
      sendRequest();
      this.streams = null;
    }
  }

  /**
   * Inputs shorter than 32768 bytes are written inline as type 12. Longer ones are stored locally
   * and only their index is sent; the bytes follow when an execute reply asks for that index.
   * Example: a first call with length 40000 stores the input at index 0 and writes 0, and a second
   * such call stores at index 1 and writes 1. The length only chooses between these paths.
   */
  public void setBinaryStream(int parameterIndex, InputStream input, int length) throws SQLException
  {
    synchronized (this.stream) {
      if (length < 32768) {
        sendParameterType(parameterIndex, 12);
        this.stream.writeInputStream(this.buffer, input);
      } else {
        // large streams are kept and sent on the server's request during execute
        InputStream[] grown;
        if (this.streams == null) {
          this.streams = new InputStream[1];
          this.streams[0] = input;
        } else {
          // Grows the array by one and copies the existing entries, so indexes already sent stay
          // valid.
          grown = new InputStream[this.streams.length + 1];
          System.arraycopy(this.streams, 0, grown, 0, this.streams.length);
          grown[this.streams.length] = input;
          this.streams = grown;
        }

        // Laid out like sendParameterType's header, but with request 28 and the stream index after
        // the type byte.
        this.stream.writeReq((byte)28);
        this.stream.writeInt(this.statementId);
        this.stream.writeInt(parameterIndex);
        this.stream.write(12);
        this.stream.writeInt(this.streams.length - 1);
      }
    }
  }

  public void setUnicodeStream(int parameterIndex, InputStream input, int length)
    throws SQLException
  {
    SqlState.throwUnsupportedFeature();
  }

  public void setAsciiStream(int parameterIndex, InputStream input, int length)
    throws SQLException
  {
    SqlState.throwUnsupportedFeature();
  }

  public void setTimestamp(int parameterIndex, Timestamp timestamp)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 15);
      this.stream.writeTimestamp(timestamp, null);
    }
  }

  public void setTime(int parameterIndex, Time time)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 14);
      this.stream.writeTime(time, null);
    }
  }

  public void setDate(int parameterIndex, Date date)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 13);
      this.stream.writeDate(date, null);
    }
  }

  /**
   * Goes through setBinaryStream, so arrays of 32768 bytes or more become deferred streams; a null
   * array fails with NullPointerException before anything is written.
   */
  public void setBytes(int parameterIndex, byte[] bytes)
    throws SQLException
  {
    setBinaryStream(parameterIndex, new ByteArrayInputStream(bytes), bytes.length);
  }

  public void setString(int parameterIndex, String value)
    throws SQLException
  {
    // Checked before taking the lock, since synchronized on the null stream left by close would
    // throw NullPointerException instead of the closed-statement error.
    checkOpen();
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 16);
      this.stream.writeString(this.buffer, value, true);
    }
  }

  public void setBigDecimal(int parameterIndex, BigDecimal value)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 10);
      this.stream.writeBigDecimal(value);
    }
  }

  public void setDouble(int parameterIndex, double value)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 7);
      this.stream.writeDouble(value);
    }
  }

  public void setFloat(int parameterIndex, float value)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 6);
      this.stream.writeFloat(value);
    }
  }

  public void setLong(int parameterIndex, long value)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 5);
      this.stream.writeLong(value);
    }
  }

  public void setInt(int parameterIndex, int value)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 4);
      this.stream.writeInt(value);
    }
  }

  public void setShort(int parameterIndex, short value)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 3);
      this.stream.writeShort(value);
    }
  }

  public void setByte(int parameterIndex, byte value)
    throws SQLException
  {
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 2);
      this.stream.writeByte(value);
    }
  }

  public void setBoolean(int parameterIndex, boolean value)
    throws SQLException
  {
    checkOpen();
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 11);
      this.stream.writeBoolean(value);
    }
  }

  /**
   * Declares type code 1 and writes a null string as the value; sqlType takes no part in the
   * message.
   */
  public void setNull(int parameterIndex, int sqlType)
    throws SQLException
  {
    checkOpen();
    synchronized (this.stream) {
      sendParameterType(parameterIndex, 1);
      this.stream.writeString(this.buffer, (String)null);
    }
  }

  public void setCursorName(String name)
    throws SQLException
  {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * Runs the prepared statement, closes any result set it produced, and returns the count.
   * Example: a reply with count 3 returns 3, while a reply leaving -1 raises the has-result-set
   * error.
   */
  public int executeUpdate()
    throws SQLException
  {
    sendExecute();
    if (this.resultSet != null) {
      this.resultSet.close();
      this.resultSet = null;
    }
    if (this.updateCount < 0) {
      SqlState.throwHasResultSet();
    }
    return this.updateCount;
  }

  /**
   * Fails with the no-result-set error when the execute reply gave a negative column count.
   */
  public ResultSet executeQuery()
    throws SQLException
  {
    sendExecute();
    if (this.resultSet == null) {
      SqlState.throwNoResultSet();
    }
    return this.resultSet;
  }

  /**
   * Used right after sendBuffered by every exchange that reads a reply; the reply fields are then
   * read from buffer.
   */
  private final void requestResponse()
    throws SQLException
  {
    this.stream.request(this.buffer);
  }

  /**
   * Sends what has been written without waiting; callers that need an answer follow it with
   * requestResponse.
   */
  private final void sendRequest()
  {
    this.stream.send();
  }

  private final void sendBuffered()
  {
    this.stream.send(this.buffer);
  }

  private final void writeString(String value)
    throws SQLException
  {
    this.stream.writeString(this.buffer, value, true);
  }

  public Connection getConnection()
  {
    return this.connection;
  }

  /**
   * Runs the server-side batch: request 36, then any deferred streams the reply asks for, then the
   * counts. The final reply holds the number of counts, each count and a success flag; on failure
   * two strings and an int follow and are thrown as a BatchUpdateException carrying the counts
   * already read. Example: reply 2, 1, 1, true returns {1, 1}.
   */
  public int[] executeBatch() throws SQLException {
    checkOpen();
    int[] counts = null;
    synchronized (this.stream)
    {
      this.stream.writeReq((byte)36);
      this.stream.writeInt(this.statementId);
      sendBuffered();
      requestResponse();
      // the batch's deferred streams are asked for as sendExecute serves them
      while (this.buffer.request == 78) {
        this.stream.writeStream(this.streams[this.buffer.readInt()]);
        sendRequest();
        this.stream.append(this.buffer);
        requestResponse();
      }
      // The stored streams are dropped once the batch reply is complete, whatever its outcome.
      this.streams = null;

      counts = new int[this.buffer.readInt()];
      for (int i = 0; i < counts.length; i++)
        counts[i] = this.buffer.readInt();
      if (!this.buffer.readBoolean()) {
        throw new BatchUpdateException(this.buffer.readString(), this.buffer.readString(), this.buffer.readInt(), counts);
      }
    }

    return counts;
  }

  /**
   * Empties the server-side batch for this id; written without a send.
   */
  public void clearBatch()
    throws SQLException
  {
    sendSimpleRequest((byte)35, null);
  }

  /**
   * Adds plain SQL text to the server-side batch for this id; written without a send.
   */
  public void addBatch(String sql)
    throws SQLException
  {
    sendSimpleRequest((byte)33, sql);
  }

  /**
   * Writes the request code, the id and, when sql is not null, the SQL text; nothing is sent here.
   */
  private final void sendSimpleRequest(byte request, String sql)
    throws SQLException
  {
    checkOpen();
    synchronized (this.stream) {
      this.stream.writeReq(request);
      this.stream.writeInt(this.statementId);
      if (sql != null)
        writeString(sql);
    }
  }

  /**
   * The caller must hold the stream lock. Writes request 31, the id, the index, the sqlType mapped
   * to a Variant type byte, and the scale, where -1 stands for no scale given.
   */
  private final void sendRegisterOutParameter(int parameterIndex, int sqlType, int scale)
    throws SQLException
  {
    checkOpen();
    this.stream.writeReq((byte)31);
    this.stream.writeInt(this.statementId);
    this.stream.writeInt(parameterIndex);
    this.stream.write(BConnection.toVariantType(sqlType));
    this.stream.writeInt(scale);
  }

  /**
   * Header written by every positional setter. The caller writes the value immediately afterwards
   * inside the same lock, so no other thread's message can land between the header and its value.
   */
  private final void sendParameterType(int parameterIndex, int variantType)
    throws SQLException
  {
    checkOpen();
    this.stream.writeReq((byte)5);
    this.stream.writeInt(this.statementId);
    this.stream.writeInt(parameterIndex);
    this.stream.write(variantType);
  }

  public int getResultSetType()
  {
    return this.resultSetType;
  }

  public int getResultSetConcurrency()
  {
    return this.resultSetConcurrency;
  }

  public int getFetchSize()
  {
    return this.fetchSize;
  }

  /**
   * Rejects negative sizes, and sizes above maxRows only when a maxRows limit is set. Example:
   * with maxRows 100, 200 fails and 50 passes; with maxRows 0, any size of zero or more passes.
   * The size is handed to each RResult built later.
   */
  public void setFetchSize(int rows)
    throws SQLException
  {
    if ((rows < 0) || ((rows > this.maxRows) && (this.maxRows > 0)))
    {
      SqlState.throwBadFetchSize();
    }
    this.fetchSize = rows;
  }

  public int getFetchDirection()
  {
    return this.fetchDirection;
  }

  /**
   * Accepts only JDBC's FETCH_FORWARD, FETCH_REVERSE and FETCH_UNKNOWN (1000 to 1002); the value
   * is passed to each RResult this statement creates.
   */
  public void setFetchDirection(int direction)
    throws SQLException
  {
    switch (direction)
    {
    case 1000:
    case 1001:
    case 1002:
      this.fetchDirection = direction;
      break;
    default:
      SqlState.throwBadDirection();
    }
  }

  /**
   * Reports that there are no further results and clears both fields, so getResultSet then returns
   * null and getUpdateCount -1.
   */
  public boolean getMoreResults()
    throws SQLException
  {
    checkOpen();
    this.resultSet = null;
    this.updateCount = -1;
    return false;
  }

  public boolean getMoreResults(int current) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public int getUpdateCount() throws SQLException {
    checkOpen();
    return this.updateCount;
  }

  public ResultSet getResultSet() throws SQLException {
    checkOpen();
    return this.resultSet;
  }

  /**
   * Runs sql in a single request through sendPrepare rather than prepareStatement, so statementId
   * keeps its current value.
   */
  public boolean execute(String sql)
    throws SQLException
  {
    sendPrepare(sql);
    return this.resultSet != null;
  }

  public void clearWarnings()
    throws SQLException
  {
  }

  public SQLWarning getWarnings()
    throws SQLException
  {
    return null;
  }

  public void cancel()
    throws SQLException
  {
    SqlState.throwUnsupportedFeature();
  }

  public void setQueryTimeout(int seconds)
    throws SQLException
  {
    SqlState.throwUnsupportedFeature();
  }

  public int getQueryTimeout()
    throws SQLException
  {
    return 0;
  }

  public void setEscapeProcessing(boolean enable)
    throws SQLException
  {
    SqlState.throwUnsupportedFeature();
  }

  /**
   * Negative values are rejected before anything is written. The server is told with request 38,
   * no reply is awaited, and the stored value then bounds setFetchSize.
   */
  public void setMaxRows(int max)
    throws SQLException
  {
    if (max < 0) {
      SqlState.throwBadMaxRows();
    }
    synchronized (this.stream) {
      this.stream.writeReq((byte)38);
      this.stream.writeInt(this.statementId);
      this.stream.writeInt(max);
      this.stream.send();
      this.maxRows = max;
    }
  }

  public int getMaxRows() throws SQLException {
    return this.maxRows;
  }

  /**
   * Negative values are rejected before anything is written; the server is told with request 39
   * and no reply is awaited.
   */
  public void setMaxFieldSize(int max) throws SQLException {
    if (max < 0) {
      SqlState.throwBadMaxFieldSize();
    }
    synchronized (this.stream) {
      this.stream.writeReq((byte)39);
      this.stream.writeInt(this.statementId);
      this.stream.writeInt(max);
      this.stream.send();
      this.maxFieldSize = max;
    }
  }

  public int getMaxFieldSize() throws SQLException
  {
    return this.maxFieldSize;
  }

  /**
   * A second call finds stream null and returns. Otherwise the result set is reset, the server is
   * told to release the id only when one was assigned and the stream is still open, and the
   * finally block clears the fields even if that send throws. Afterwards isClosed is true and
   * checkOpen fails.
   */
  public void close()
    throws SQLException
  {
    // Copied to a local so that the lock is held on the same object the finally block later sets
    // to null.
    Stream currentStream = this.stream;
    if (currentStream == null) {
      return;
    }
    synchronized (currentStream)
    {
      if (currentStream == null) {
        return;
      }
      closeResultSet();
      try
      {
        if ((this.statementId >= 0) && (!this.stream.isClosed())) {
          this.stream.writeReq((byte)4);
          this.stream.writeInt(this.statementId);
          this.stream.send();
        }

      }
      finally
      {
        this.stream = null;
        this.statementId = -2;
        this.connection = null;
        this.currentValue = null;
        this.resultSet = null;
      }
    }
  }

  /**
   * Releases the server-side statement if an open statement is garbage collected; a failure there
   * has no caller to report to and is dropped.
   */
  public void finalize()
  {
    try {
      close();
    }
    catch (SQLException ignored)
    {
    }
  }

  /**
   * Same as executeUpdate() but runs sql in one request through sendPrepare.
   */
  public int executeUpdate(String sql)
    throws SQLException
  {
    sendPrepare(sql);
    if (this.resultSet != null) {
      this.resultSet.close();
      this.resultSet = null;
    }
    if (this.updateCount < 0) {
      SqlState.throwHasResultSet();
    }
    return this.updateCount;
  }

  /**
   * Same as executeQuery() but runs sql in one request through sendPrepare.
   */
  public ResultSet executeQuery(String sql)
    throws SQLException
  {
    sendPrepare(sql);
    if (this.resultSet == null) {
      SqlState.throwNoResultSet();
    }
    return this.resultSet;
  }

  /**
   * Asks for the keys of this statement and wraps the reply as a forward-only (1003), read-only
   * (1007), fetch-forward (1000) RResult that replaces the current result set. The first reply int
   * is read and discarded before RResult reads the rest of the reply.
   */
  public ResultSet getGeneratedKeys() throws SQLException
  {
    checkOpen();
    closeResultSet();
    synchronized (this.stream) {
      this.stream.writeReq((byte)30);
      this.stream.writeInt(this.statementId);
      sendBuffered();
      requestResponse();
    }
    this.buffer.readInt();
    this.resultSet = new RResult(this, this.stream, this.buffer, this.statementId, 1003, 1007, 1000, this.fetchSize, false);

    return this.resultSet;
  }

  /**
   * 1 is JDBC's HOLD_CURSORS_OVER_COMMIT.
   */
  public int getResultSetHoldability()
    throws SQLException
  {
    return 1;
  }

  public boolean execute(String sql, String[] columnNames)
    throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public boolean execute(String sql, int[] columnIndexes)
    throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public boolean execute(String sql, int autoGeneratedKeys)
    throws SQLException
  {
    return execute(sql);
  }

  public int executeUpdate(String sql, String[] columnNames)
    throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public int executeUpdate(String sql, int[] columnIndexes)
    throws SQLException
  {
    throw new UnsupportedOperationException();
  }

  public int executeUpdate(String sql, int autoGeneratedKeys)
    throws SQLException
  {
    return executeUpdate(sql);
  }

  public void registerOutParameter(int parameterIndex, int sqlType, String typeName)
    throws SQLException
  {
    registerOutParameter(parameterIndex, sqlType);
  }

  /**
   * Fetches with type code 15 and rebuilds the value: milliseconds from getAsLong, then
   * nanoseconds copied from the Variant's timestamp, so precision below one millisecond survives.
   * A null out parameter returns null.
   */
  public Timestamp getTimestamp(int parameterIndex)
    throws SQLException
  {
    fetchColumn(parameterIndex, 15, -1);
    if (this.currentValue.isNull()) {
      return null;
    }
    Timestamp timestamp = new Timestamp(this.currentValue.getAsLong());
    timestamp.setNanos(this.currentValue.getTimestamp().getNanos());
    return timestamp;
  }

  /**
   * Returns a new java.sql.Time built over the same milliseconds, not the Variant's own object.
   */
  public Time getTime(int parameterIndex)
    throws SQLException
  {
    fetchColumn(parameterIndex, 14, -1);
    if (this.currentValue.isNull()) {
      return null;
    }
    java.util.Date time = this.currentValue.getTime();
    return new Time(time.getTime());
  }

  /**
   * Returns a new java.sql.Date built over the same milliseconds, not the Variant's own object.
   */
  public Date getDate(int parameterIndex)
    throws SQLException
  {
    fetchColumn(parameterIndex, 13, -1);
    if (this.currentValue.isNull()) {
      return null;
    }
    java.util.Date date = this.currentValue.getDate();
    return new Date(date.getTime());
  }

  public void setNull(int parameterIndex, int sqlType, String typeName)
    throws SQLException
  {
    setNull(parameterIndex, sqlType);
  }

  public void registerOutParameter(int parameterIndex, int sqlType)
    throws SQLException
  {
    synchronized (this.stream) {
      sendRegisterOutParameter(parameterIndex, sqlType, -1);
    }
  }

  /**
   * A negative scale is refused with IllegalArgumentException rather than SQLException, before any
   * lock is taken or anything is written.
   */
  public void registerOutParameter(int parameterIndex, int sqlType, int scale)
    throws SQLException
  {
    if (scale < 0) {
      throw new IllegalArgumentException(Res.getMessage(32));
    }
    synchronized (this.stream) {
      sendRegisterOutParameter(parameterIndex, sqlType, scale);
    }
  }

  /**
   * The primitive getters make no null check; callers test wasNull afterwards.
   */
  public byte getByte(int parameterIndex)
    throws SQLException
  {
    fetchColumn(parameterIndex, 2, -1);
    return this.currentValue.getByte();
  }

  public short getShort(int parameterIndex)
    throws SQLException
  {
    fetchColumn(parameterIndex, 3, -1);
    return this.currentValue.getShort();
  }

  public int getInt(int parameterIndex) throws SQLException {
    fetchColumn(parameterIndex, 4, -1);
    return this.currentValue.getInt();
  }

  public long getLong(int parameterIndex)
    throws SQLException
  {
    fetchColumn(parameterIndex, 5, -1);
    return this.currentValue.getLong();
  }

  public float getFloat(int parameterIndex) throws SQLException {
    fetchColumn(parameterIndex, 6, -1);
    return this.currentValue.getFloat();
  }

  public double getDouble(int parameterIndex) throws SQLException {
    fetchColumn(parameterIndex, 7, -1);
    return this.currentValue.getDouble();
  }

  public boolean getBoolean(int parameterIndex) throws SQLException {
    fetchColumn(parameterIndex, 11, -1);
    return this.currentValue.getBoolean();
  }

  public BigDecimal getBigDecimal(int parameterIndex)
    throws SQLException
  {
    fetchColumn(parameterIndex, 10, -1);
    return this.currentValue.isNull() ? null : this.currentValue.getBigDecimal();
  }

  /**
   * Trims when the Variant's array is longer than its recorded length. Example: a 16-byte backing
   * array with length 10 is copied into a new 10-byte array.
   */
  public byte[] getBytes(int parameterIndex) throws SQLException {
    fetchColumn(parameterIndex, 18, -1);
    if (this.currentValue.isNull()) {
      return null;
    }
    byte[] bytes = this.currentValue.getByteArray();
    if (bytes.length > this.currentValue.getArrayLength()) {
      byte[] trimmed = new byte[this.currentValue.getArrayLength()];
      System.arraycopy(bytes, 0, trimmed, 0, trimmed.length);
      bytes = trimmed;
    }
    return bytes;
  }

  public String getString(int parameterIndex) throws SQLException {
    fetchColumn(parameterIndex, 16, -1);
    return this.currentValue.isNull() ? null : this.currentValue.getString();
  }

  /**
   * The scale goes to fetchColumn, which converts whenever the fetched value's scale does not
   * match it.
   */
  public BigDecimal getBigDecimal(int parameterIndex, int scale)
    throws SQLException
  {
    fetchColumn(parameterIndex, 10, scale);
    return this.currentValue.isNull() ? null : this.currentValue.getBigDecimal();
  }

  public Object getObject(int parameterIndex)
    throws SQLException
  {
    fetchColumn(parameterIndex, 17, -1);
    return this.currentValue.isNull() ? null : this.currentValue.getObject();
  }

  /**
   * False before anything has been fetched or converted; afterwards it reflects currentValue,
   * which the four-argument setObject also overwrites.
   */
  public boolean wasNull()
    throws SQLException
  {
    return this.currentValue != null ? this.currentValue.isNull() : false;
  }

  /**
   * The type map is not used; mapping is the same as getObject(int).
   */
  public Object getObject(int parameterIndex, Map typeMap)
    throws SQLException
  {
    return getObject(parameterIndex);
  }

  /**
   * Named-parameter access is not supported; each of these named getters raises SqlState's
   * unsupported-feature error.
   */
  public URL getURL(String parameterName)
    throws SQLException
  {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Timestamp getTimestamp(String parameterName, Calendar calendar) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Time getTime(String parameterName, Calendar calendar) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Date getDate(String parameterName, Calendar calendar) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Array getArray(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Clob getClob(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Blob getBlob(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Ref getRef(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Object getObject(String parameterName, Map typeMap) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public BigDecimal getBigDecimal(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Object getObject(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Timestamp getTimestamp(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Time getTime(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public Date getDate(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public byte[] getBytes(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  public double getDouble(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return 0.0D;
  }

  public float getFloat(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return 0.0F;
  }

  public long getLong(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return 0L;
  }

  public int getInt(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return 0;
  }

  public short getShort(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return 0;
  }

  public byte getByte(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return 0;
  }

  public boolean getBoolean(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return false;
  }

  public String getString(String parameterName) throws SQLException {
    SqlState.throwUnsupportedFeature(); return null;
  }

  /**
   * The named setters and registrations below likewise raise the unsupported-feature error.
   */
  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setTimestamp(String parameterName, Timestamp timestamp, Calendar calendar) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setTime(String parameterName, Time time, Calendar calendar) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setDate(String parameterName, Date date, Calendar calendar) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setObject(String parameterName, Object value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setObject(String parameterName, Object value, int sqlType) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setObject(String parameterName, Object value, int sqlType, int scale) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setBinaryStream(String parameterName, InputStream input, int length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setAsciiStream(String parameterName, InputStream input, int length) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setTimestamp(String parameterName, Timestamp timestamp) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setTime(String parameterName, Time time) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setDate(String parameterName, Date date) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setBytes(String parameterName, byte[] bytes) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setString(String parameterName, String value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setBigDecimal(String parameterName, BigDecimal value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setDouble(String parameterName, double value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setFloat(String parameterName, float value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setLong(String parameterName, long value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setInt(String parameterName, int value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setShort(String parameterName, short value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setByte(String parameterName, byte value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setBoolean(String parameterName, boolean value) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setNull(String parameterName, int sqlType) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public void setURL(String parameterName, URL url) throws SQLException {
    SqlState.throwUnsupportedFeature();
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

  /**
   * Fails when close has set stream to null or when the shared stream reports itself closed.
   */
  private final void checkOpen() throws SQLException {
    if (this.stream == null || this.stream.isClosed())
      SqlState.statementHasBeenClosed();
  }

  /**
   * Calls reset rather than close on the old RResult and then forgets it, so only the latest
   * result set is tracked.
   */
  private final void closeResultSet()
    throws SQLException
  {
    if (this.resultSet != null) {
      this.resultSet.reset();
      this.resultSet = null;
    }
  }

  /**
   * Reads one out parameter: request 32 with the id and index; the reply is a type byte followed
   * by the value, decoded into currentValue. It is converted only when that type differs from the
   * getter's code or BResult finds a scale mismatch. Example: if the reply's type is 4, the code
   * getInt uses, getString's code 16 differs and triggers conversion.
   */
  private final void fetchColumn(int parameterIndex, int variantType, int scale)
    throws SQLException
  {
    synchronized (this.stream) {
      // Created on first use and kept for the life of the statement.
      if (this.currentValue == null) {
        this.currentValue = new Variant();
      }
      checkOpen();
      this.stream.writeReq((byte)32);
      this.stream.writeInt(this.statementId);
      this.stream.writeInt(parameterIndex);
      sendBuffered();
      requestResponse();
    }
    byte valueType = this.buffer.read();
    this.buffer.readValue(valueType, this.currentValue, null);
    if ((this.currentValue.getType() != variantType) || (!BResult.hasMatchingScale(this.currentValue, scale)))
      BResult.convertValue(this.currentValue, variantType, scale);
  }

  /**
   * Sends the SQL text together with the current id, possibly -1. The reply holds the update
   * count, an updatable flag and a column count; a column count of zero or more yields a new
   * RResult, and any earlier one is reset first.
   */
  private final void sendPrepare(String sql)
    throws SQLException
  {
    checkOpen();
    synchronized (this.stream) {
      closeResultSet();
      if (BConnection.isLogging(4)) {
        BConnection.println("Prepare:  " + sql);
      }
      this.stream.writeReq((byte)25);
      writeString(sql);
      this.stream.writeInt(this.statementId);
      this.stream.writeBoolean(this.resultSetConcurrency == 1008);

      sendBuffered();
      requestResponse();
      this.updateCount = this.buffer.readInt();

      // Concurrency comes from this reply here, whereas sendExecute takes it from the flag stored
      // by prepareStatement.
      int concurrency = this.buffer.readBoolean() ? 1008 : 1007;
      int resultColumns = this.buffer.readInt();
      if (resultColumns >= 0)
        this.resultSet = new RResult(this, this.stream, this.buffer, this.statementId, this.resultSetType, concurrency, this.fetchDirection, this.fetchSize, false);
    }
  }

  private final void sendExecute()
    throws SQLException
  {
    checkOpen();
    closeResultSet();
    synchronized (this.stream) {
      this.stream.writeReq((byte)7);
      this.stream.writeInt(this.statementId);
      this.stream.writeBoolean(this.keepOpen);
      // Each stored stream is reset so a re-executed statement sends it from the start again; a
      // failing reset is ignored.
      if (this.streams != null) {
        for (int i = 0; i < this.streams.length; i++) {
          try { this.streams[i].reset();
          }
          catch (Exception ignored)
          {
          }
        }
      }
      sendBuffered();
      requestResponse();
    }
    // the server asks for each deferred parameter stream by its index
    while (this.buffer.request == 78)
    {
      int streamIndex = this.buffer.readInt();
      synchronized (this.stream) {
        // The lock is released between iterations, so other statements on the connection can send
        // between deferred streams.
        this.stream.writeStream(this.streams[streamIndex]);
        sendRequest();
        this.stream.append(this.buffer);
        requestResponse();
      }
    }
    // All stored streams are dropped after one execute, so they must be set again before the next
    // one.
    this.streams = null;
    // Final reply layout: the update count, then the column count; a column count of zero or more
    // means a result set.
    this.updateCount = this.buffer.readInt();
    int resultColumns = this.buffer.readInt();
    int concurrency = this.updatable ? 1008 : 1007;
    if (resultColumns >= 0)
      this.resultSet = new RResult(this, this.stream, this.buffer, this.statementId, this.resultSetType, concurrency, this.fetchDirection, this.fetchSize, false);
  }

  /**
   * Uses the connection's stream and builds its own buffer on it; the fetch direction starts at
   * 1000, forward. With keepOpen an id is requested at once with request 37, otherwise it stays -1
   * until prepareStatement.
   */
  RStatement(RConnection connection, boolean keepOpen, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    this.updateCount = -1;

    this.connection = connection;
    this.stream = connection.getStream();
    this.buffer = new StreamBuf(this.stream);
    this.keepOpen = keepOpen;
    this.resultSetType = resultSetType;
    this.resultSetConcurrency = resultSetConcurrency;
    this.fetchDirection = 1000;
    if (keepOpen) {
      synchronized (this.stream) {
        this.stream.writeReq((byte)37);

        sendBuffered();
        requestResponse();
        this.statementId = this.buffer.readInt();
      }
    }
  }

  /**
   * True only after close; a closed shared stream alone leaves this false, even though checkOpen
   * then fails.
   */
  public boolean isClosed()
  {
    return this.stream == null;
  }
}
