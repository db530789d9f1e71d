/*
 * Adapts a DataStoreConnection to the JDBC Connection API, sending statement parsing and execution
 * to a QueryEngine built from a DataStoreModel over that connection. applyUrlProperties opens the
 * store through openDataStoreConnection, then builds the model and engine and sets auto-commit.
 * Statements made by the factory methods call back into prepare, execute and endExecute. Closing
 * nulls both the engine and the store connection; isClosed, ensureOpen and checkOpen test for that
 * state. Most public methods synchronize on the connection.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.BlockStream;
import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DataStoreException;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxManager;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.SqlLog;
import com.borland.dx.dataset.DataSetException;

import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;

public class LConnection extends BConnection {
  DataStoreModel dataStoreModel;
  private QueryEngine queryEngine;
  DataStoreConnection dataStoreConnection;

  /**
   * The engine runs the statement. Any exception is checked against a closed connection before it
   * is reported as a runtime error. When keepOpen is true, the statement's result cursor is closed
   * after execution.
   */
  final synchronized void execute(LStatement stmt, boolean keepOpen) throws SQLException {
    try {
      this.queryEngine.execute(stmt);
      if (keepOpen) {
        if (stmt.resultCursor != null) {
          stmt.resultCursor.close();
        }
      }
    } catch (Exception e) {
      if (this.isClosed()) {
        SqlState.connectionHasBeenClosed();
      }
      SqlState.runtimeError(e);
    }
  }

  /**
   * Prepare-time logging happens at level 4. checkOpen sits inside the try, so a closed connection
   * also goes through the syntax-error path.
   */
  final synchronized void prepare(LStatement stmt) throws SQLException {
    if (isLogging(4)) {
      SqlLog.prepare(stmt);
    }
    try {
      checkOpen();
      queryEngine.parse(stmt);
    } catch (Exception e) {
      SqlState.syntaxError(e);
    }
  }

  /**
   * A true flag commits the engine's work and false rolls it back. After closeConnection has
   * nulled the engine, this does nothing.
   */
  final void endExecute(boolean autoCommit) throws SQLException {
    if (this.queryEngine != null) {
      try {
      if (autoCommit) {
        this.queryEngine.autoCommit();
      } else {
        this.queryEngine.autoRollback();
      }
      } catch (DataSetException e) {
        // e.g. 6033: a read-only connection's refresh found another's changes uncommitted
        SqlState.throwGeneralError(e);
      }
    }
  }

  /**
   * Unlike ensureOpen, this also closes this connection when the store connection has closed
   * underneath it. It creates the engine on first use and returns it, so callers can chain on the
   * result.
   */
  QueryEngine checkOpen() throws SQLException {
    if (dataStoreConnection == null) {
      SqlState.connectionHasBeenClosed();
    }
    if (!dataStoreConnection.isOpen()) {
      close();
      SqlState.connectionHasBeenClosed();
    }
    if (queryEngine == null) {
      try {
        queryEngine = new QueryEngine(dataStoreModel);
      } catch (DataSetException e) {
        SqlState.throwGeneralError(e);
      }
    }
    return queryEngine;
  }

  public synchronized int getTransactionIsolation() throws SQLException {
    ensureOpen();
    return this.dataStoreConnection.getTxIsolation();
  }

  public synchronized void setTransactionIsolation(int level) throws SQLException {
    ensureOpen();
    this.dataStoreConnection.setTxIsolation(level);
  }

  public synchronized boolean isReadOnly() throws SQLException {
    ensureOpen();
    // applyUrlProperties sets closed from the store's read-only mode, so a read-only store reports
    // true here whatever the transaction setting is.
    return closed || dataStoreConnection.isReadOnlyTx();
  }

  public synchronized void setReadOnly(boolean readOnly) throws SQLException {
    // When closed is true, the call returns without touching the store connection.
    if (closed) {
      return;
    }
    ensureOpen();

    try {
      this.dataStoreConnection.setReadOnlyTx(readOnly);
    } catch (DataSetException e) {
      SqlState.throwConnectionError(e);
    }
  }

  public final synchronized DatabaseMetaData getMetaData() throws SQLException {
    ensureOpen();
    return new JdbcDatabaseMetaData(this, dataStoreConnection);
  }

  /**
   * Unlike checkOpen, this only reports a closed connection. It neither closes this object nor
   * creates an engine.
   */
  private void ensureOpen() throws SQLException {
    if (this.dataStoreConnection == null) {
      SqlState.connectionHasBeenClosed();
    } else {
      if (!this.dataStoreConnection.isOpen()) {
        SqlState.connectionHasBeenClosed();
      }
    }
  }

  /**
   * Returns true after closeConnection, and also when the store connection was closed by other
   * means.
   */
  public final synchronized boolean isClosed() {
    return this.dataStoreConnection == null || !this.dataStoreConnection.isOpen();
  }

  /**
   * The model is closed first and the engine is dropped before the store connection closes. The
   * finally block nulls the field even if close fails, so a second call does nothing.
   */
  synchronized void closeConnection(boolean propagate) throws SQLException {
    if (this.dataStoreConnection != null) {
      if (isLogging(2)) {
        SqlLog.close(this.dataStoreConnection);
      }
      if (dataStoreModel != null) {
        dataStoreModel.close();
      }
      try {
        queryEngine = null;
        dataStoreConnection.close(propagate);
      } catch (DataSetException e) {
        SqlState.throwGeneralError(e);
      } finally {
        dataStoreConnection = null;
      }
    }
  }

  public void close() throws SQLException {
    closeConnection(true);
  }

  /**
   * The JDBC savepoint is cast to the datastore Savepoint type, so a savepoint of any other class
   * fails with ClassCastException.
   */
  public void rollback(Savepoint savepoint) throws SQLException {
    try {
      queryEngine.rollback((com.borland.datastore.Savepoint) savepoint);
    } catch (DataSetException e) {
      SqlState.throwGeneralError(e);
    }
  }

  public synchronized void rollback() throws SQLException {
    // Null is passed where a savepoint would go.
    queryEngine.rollback(null);
  }

  public synchronized void commit() throws SQLException {
    try {
    queryEngine.commit();
    } catch (DataSetException e) {
      SqlState.throwGeneralError(e);
    }
  }

  public boolean getAutoCommit() throws SQLException {
    return queryEngine.isAutoCommit();
  }

  public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
    ensureOpen();
    queryEngine.setAutoCommit(autoCommit);
  }

  /**
   * On success finishExecution gets (false, true); on a failed prepare it gets (true, false).
   */
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    boolean success = false;
    LStatement stmt = new LStatement(this, resultSetType, resultSetConcurrency);
    registerStatement(stmt);
    try {
      stmt.prepare(sql);
      stmt.prepared = true;
      success = true;
      return stmt;
    } finally {
      stmt.finishExecution(!success, success);
    }
  }

  /**
   * Same sequence as prepareCall, but synchronized on the connection.
   */
  public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    boolean success = false;
    LStatement stmt = new LStatement(this, resultSetType, resultSetConcurrency);
    registerStatement(stmt);
    try {
      stmt.prepare(sql);
      stmt.prepared = true;
      success = true;
      return stmt;
    } finally {
      stmt.finishExecution(!success, success);
    }
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    LStatement stmt = new LStatement(this, resultSetType, resultSetConcurrency);
    registerStatement(stmt);
    return stmt;
  }

  /**
   * Wires existing parts directly. A null engine is created later by checkOpen.
   */
  protected LConnection(DataStoreConnection dsc, QueryEngine qe, DataStoreModel dsm) {
    this.dataStoreConnection = dsc;
    this.queryEngine = qe;
    this.dataStoreModel = dsm;
  }

  public LConnection() {
  }

  final void applyUrlProperties(String name, Properties info) throws SQLException {
    try {
      dataStoreConnection = openDataStoreConnection(info, name);
      // Auto-commit is set to the opposite of closed, so a read-only store starts with auto-commit
      // off.
      closed = dataStoreConnection.isReadOnly();
      dataStoreModel = new DataStoreModel(dataStoreConnection);
      checkOpen().setAutoCommit(!closed);
      if (isLogging(2)) {
        SqlLog.connect(dataStoreConnection);
      }
    } catch (DataSetException e) {
      // Error 6020 is reported as a non-transactional error; every other failure is a connection
      // error.
      if (e.getErrorCode() == 6020) {
        SqlState.throwNonTransactional();
      } else {
        SqlState.throwConnectionError(e);
      }
    }
  }

  /**
   * Reads connection options from info, configures a new DataStoreConnection, opens it, and checks
   * that the requested read-only mode took effect.
   */
  static final DataStoreConnection openDataStoreConnection(Properties info, String name) throws SQLException {
    name = parseProperties(name, info);

    setupLogging(info);

    final String user = getProperty("user", info, ""),
            password = getProperty("password", info, "");
    // Zero and -1 defaults mean "leave the connection's own setting". lockWaitTime, maxRowLocks,
    // minCacheSize and maxSortBuffer are applied only when greater than 0. readOnlyTxDelay is
    // applied unless it is -1, so readOnlyTxDelay=0 is passed on while lockWaitTime=0 is not.
    int lockWaitTime = getIntProperty("lockWaitTime", info, 0),
            readOnlyTxDelay = getIntProperty("readOnlyTxDelay", info, -1),
            rowCache = getIntProperty("minCacheSize", info, 0),
            sortBuffer = getIntProperty("maxSortBuffer", info, 0);
    boolean readOnly = getBooleanProperty("readonly", info, false);

    // Read with get rather than getProperty, so it must be stored as a PrintWriter object; any
    // other type throws ClassCastException.
    PrintWriter diagWriter = (PrintWriter) info.get("diagWriter");

    String tableLockTables = getProperty("tableLockTables", info, null), logFilters = getProperty("logFilters", info, null);

    int maxRowLocks = getIntProperty("maxRowLocks", info, -1);
    boolean create = getBooleanProperty("create", info, false);

    String heuristicString = getProperty("heuristicCompletion", info, "");
    // 1 = commit, 2 = rollback, 3 = none, 0 = not set
    int heuristicValue = 0;
    // Matching is exact and case-sensitive: "Commit" or any unknown value leaves 0, and no
    // heuristic is set.
    if (heuristicString.length() > 0) {
      if (heuristicString.equals("commit")) {
        heuristicValue = 1;
      } else if (heuristicString.equals("rollback")) {
        heuristicValue = 2;
      } else if (heuristicString.equals("none")) {
        heuristicValue = 3;
      }
    }

    String tempDirName = getProperty("tempDir", info, null);
    String fileioName = getProperty("fileio", info, null);
    // A result of 0 is not passed to the connection.
    int fileIO = BlockStream.getFileIO(fileioName);

    DataStoreConnection dataStoreConnection = new DataStoreConnection();

    if (tempDirName != null) {
      dataStoreConnection.setTempDirName(tempDirName);
    }

    dataStoreConnection.setReadOnly(readOnly);
    dataStoreConnection.setFileName(name);
    dataStoreConnection.setUserName(user);
    dataStoreConnection.setPassword(password);
    dataStoreConnection.setTableLockTables(tableLockTables);
    if (maxRowLocks > 0) {
      dataStoreConnection.setMaxRowLocks(maxRowLocks);
    }
    if (lockWaitTime > 0) {
      dataStoreConnection.setLockWaitTime(lockWaitTime);
    }
    if (logFilters != null) {
      SqlLog.setLogFilters(logFilters);
    }

    if (readOnlyTxDelay != -1) {
      dataStoreConnection.setReadOnlyTxDelay(readOnlyTxDelay);
    }

    if (heuristicValue != 0) {
      SqlHelp.setHeuristicCompletion(dataStoreConnection, heuristicValue);
    }
    // Applied to every connection, whatever the properties say.
    SqlHelp.setTxRequired(dataStoreConnection);

    if (rowCache > 0) {
      dataStoreConnection.setMinCacheSize(rowCache);
    }

    if (fileIO != 0) {
      dataStoreConnection.setFileIO(fileIO);
    }

    try {
      // If create is set and the store is missing, a store is created with a TxManager, shut down,
      // and opened again through this connection. A second failure propagates.
      dataStoreConnection.open();
    } catch (DataStoreException e) {
      // 2011: the store file does not exist yet; create it when requested
      if (create && e.getErrorCode() == 2011) {
        DataStore store = new DataStore();
        store.setFileName(name);
        store.setUserName(user);
        store.setTxManager(new TxManager());
        store.create();
        store.shutdown();
        dataStoreConnection.open();
      } else {
        DataSetException.throwExceptionChain(e);
      }
    }

    // Applied after open because it needs the opened DataStore.
    if (sortBuffer > 0) {
      dataStoreConnection.getDataStore().setMaxSortBuffer(sortBuffer);
    }
    SqlHelp.setDiagWriter(dataStoreConnection, diagWriter);
    // The store may open in a different mode than requested, for example read-write when
    // readonly=true. The connection is then closed and an error names which way the mode differs.
    if (dataStoreConnection.isReadOnly() != readOnly) {
      dataStoreConnection.close();
      if (readOnly) {
        SqlState.throwNoReadonly();
      } else {
        SqlState.throwNowReadonly();
      }
    }
    return dataStoreConnection;
  }

  /**
   * Returns null once the connection has been closed.
   */
  public DataStoreConnection xaInit() {
    return dataStoreConnection;
  }

  /**
   * Populates the metadata cursor and wraps it in a forward-only, read-only result set that has no
   * owning statement.
   */
  final ResultSet openResultSet(MetaCursor cursor) throws SQLException {
    try {
      cursor.populate();
      return new CursorResultSet(null, cursor, ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_READ_ONLY,
              ResultSet.FETCH_FORWARD, 0);
    } catch (DataSetException e) {
      SqlState.throwGeneralError(e);
    }
    return null;
  }

  /**
   * Called by all three statement factories before the statement is used; its body is empty here.
   */
  void registerStatement(LStatement stmt) {
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    // The savepoint is created against the current engine. The no-argument overload passes a null
    // name.
    return BSavepoint.create(queryEngine, name);
  }

  public Savepoint setSavepoint() throws SQLException {
    return setSavepoint(null);
  }

}
