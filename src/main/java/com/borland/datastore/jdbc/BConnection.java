/*
 * Forms the shared base of a JDBC Connection. Subclasses supply transactions, statements,
 * savepoints and metadata, while this class fills in defaults, rejects the JDBC features it lacks,
 * and holds static helpers. open hands the url properties to the subclass's applyUrlProperties,
 * which can use parseProperties and the typed property readers. Each property read is logged when
 * feature flag 2 passes the filter. Logging goes to DriverManager's log writer or log stream,
 * chosen on the first isLogging call and kept in a static mode that all connections share. The
 * type tables and switches translate between internal type codes and java.sql.Types codes.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.query.SqlLog;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;

public abstract class BConnection
    implements Connection {

  boolean closed;

  abstract void applyUrlProperties(String urlprops, Properties properties) throws SQLException;

  /**
   * Opens the connection the driver made for a url; urlprops is the url after the driver's prefix.
   */
  void open(String urlprops, Properties properties) throws SQLException {
    // A null properties argument is replaced by an empty Properties, so applyUrlProperties can
    // always read from and put into it.
    applyUrlProperties(urlprops, properties == null ? new Properties() : properties);
  }

  abstract void closeConnection(boolean withsynch) throws SQLException;

  public abstract void rollback() throws SQLException;

  public abstract void rollback(Savepoint savepoint) throws SQLException;

  public void releaseSavepoint(Savepoint x) throws SQLException {
    // Release is handed to BSavepoint's static helper rather than to the subclass.
    BSavepoint.releaseSavepoint(x);
  }

  public abstract void setTransactionIsolation(int level) throws SQLException;

  public void setTypeMap(Map map) throws SQLException {
    // Type maps are not supported, so the setter and the getter both throw through SqlState.
    SqlState.throwUnsupportedFeature();
  }

  public Map getTypeMap() throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public void clearWarnings() {}

  /**
   * -1 has every bit set, so every feature flag passes the filter until setLogFilterMask is
   * called.
   */
  private static int logFilterMask = -1;
  public static final void setLogFilterMask(int v) {
    // Bit 1 is always forced on. For example, setLogFilterMask(4) stores 5, so flags 1 and 4 log
    // while flag 2, used for property reads, does not.
    logFilterMask = (v | 1);
  }

  private static int logMode; // 0 = unknown, 1 = stream, 2 = PrintWriter
  /**
   * The connection is closed with withsynch false when the object is finalized, and any exception
   * from closing is swallowed.
   */
  public void finalize() {
    try {
      closeConnection(false);
    }
    catch (Exception ex) {}
  }

  public PreparedStatement prepareStatement(String p0, String[] p1) throws SQLException {
    // These overloads throw the unchecked UnsupportedOperationException, unlike the features below
    // that throw through SqlState.
    throw new UnsupportedOperationException();
  }

  public PreparedStatement prepareStatement(String p0, int[] p1) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public CallableStatement prepareCall(String p0, int p1, int p2, int p3) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public PreparedStatement prepareStatement(String s, int p1) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public PreparedStatement prepareStatement(String p0, int p1, int p2, int p3) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public Statement createStatement(int p0, int p1, int p2) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public void setHoldability(int p0) throws SQLException {
    throw new UnsupportedOperationException();
  }

  public int getHoldability() throws SQLException {
    throw new UnsupportedOperationException();
  }

  /**
   * No warnings are kept, so this always returns null and clearWarnings has nothing to clear.
   */
  public SQLWarning getWarnings() {
    return null;
  }

  public void setCatalog(String catalog) {}

  public String getCatalog() {
    return null;
  }

  public PreparedStatement prepareStatement(final String sql) throws SQLException {
    // The one-argument forms default to a forward-only, read-only result set and go through the
    // subclass's abstract overloads.
    return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  public Statement createStatement() throws SQLException {
    return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  public static final boolean isLogging(int featflag) {
    // While logMode is 0, the code falls through to probe getLogWriter. If that call throws,
    // stream mode is used instead. The final recursive call then returns through one of these two
    // branches, so it recurses only once.
    if (logMode == 2) { // PrintWriter
      // Logging happens only when a writer is set and featflag shares a bit with the mask. For
      // example, mask 5 with featflag 2 gives false.
      return DriverManager.getLogWriter() != null && (featflag & logFilterMask) != 0;
    } else if (logMode == 1) {
      return DriverManager.getLogStream() != null && (featflag & logFilterMask) != 0;
    }
    try {
      DriverManager.getLogWriter();
      logMode = 2;
    }
    catch (Throwable ex) {
      logMode = 1;
    }
    return isLogging(featflag);
  }

  /**
   * The mode set by isLogging decides the target, so while logMode is still 0 nothing is printed;
   * isLogging must run first.
   */
  public static final void println(String s) {
    if (logMode == 2) {
      PrintWriter logWriter = DriverManager.getLogWriter();
      if (logWriter != null) {
        logWriter.println(s);
        // Each line is flushed at once so that log output is not held in the writer's buffer.
        logWriter.flush();
      }
    } else if (logMode == 1 && DriverManager.getLogStream() != null) {
      DriverManager.getLogStream().println(s);
    }
  }

  public abstract CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;

  public abstract Savepoint setSavepoint(String name) throws SQLException;

  public abstract Savepoint setSavepoint() throws SQLException;

  public abstract boolean isReadOnly() throws SQLException;

  public abstract void setReadOnly(boolean readOnly) throws SQLException;

  public abstract DatabaseMetaData getMetaData() throws SQLException;

  public abstract boolean isClosed() throws SQLException;

  public abstract void close() throws SQLException;

  public abstract void commit() throws SQLException;

  public abstract boolean getAutoCommit() throws SQLException;

  public abstract int getTransactionIsolation() throws SQLException;

  public abstract void setAutoCommit(boolean autoCommit) throws SQLException;

  public String nativeSQL(String sql) {
    // SQL text is returned unchanged.
    return sql;
  } // there is no "native" sql claimed

  public CallableStatement prepareCall(String s) throws SQLException {
    return prepareCall(s, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  /**
   * The log property "out" or "err" selects the system streams. Any other value is treated as a
   * file name. When the property is absent, DriverManager's logging is left as it is.
   */
  static void setupLogging(Properties properties) {
    String log = getProperty("log", properties, null);
    PrintStream stream = null;
    if (log != null) {
      if (log.equals("out"))
        stream = System.out;
      else if (log.equals("err"))
        stream = System.err;
      else
        try {
          // If the file cannot be opened, the exception is swallowed, stream stays null, and the
          // log stream is not changed.
          stream = new PrintStream(new BufferedOutputStream(new FileOutputStream(log)));
          DriverManager.setLogStream(System.err);
        }
        catch (FileNotFoundException ex) {}
      // The stream is set only when it differs from the current one, so repeated setup with "out"
      // does not replace an identical stream.
      if (stream != null && DriverManager.getLogStream() != stream) {
        DriverManager.setLogStream(stream);
      }
    }
  }

  /**
   * Get the location of the connection and extract the properties
   * @param connstr String
   * @param properties Properties
   * @return String
   */
  static String parseProperties(String connstr, Properties properties) {
    // Tokens split on '=' and ';' with empty runs collapsed. The first token is the location, and
    // the rest pair up as key and value. For example, "db.jds;user=sa;create=true" gives location
    // "db.jds" with user=sa and create=true. A key with no following token is dropped. An empty
    // connstr makes nextToken throw NoSuchElementException.
    StringTokenizer st = new StringTokenizer(connstr, "=;");
    String location = st.nextToken();
    while (st.hasMoreTokens()) {
      String key = st.nextToken();
      if (st.hasMoreTokens())
        properties.put(key, st.nextToken());
    }
    return location;
  }

  static boolean getBooleanProperty(String p, Properties properties, boolean dflt) {
    String s = getProperty(p, properties, null);
    if (s != null) {
      // Any present value other than "true", in any case, yields false rather than the default.
      dflt = s.equalsIgnoreCase("true");
    }
    return dflt;
  }

  static int getIntProperty(String p, Properties properties, int dflt) {
    String s;
    try {
      s = getProperty(p, properties, null);
      // A value that is not an integer leaves the default in place, because the parse exception is
      // swallowed.
      if (s != null)
        dflt = Integer.parseInt(s);
    }
    catch (Exception ex) {}
    return dflt;
  }

  static String getProperty(String p, Properties properties, String dflt) {
    // The resolved value, default included, is what gets logged alongside the name.
    String ss = properties.getProperty(p, dflt);
    if (isLogging(2))
      SqlLog.prop(p, ss);
    return ss;
  }

  /**
   * Internal codes 12 and 18 both name LONGVARBINARY. Codes that are not listed, including 0 and
   * 17, fall through to "OBJECT".
   */
  static final String sqlTypeName(int typeCode) {
    switch (typeCode) {
      case 2:
        return "TINYINT";
      case 3:
        return "SMALLINT";
      case 4:
        return "INTEGER";
      case 5:
        return "BIGINT";
      case 6:
        return "FLOAT";
      case 7:
        return "DOUBLE PRECISION";
      case 10:
        return "NUMERIC";
      case 11:
        return "BOOLEAN";
      case 12:
      case 18:
        return "LONGVARBINARY";
      case 13:
        return "DATE";
      case 14:
        return "TIME";
      case 15:
        return "TIMESTAMP";
      case 16:
        return "VARCHAR";
    }
    return "OBJECT";
  }

  /**
   * Has one byte per internal type code. Unused slots and slot 0 hold 0, and NUMERIC, both binary
   * codes, VARCHAR and OBJECT hold -1.
   */
  static final byte[] typeCodeTable = new byte[] { // indexed by internal type code
      0, // 0
      0, // 1 unused
      4, // 2 TINYINT
      6, // 3 SMALLINT
      11, // 4 INTEGER
      20, // 5 BIGINT
      13, // 6 FLOAT
      22, // 7 DOUBLE PRECISION
      0, // 8 unused
      0, // 9 unused
      (byte) -1, // 10 NUMERIC
      5, // 11 BOOLEAN
      (byte) -1, // 12 LONGVARBINARY
      10, // 13 DATE
      8, // 14 TIME
      19, // 15 TIMESTAMP
      (byte) -1, // 16 VARCHAR
      (byte) -1, // 17 OBJECT
      (byte) -1 // 18 LONGVARBINARY
  };
  /**
   * Mapping back from toVariantType loses detail. CHAR and LONGVARCHAR come back as VARCHAR,
   * FLOAT as DOUBLE, DECIMAL as NUMERIC, and BINARY and VARBINARY as LONGVARBINARY.
   */
  static final int sqlTypeCodes[] = new int[] { // indexed by internal type code
      Types.NULL, // 0
      Types.NULL, // 1 unused
      Types.TINYINT, // 2
      Types.SMALLINT, // 3
      Types.INTEGER, // 4
      Types.BIGINT, // 5
      Types.REAL, // 6
      Types.DOUBLE, // 7
      Types.NULL, // 8 unused
      Types.NULL, // 9 unused
      Types.NUMERIC, // 10
      Types.BIT, // 11
      Types.LONGVARBINARY, // 12
      Types.DATE, // 13
      Types.TIME, // 14
      Types.TIMESTAMP, // 15
      Types.VARCHAR, // 16
      Types.JAVA_OBJECT, // 17
      Types.LONGVARBINARY // 18
  };

  public abstract Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException;

  public abstract PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;

  // returns the matching internal type code or throws
  static int toVariantType(int sqlType) throws SQLException {
    // Several JDBC types collapse onto one internal code. For example, CHAR, VARCHAR and
    // LONGVARCHAR all give 16, which sqlTypeCodes maps back to VARCHAR.
    switch (sqlType) {
      case Types.DECIMAL:
      case Types.NUMERIC:
        return 10;
      case Types.BIT:
        return 11;
      case Types.TINYINT:
        return 2;
      case Types.SMALLINT:
        return 3;
      case Types.INTEGER:
        return 4;
      case Types.BIGINT:
        return 5;
      case Types.REAL:
        return 6;
      case Types.FLOAT:
      case Types.DOUBLE:
        return 7;
      case Types.CHAR:
      case Types.VARCHAR:
        return 16;
      case Types.LONGVARCHAR:
        return 16;
      case Types.BINARY:
      case Types.VARBINARY:
        // BINARY and VARBINARY use code 18 while LONGVARBINARY uses 12, even though both codes map
        // back to LONGVARBINARY.
        return 18;
      case Types.LONGVARBINARY:
        return 12;
      case Types.DATE:
        return 13;
      case Types.TIME:
        return 14;
      case Types.TIMESTAMP:
        return 15;
      case Types.OTHER:
      case Types.JAVA_OBJECT:
        return 17;
      case Types.NULL:
        return 0;
      default:
        // Unknown types throw through SqlState. The return after the call is reached only if that
        // call returns normally.
        SqlState.throwFeatureNotSupported();
        return 0;
    }
  }

  // JDBC 4 methods: schemas and client info are not kept; the rest is not supported.

  public boolean isValid(int timeout) throws SQLException {
    // The timeout is ignored, and validity is just the subclass's isClosed answer negated.
    return !isClosed();
  }

  public void abort(Executor executor) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public Clob createClob() throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Blob createBlob() throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public NClob createNClob() throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public SQLXML createSQLXML() throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    // Both setters always throw, using message 3 from the package resource table and a null map of
    // failed properties.
    throw new SQLClientInfoException(Res.bundle.getString(3), null);
  }

  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    throw new SQLClientInfoException(Res.bundle.getString(3), null);
  }

  public Properties getClientInfo() throws SQLException {
    // Each call returns a new empty Properties, because no client info is kept.
    return new Properties();
  }

  public String getClientInfo(String name) throws SQLException {
    return null;
  }

  public Array createArrayOf(String name, Object[] elements) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  public Struct createStruct(String name, Object[] elements) throws SQLException {
    SqlState.throwUnsupportedFeature();
    return null;
  }

  /**
   * The schema name is ignored, and getSchema always answers null.
   */
  public void setSchema(String name) throws SQLException {
  }

  public String getSchema() throws SQLException {
    return null;
  }

  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    SqlState.throwUnsupportedFeature();
  }

  public int getNetworkTimeout() throws SQLException {
    SqlState.throwUnsupportedFeature();
    return 0;
  }

  public Object unwrap(Class type) throws SQLException {
    // Unwrapping is delegated to SqlState. isWrapperFor answers true only when this connection is
    // an instance of the given interface.
    return SqlState.unwrap(this, type);
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }
}
