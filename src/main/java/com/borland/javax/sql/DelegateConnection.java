package com.borland.javax.sql;

import com.borland.datastore.javax.sql.JXAResource;
import com.borland.datastore.jdbc.SqlState;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Wraps a driver Connection handed out by a ConnectionOwner. Plain and prepared statements are
 * looked up by key and hash before a new one is made, so repeated calls with the same key return
 * the same statement object.
 */
public class DelegateConnection extends DelegateBase implements Connection
{

    private DelegateConnection parent;
    Connection connection;
    private ConnectionOwner pool;
    JXAResource xaResource;

    /**
     * Returns a <code>Statement</code> object for sending SQL
     * statements to the database. SQL statements without parameters are
     * normally executed using <code>Statement</code> objects. If the same SQL statement
     * is executed many
     * times, it is more efficient to use a <code>PreparedStatement</code> object.
     * Result sets
     * created using the returned <code>Statement</code> object will be forward only,
     * read only and hold their cursors over commit.
     *
     * @return a new default <code>Statement</code> object
     * @throws SQLException if a database access error occurs
     * @see #createStatement(int, int)
     */
    public synchronized Statement createStatement() throws SQLException
    {
        // Uses the same key as createStatement(int, int) with forward-only and read-only, because
        // both pass HOLD_CURSORS_OVER_COMMIT. Whichever call comes first decides which driver
        // method creates the shared statement.
        return createDelegateStatement(0, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    /**
     * Creates a <code>PreparedStatement</code> object for sending
     * parameterized SQL statements to the database.
     * <p>
     * A SQL statement with or without IN parameters can be
     * pre-compiled and stored in a PreparedStatement object. This object
     * can then be used to efficiently execute this statement
     * multiple times.
     * <p>
     * The returned PreparedStatement will be reused from a prepared statement pool if available.
     *
     * @param sql an SQL statement that may contain one or more '?' IN
     * parameter placeholders
     * @return a new default <code>PreparedStatement</code> object containing the
     * pre-compiled SQL statement
     * @exception SQLException if a database access error occurs
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareDelegateStatement(sql);
    }

    /**
     * prepare this statement
     * @param sql SQL text
     * @return delegate statement.
     * @throws SQLException error
     */
    synchronized DelegateStatement prepareDelegateStatement(String sql) throws SQLException
    {
        // The key is the SQL text alone. prepareStatement(String, int) and
        // prepareStatement(String, int, int) share this cache.
        int hashCode = DelegateBase.hashKey(sql);
        // Prepared statements return the same statement object for all data
        // sets whereas other statements are per data set.
        DelegateStatement statement = findStatement(sql, hashCode);
        if (statement == null)
        {
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            statement = new DelegateStatement(this, sql, hashCode);
            statement.setDelegate(preparedStatement);
            cacheStatement(statement);
            statement.active = false;
        }
        return statement;
    }

    /**
     * Creates a <code>Statement</code> object that will generate
     * <code>ResultSet</code> objects with the given type and concurrency.
     * This method is the same as the <code>createStatement</code> method
     * above, but it allows the default result set
     * type and concurrency to be overridden.
     *
     * @param resultSetType a result set type; one of
     * <code>ResultSet.TYPE_FORWARD_ONLY</code>,
     * <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>, or
     * <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>
     * @param resultSetConcurrency a concurrency type; one of
     * <code>ResultSet.CONCUR_READ_ONLY</code> or
     * <code>ResultSet.CONCUR_UPDATABLE</code>
     * @return a new <code>Statement</code> object that will generate
     * <code>ResultSet</code> objects with the given type and
     * concurrency
     * @exception SQLException if a database access error occurs or the given
     * parameters are not <code>ResultSet</code> constants indicating type and concurrency
     */
    public synchronized Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        // Creator 2 selects the two-argument driver call, but the key still includes the
        // holdability passed here.
        return createDelegateStatement(2, resultSetType, resultSetConcurrency, ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    /**
     * Creates a <code>PreparedStatement</code> object that will generate
     * <code>ResultSet</code> objects with the given type and concurrency.
     * This method is the same as the <code>prepareStatement</code> method
     * above, but it allows the default result set
     * type and concurrency to be overridden.
     *
     * The returned PreparedStatement will be reused from a prepared statement pool if available.
     *
     * @param sql a <code>String</code> object that is the SQL statement to
     * be sent to the database; may contain one or more '?' IN
     * parameters
     * @param resultSetType a result set type; one of
     * <code>ResultSet.TYPE_FORWARD_ONLY</code>,
     * <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>, or
     * <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>
     * @param resultSetConcurrency a concurrency type; one of
     * <code>ResultSet.CONCUR_READ_ONLY</code> or
     * <code>ResultSet.CONCUR_UPDATABLE</code>
     * @return a <code>PreparedStatement</code> object, containing the
     * pre-compiled SQL statement, that will generate
     * <code>ResultSet</code> objects with the given type and
     * concurrency
     * @exception SQLException if a database access error occurs or the given
     * parameters are not <code>ResultSet</code> constants indicating type and concurrency
     */
    public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        // The cache key ignores type and concurrency. A statement already cached for this SQL is
        // returned with whatever type and concurrency it was created with.
        int hashCode = DelegateBase.hashKey(sql);
        DelegateStatement statement = findStatement(sql, hashCode);
        if (statement == null)
        {
            PreparedStatement preparedStatement = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
            statement = new DelegateStatement(this, sql, hashCode);
            statement.setDelegate(preparedStatement);
            cacheStatement(statement);
        }
        return statement;
    }

    /**
     * Creates a <code>CallableStatement</code> object that will generate
     * <code>ResultSet</code> objects with the given type and concurrency.
     * This method is the same as the <code>prepareCall</code> method
     * above, but it allows the default result set
     * type and concurrency to be overridden.
     *
     * @param sql a <code>String</code> object that is the SQL statement to
     * be sent to the database; may contain one or more '?' IN
     * parameters
     * @param resultSetType a result set type; one of
     * <code>ResultSet.TYPE_FORWARD_ONLY</code>,
     * <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>, or
     * <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>
     * @param resultSetConcurrency a concurrency type; one of
     * <code>ResultSet.CONCUR_READ_ONLY</code> or
     * <code>ResultSet.CONCUR_UPDATABLE</code>
     * @return a <code>CallableStatement</code> object, containing the
     * pre-compiled SQL statement, that will generate
     * <code>ResultSet</code> objects with the given type and
     * concurrency
     * @exception SQLException if a database access error occurs or the given
     * parameters are not <code>ResultSet</code> constants indicating type and concurrency
     */
    public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        // Callable statements are not cached or wrapped. Each call returns a new driver object.
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    /**
     * Sets the <code>Map</code> object associated with this <code>Connection</code>
     * object.
     *
     * @param map a <code>java.util.Map</code> object
     * @exception SQLException if a database access error occurs
     */
    public synchronized void setTypeMap(Map map) throws SQLException
    {
        connection.setTypeMap(map);
    }

    /**
     * Retrieves the <code>Map</code> object associated with this
     * <code>Connection</code> object.
     *
     * @return the <code>java.util.Map</code> object associated
     * with this <code>Connection</code> object
     * @exception SQLException if a database access error occurs
     */
    public synchronized Map getTypeMap() throws SQLException
    {
        return connection.getTypeMap();
    }

    /**
     * Returns whether the database is in read-only mode.
     * @return whether the database is in read-only mode
     * @exception SQLException if a database access error occurs
     */
    public synchronized boolean isReadOnly() throws SQLException
    {
        return connection.isReadOnly();
    }

    /**
     * Sets whether the database is in read-only mode.
     * Reports an error while a global transaction is active.
     * @param readOnly whether the database is in read-only mode.
     * @exception SQLException if a database access error occurs
     */
    public synchronized void setReadOnly(boolean readOnly) throws SQLException
    {
        // A global transaction is one where the XA resource is enlisted and reports it active.
        // While it is, read-only mode, auto-commit, commit and rollback are refused here, because
        // its outcome belongs to the XA resource.
        if (isGlobalTransaction())
        {
            SqlState.connectError(Res.bundle.getString(2));
        }
        connection.setReadOnly(readOnly);
    }

    /**
     * Retrieves the current catalog name of the DataStore.
     * @return the current catalog name of the DataStore.
     * @exception SQLException if a database access error occurs
     */
    public synchronized String getCatalog() throws SQLException
    {
        return connection.getCatalog();
    }

    /**
     * Sets the given catalog name of the DataStore.
     * @param catalog catalog name
     * @exception SQLException if a database access error occurs
     */
    public synchronized void setCatalog(String catalog) throws SQLException
    {
        connection.setCatalog(catalog);
    }

    /**
     * Returns the current transaction isolation level.
     * @return the current transaction isolation level
     * @exception SQLException if a database access error occurs
     */
    public synchronized int getTransactionIsolation() throws SQLException
    {
        return connection.getTransactionIsolation();
    }

    /**
     * Sets a new transaction isolation level.
     * @param val  the new transaction isolation level.
     * @exception SQLException if a database access error occurs
     */
    public synchronized void setTransactionIsolation(int val) throws SQLException
    {
        connection.setTransactionIsolation(val);
    }

    /**
     * Returns the first warning reported by calls on this Connection.
     * @return the first warning reported by calls on this Connection.
     * @exception SQLException if a database access error occurs
     */
    public synchronized SQLWarning getWarnings() throws SQLException
    {
        return connection.getWarnings();
    }

    /**
     * Clears all warnings reported for this Connection object. After a call to this
     * method, the getWarnings method returns null
     * until a new warning is reported for the Connection.
     * @exception SQLException if a database access error occurs
     */
    public synchronized void clearWarnings() throws SQLException
    {
        connection.clearWarnings();
    }

    /**
     * Creates a <code>Statement</code> object for sending
     * SQL statements to the database.
     * SQL statements without parameters are normally
     * executed using <code>Statement</code> objects. If the same SQL statement
     * is executed many times, it is more efficient to use a
     * <code>PreparedStatement</code> object.
     *
     * @param resultSetType one of the following <code>ResultSet</code>
     * constants:
     *  <code>ResultSet.TYPE_FORWARD_ONLY</code>,
     *  <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>, or
     *  <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>
     * @param concurrency one of the following <code>ResultSet</code>
     * constants:
     *  <code>ResultSet.CONCUR_READ_ONLY</code> or
     *  <code>ResultSet.CONCUR_UPDATABLE</code>
     * @param holdability one of the following <code>ResultSet</code>
     * constants:
     *  <code>ResultSet.HOLD_CURSORS_OVER_COMMIT</code> or
     *  <code>ResultSet.CLOSE_CURSORS_AT_COMMIT</code>
     * @return a new <code>Statement</code> object that will generate
     *  <code>ResultSet</code> objects with the given type,
     *  concurrency, and holdability
     * @exception SQLException if a database access error occurs or the given
     * parameters are not <code>ResultSet</code> constants indicating type,
     * concurrency, and holdability
     * @see ResultSet
     */
    public Statement createStatement(int resultSetType, int concurrency, int holdability) throws SQLException
    {
        return createDelegateStatement(3, resultSetType, concurrency, holdability);
    }

    /**
     * Creates Prepared Statement.
     * @param resultSetType result set of the statement
     * @param concurrency result set concurrency option
     * @param holdability result set holdability option
     * @return PreparedStatement
     * @throws SQLException error
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int concurrency, int holdability) throws SQLException
    {
        // Not cached. The driver's own statement is returned unwrapped, so it is not among the
        // statements closed or released in doClose.
        return connection.prepareStatement(sql, resultSetType, concurrency, holdability);
    }

    /**
     * Creates Call Statement.
     * @param resultSetType result set of the statement
     * @param concurrency result set concurrency option
     * @param holdability result set holdability option
     * @return CallableStatement
     * @throws SQLException error
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int concurrency, int holdability) throws SQLException
    {
        return connection.prepareCall(sql, resultSetType, concurrency, holdability);
    }

    /**
     * Returns the cached prepared statement for the SQL text;
     * the mode is not passed on to the underlying connection.
     * @param sql SQL query
     * @param mode auto-generated keys flag
     * @return PreparedStatement
     * @throws SQLException error
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int mode) throws SQLException
    {
        int hashCode = DelegateBase.hashKey(sql);
        DelegateStatement statement = findStatement(sql, hashCode);
        if (statement == null)
        {
            // The mode is dropped, so the cached statement is a plain prepared statement, shared
            // with prepareStatement(String) for the same text.
            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            statement = new DelegateStatement(this, sql, hashCode);
            statement.setDelegate(preparedStatement);
            cacheStatement(statement);
        }
        return statement;
    }

    /**
     * Creates a prepared statement that will return key values.
     * @param sql SQL query
     * @param indexes row indexes of the objects to return
     * @return PreparedStatement
     * @throws SQLException error
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int[] indexes) throws SQLException
    {
        // Not cached and not wrapped, like the other key-returning variants.
        return connection.prepareStatement(sql, indexes);
    }

    /**
     * Creates a prepared statement that will return key values.
     * @param sql SQL query
     * @param colNames column names of the query to return keys for
     * @return PreparedStatement
     * @throws SQLException error
     */
    @Override
    public PreparedStatement prepareStatement(String sql, String[] colNames) throws SQLException
    {
        return connection.prepareStatement(sql, colNames);
    }

   
    /**
     * Returns the native form of the query from the underlying connection.
     * @param sql query to be examined
     * @return the native form of the query
     * @exception SQLException if a database access error occurs
     */
    @Override
    public synchronized String nativeSQL(String sql) throws SQLException
    {
        return connection.nativeSQL(sql);
    }

    /**
     * Returns true if this connection has been closed or the underlying
     * connection is closed.
     *
     * @return Whether this connection is closed.
     */
    public synchronized boolean isClosed() throws SQLException
    {
        // After doClose the reference is null, so this reports true. Most other methods would then
        // throw NullPointerException.
        return connection == null || connection.isClosed();
    }

    /**
     * Closes the statements and detaches the connection from its owner.
     * The owner is notified only when fClosePool is set.
     */
    synchronized void doClose(boolean fClosePool) throws SQLException
    {
        // With fClosePool set, statements are released and then the owner is told the connection
        // is closed. Otherwise they are only closed and the owner is not notified. Without an
        // owner, statements are always closed.
        if (pool != null)
        {
            if (fClosePool)
            {
                releaseStatements();
                pool.connectionClosed();
            }
            else
            {
                closeStatements();
            }
        }
        else
        {
            closeStatements();
        }
        // the connection is no longer enlisted
        xaResource = null;
        // the connection is no longer allotted.
        pool = null;
        connection = null;
    }

    /**
     * Closes this connection and releases it to its owner.
     * @exception SQLException if a database access error occurs
     */
    public void close() throws SQLException
    {
        // Always notifies the owner on the first call.
        doClose(true);
    }

    /**
     * Get the auto commit state.
     * @return true if statement by statement commits are enabled.
     * @exception java.sql.SQLException error
     */
    public synchronized boolean getAutoCommit() throws SQLException
    {
        return connection.getAutoCommit();
    }


    /**
     * Defines whether this connection will automatically commit all changes.
     * Reports an error while a global transaction is active.
     *
     * @param autoCommit true to enable statement by statement commits
     * @exception java.sql.SQLException error
     */
    public synchronized void setAutoCommit(boolean autoCommit) throws SQLException
    {
        if (!isGlobalTransaction())
        {
            connection.setAutoCommit(autoCommit);
        }
        else
        {
            SqlState.connectError(Res.bundle.getString(2));
        }
    }

    /**
     * Makes all changes made since the previous commit/rollback permanent
     * and releases any Database locks currently held by the Connection.
     * Reports an error while a global transaction is active.
     * @exception SQLException if a database access error occurs
     * @see #setAutoCommit
     */
    public synchronized void commit() throws SQLException
    {
        if (!isGlobalTransaction())
        {
            connection.commit();
        }
        else
        {
            SqlState.connectError(Res.bundle.getString(2));
        }
    }

    /**
     * Undoes all changes made in the current transaction
     * and releases any Database locks currently held
     * by this Connection. Reports an error while a global
     * transaction is active.
     *
     * @exception SQLException if a database access error occurs
     * @see #setAutoCommit
     * @see #releaseSavepoint
     */
    public synchronized void rollback() throws SQLException
    {
        if (!isGlobalTransaction())
        {
            connection.rollback();
        }
        else
        {
            SqlState.connectError(Res.bundle.getString(2));
        }
    }

    /**
     * Gets the current holdability
     * @exception java.sql.SQLException error
     * @return holdability of the transaction
     */
    public int getHoldability() throws SQLException
    {
        return connection.getHoldability();
    }

    /**
     * Sets the current holdability to the given holdability
     * @param holdability value
     * @exception java.sql.SQLException error
     */
    public void setHoldability(int holdability) throws SQLException
    {
        connection.setHoldability(holdability);
    }

    /**
     * Creates a savepoint for the current connection.
     * @throws java.sql.SQLException exception
     * @return Savepoint
     */
    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        return connection.setSavepoint();
    }

    /**
     * Creates a savepoint for the current connection
     * @param name savepoint
     * @throws java.sql.SQLException exception
     * @return Savepoint
     */
    @Override
    public Savepoint setSavepoint(String name) throws SQLException
    {
        return connection.setSavepoint(name);
    }

    /**
     * Rolls to the given savepoint in the connection
     * @param param pointer to the savepoint
     * @throws java.sql.SQLException exception
     */
    @Override
    public void rollback(Savepoint param) throws SQLException
    {
        connection.rollback(param);
    }

    /**
     * Releases the given savepoint
     * @param param savepoint to be released.
     * @throws java.sql.SQLException exception
     */
    @Override
    public void releaseSavepoint(Savepoint param) throws SQLException
    {
        connection.releaseSavepoint(param);
    }

    /**
     * False once doClose has cleared xaResource, and whenever the resource reports no active
     * global transaction.
     */
    private final boolean isGlobalTransaction() throws SQLException
    {
        return(xaResource != null && xaResource.isGlobalTx());
    }

    // Wraps the given connection; the owner is notified when the connection is closed.
    DelegateConnection(Connection conn, ConnectionOwner owner, int isolation)
    {
        // The isolation value is passed to the base class.
        super(isolation);
        this.connection = conn;
        // owner may be null, in which case doClose only closes statements.
        this.pool = owner;
    }

    /**
     * A closed connection hands out none of its cached statements.
     */
    DelegateStatement findStatement(String key, int hash) throws SQLException
    {
        if (connection == null)
        {
            SqlState.connectionHasBeenClosed();
        }
        return super.findStatement(key, hash);
    }

    /**
     * Creates a delegate statement.
     * @param creator which createStatement variant of the underlying connection to call
     * @param type result set type of the statement
     * @param concurrency what the statement can update
     * @param holdability what the statement will hold on commit
     * @throws SQLException error
     * @see Connection
     */
    synchronized DelegateStatement createDelegateStatement(int creator, int type, int concurrency, int holdability) throws SQLException
    {
        // Cache statements by their arguments.
        char[] key = {(char)(type >> 16), (char)type, (char)(concurrency >> 16), (char)concurrency, (char)(holdability >> 16), (char)holdability};
        // Each int is split into its high and low 16-bit halves, giving six chars. Example:
        // TYPE_FORWARD_ONLY (1003), CONCUR_READ_ONLY (1007) and HOLD_CURSORS_OVER_COMMIT (1) give
        // the chars 0, 1003, 0, 1007, 0, 1.
        String newKey = new String(key);
        int hashKey = DelegateBase.hashKey(newKey);
        DelegateStatement statement = findStatement(newKey, hashKey);
        if (statement == null)
        {
            Statement stmt;
            switch (creator)
            {
                // Creator 0 uses the driver defaults and ignores the arguments, although they
                // still form the key.
                case 0:
                    stmt = connection.createStatement();
                    break;
                case 1:
                case 2:
                    stmt = connection.createStatement(type, concurrency);
                    break;
                // Any creator other than 0, 1 or 2 passes all three arguments.
                default:
                    stmt = connection.createStatement(type, concurrency, holdability);
                    break;
            }

            statement = new DelegateStatement(this, newKey, hashKey);
            statement.setDelegate(stmt);
            cacheStatement(statement);
            // A newly created statement starts inactive. A cached one is returned with its flag
            // unchanged.
            statement.active = false;
        }
        return statement;
    }

    public synchronized DatabaseMetaData getMetaData() throws SQLException
    {
        return connection.getMetaData();
    }

    /**
     * Creates a callable statement on the underlying connection.
     * @param sql SQL text
     * @return callable statement
     * @throws java.sql.SQLException exception
     */
    public synchronized CallableStatement prepareCall(String sql) throws SQLException
    {
        return connection.prepareCall(sql);
    }

    // The remaining Connection methods delegate to the underlying connection.

    public Clob createClob() throws SQLException
    {
        return connection.createClob();
    }

    public Blob createBlob() throws SQLException
    {
        return connection.createBlob();
    }

    public NClob createNClob() throws SQLException
    {
        return connection.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        return connection.createSQLXML();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        return connection.createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        return connection.createStruct(typeName, attributes);
    }

    public boolean isValid(int timeout) throws SQLException
    {
        return connection.isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        synchronized (this)
        {
            connection.setClientInfo(name, value);
        }
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        synchronized (this)
        {
            connection.setClientInfo(properties);
        }
    }

    public String getClientInfo(String name) throws SQLException
    {
        synchronized (this)
        {
            return connection.getClientInfo(name);
        }
    }

    public Properties getClientInfo() throws SQLException
    {
        synchronized (this)
        {
            return connection.getClientInfo();
        }
    }

    public void setSchema(String schema) throws SQLException
    {
        synchronized (this)
        {
            connection.setSchema(schema);
        }
    }

    public String getSchema() throws SQLException
    {
        synchronized (this)
        {
            return connection.getSchema();
        }
    }

    /**
     * The call goes to the driver connection only; the owner is not notified and the references
     * are kept.
     */
    public void abort(Executor executor) throws SQLException
    {
        synchronized (this)
        {
            connection.abort(executor);
        }
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        synchronized (this)
        {
            connection.setNetworkTimeout(executor, milliseconds);
        }
    }

    public int getNetworkTimeout() throws SQLException
    {
        synchronized (this)
        {
            return connection.getNetworkTimeout();
        }
    }

    /**
     * Answered by the driver connection, so this wrapper itself is never what gets unwrapped or
     * reported.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        synchronized (this)
        {
            return connection.unwrap(iface);
        }
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        synchronized (this)
        {
            return connection.isWrapperFor(iface);
        }
    }

}
