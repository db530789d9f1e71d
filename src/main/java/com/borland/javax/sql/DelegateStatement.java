/*
 * Wraps one driver statement for a DelegateConnection and passes almost every JDBC call straight
 * to it. Execution and batch calls set the active flag, and close() reads that flag to decide
 * whether the driver statement needs resetting before reuse. DelegateBase keeps these wrappers in
 * a singly linked list through next and looks them up by hash and then key. The driver statement
 * arrives through setDelegate after construction, and only closeDelegate, called from
 * DelegateBase.closeStatements when the cache is emptied, really closes it.
 */
package com.borland.javax.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A statement handed out by a DelegateConnection. It forwards to the driver's statement; close()
 * ends the statement's work but leaves the driver's statement open in the connection's cache,
 * where the next request with the same key finds it.
 */
class DelegateStatement implements PreparedStatement
{
    /**
     * Cache key compared with equals in DelegateBase.findStatement, only after hash has matched;
     * it is either the SQL text or a key built from result set type, concurrency and holdability.
     */
    final String key;
    /**
     * Precomputed hash of key (DelegateBase.hashKey returns key.hashCode()), so the cache lookup
     * can skip most entries without a string comparison.
     */
    final int hash;
    /**
     * True once the statement was executed or given batch rows since it was handed out or last closed.
     */
    boolean active;
    /**
     * Link to the next cached statement; DelegateBase.cacheStatement pushes new entries at the
     * head, so the list runs newest first.
     */
    DelegateStatement next;
    /**
     * Returned from getConnection, so callers get the delegate connection back and not the
     * driver's.
     */
    private final DelegateConnection connection;
    /**
     * The driver statement; it stays null until setDelegate runs, so setDelegate must come before
     * any other call.
     */
    private Statement statement;

    /**
     * Leaves the driver statement unset; whoever creates the wrapper supplies it through
     * setDelegate.
     */
    DelegateStatement(DelegateConnection connection, String key, int hash)
    {
        this.connection = connection;
        this.key = key;
        this.hash = hash;
    }

    /**
     * Replaces the driver statement without closing any earlier one.
     */
    void setDelegate(Statement statement)
    {
        this.statement = statement;
    }

    /**
     * Narrows the driver statement for the PreparedStatement-only methods; when the driver
     * statement is a plain Statement, the cast throws ClassCastException.
     */
    private PreparedStatement prepared()
    {
        return (PreparedStatement)statement;
    }

    /**
     * Clears active first, then closes the driver statement; any SQLException from the close goes
     * to DelegateBase.closeStatements, which keeps closing the rest and rethrows the last error.
     */
    void closeDelegate() throws SQLException
    {
        active = false;
        statement.close();
    }

    /**
     * Resets the statement for its next user while the driver statement stays open and cached; if
     * nothing was executed or batched since the last reset, there is nothing to undo and it
     * returns at once.
     */
    public void close() throws SQLException
    {
        if (active)
        {
            // Clearing the flag before the reset steps means a repeated close() returns
            // immediately.
            active = false;
            // Closes the current result set so the next user of this cached statement does not
            // inherit an open cursor.
            ResultSet result = statement.getResultSet();
            if (result != null)
            {
                result.close();
            }
            // Drops rows queued with addBatch so they are not sent with the next user's batch.
            statement.clearBatch();
            // Parameters exist only on prepared statements; a plain Statement skips this step.
            if (statement instanceof PreparedStatement)
            {
                prepared().clearParameters();
            }
        }
    }

    /**
     * Reflects the driver statement, which close() leaves open, so close() alone does not make
     * this return true.
     */
    public boolean isClosed() throws SQLException
    {
        return statement.isClosed();
    }

    public Connection getConnection() throws SQLException
    {
        return connection;
    }

    /**
     * Checks the driver statement itself before asking it to unwrap further; this wrapper is never
     * the result, so unwrap(PreparedStatement.class) yields the driver's statement.
     */
    public Object unwrap(Class iface) throws SQLException
    {
        if (iface.isInstance(statement))
        {
            return iface.cast(statement);
        }
        return statement.unwrap(iface);
    }

    /**
     * Uses the same two checks as unwrap, so the answer always agrees with whether unwrap
     * succeeds.
     */
    public boolean isWrapperFor(Class iface) throws SQLException
    {
        return iface.isInstance(statement) || statement.isWrapperFor(iface);
    }

    /**
     * The flag is set before forwarding, so even when the driver throws, close() still resets the
     * statement.
     */
    public boolean execute() throws SQLException
    {
        active = true;
        return prepared().execute();
    }

    /**
     * Parameter setters do not mark the statement active; only execution and batch calls do, and
     * close() looks only at that flag.
     */
    public void setBoolean(int p0, boolean p1) throws SQLException
    {
        prepared().setBoolean(p0, p1);
    }

    public void setByte(int p0, byte p1) throws SQLException
    {
        prepared().setByte(p0, p1);
    }

    public void setShort(int p0, short p1) throws SQLException
    {
        prepared().setShort(p0, p1);
    }

    public void setInt(int p0, int p1) throws SQLException
    {
        prepared().setInt(p0, p1);
    }

    public void setLong(int p0, long p1) throws SQLException
    {
        prepared().setLong(p0, p1);
    }

    public void setFloat(int p0, float p1) throws SQLException
    {
        prepared().setFloat(p0, p1);
    }

    public void setDouble(int p0, double p1) throws SQLException
    {
        prepared().setDouble(p0, p1);
    }

    public void setURL(int p0, URL p1) throws SQLException
    {
        prepared().setURL(p0, p1);
    }

    public void setArray(int p0, Array p1) throws SQLException
    {
        prepared().setArray(p0, p1);
    }

    public void setTime(int p0, Time p1, Calendar p2) throws SQLException
    {
        prepared().setTime(p0, p1, p2);
    }

    public void setTime(int p0, Time p1) throws SQLException
    {
        prepared().setTime(p0, p1);
    }

    public void setDate(int p0, Date p1, Calendar p2) throws SQLException
    {
        prepared().setDate(p0, p1, p2);
    }

    public void setDate(int p0, Date p1) throws SQLException
    {
        prepared().setDate(p0, p1);
    }

    /**
     * Marks active so close() later closes the result set returned here.
     */
    public ResultSet executeQuery() throws SQLException
    {
        active = true;
        return prepared().executeQuery();
    }

    /**
     * Marks active before the update runs, the same as the other execution calls.
     */
    public int executeUpdate() throws SQLException
    {
        active = true;
        return prepared().executeUpdate();
    }

    public void setNull(int p0, int p1) throws SQLException
    {
        prepared().setNull(p0, p1);
    }

    public void setNull(int p0, int p1, String p2) throws SQLException
    {
        prepared().setNull(p0, p1, p2);
    }

    public void setBigDecimal(int p0, BigDecimal p1) throws SQLException
    {
        prepared().setBigDecimal(p0, p1);
    }

    public void setString(int p0, String p1) throws SQLException
    {
        prepared().setString(p0, p1);
    }

    public void setBytes(int p0, byte[] p1) throws SQLException
    {
        prepared().setBytes(p0, p1);
    }

    public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException
    {
        prepared().setTimestamp(p0, p1, p2);
    }

    public void setTimestamp(int p0, Timestamp p1) throws SQLException
    {
        prepared().setTimestamp(p0, p1);
    }

    public void setAsciiStream(int p0, InputStream p1) throws SQLException
    {
        prepared().setAsciiStream(p0, p1);
    }

    public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException
    {
        prepared().setAsciiStream(p0, p1, p2);
    }

    public void setAsciiStream(int p0, InputStream p1, long p2) throws SQLException
    {
        prepared().setAsciiStream(p0, p1, p2);
    }

    public void setUnicodeStream(int p0, InputStream p1, int p2) throws SQLException
    {
        prepared().setUnicodeStream(p0, p1, p2);
    }

    public void setBinaryStream(int p0, InputStream p1) throws SQLException
    {
        prepared().setBinaryStream(p0, p1);
    }

    public void setBinaryStream(int p0, InputStream p1, long p2) throws SQLException
    {
        prepared().setBinaryStream(p0, p1, p2);
    }

    public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException
    {
        prepared().setBinaryStream(p0, p1, p2);
    }

    /**
     * Forwards directly; close() clears parameters again only when the statement is active.
     */
    public void clearParameters() throws SQLException
    {
        prepared().clearParameters();
    }

    public void setObject(int p0, Object p1) throws SQLException
    {
        prepared().setObject(p0, p1);
    }

    public void setObject(int p0, Object p1, int p2, int p3) throws SQLException
    {
        prepared().setObject(p0, p1, p2, p3);
    }

    public void setObject(int p0, Object p1, int p2) throws SQLException
    {
        prepared().setObject(p0, p1, p2);
    }

    /**
     * Marks active so close() clears the queued batch rows.
     */
    public void addBatch() throws SQLException
    {
        active = true;
        prepared().addBatch();
    }

    public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException
    {
        prepared().setCharacterStream(p0, p1, p2);
    }

    public void setCharacterStream(int p0, Reader p1) throws SQLException
    {
        prepared().setCharacterStream(p0, p1);
    }

    public void setCharacterStream(int p0, Reader p1, long p2) throws SQLException
    {
        prepared().setCharacterStream(p0, p1, p2);
    }

    public void setRef(int p0, Ref p1) throws SQLException
    {
        prepared().setRef(p0, p1);
    }

    public void setBlob(int p0, Blob p1) throws SQLException
    {
        prepared().setBlob(p0, p1);
    }

    public void setBlob(int p0, InputStream p1) throws SQLException
    {
        prepared().setBlob(p0, p1);
    }

    public void setBlob(int p0, InputStream p1, long p2) throws SQLException
    {
        prepared().setBlob(p0, p1, p2);
    }

    public void setClob(int p0, Clob p1) throws SQLException
    {
        prepared().setClob(p0, p1);
    }

    public void setClob(int p0, Reader p1, long p2) throws SQLException
    {
        prepared().setClob(p0, p1, p2);
    }

    public void setClob(int p0, Reader p1) throws SQLException
    {
        prepared().setClob(p0, p1);
    }

    /**
     * Forwarded through the cast like the setters.
     */
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return prepared().getMetaData();
    }

    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        return prepared().getParameterMetaData();
    }

    public void setRowId(int p0, RowId p1) throws SQLException
    {
        prepared().setRowId(p0, p1);
    }

    public void setNString(int p0, String p1) throws SQLException
    {
        prepared().setNString(p0, p1);
    }

    public void setNCharacterStream(int p0, Reader p1) throws SQLException
    {
        prepared().setNCharacterStream(p0, p1);
    }

    public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException
    {
        prepared().setNCharacterStream(p0, p1, p2);
    }

    public void setNClob(int p0, Reader p1, long p2) throws SQLException
    {
        prepared().setNClob(p0, p1, p2);
    }

    public void setNClob(int p0, Reader p1) throws SQLException
    {
        prepared().setNClob(p0, p1);
    }

    public void setNClob(int p0, NClob p1) throws SQLException
    {
        prepared().setNClob(p0, p1);
    }

    public void setSQLXML(int p0, SQLXML p1) throws SQLException
    {
        prepared().setSQLXML(p0, p1);
    }

    /**
     * The Statement-interface execution methods call the driver statement directly, not through
     * prepared(), so they also work when the driver statement is a plain Statement.
     */
    public boolean execute(String p0, int p1) throws SQLException
    {
        active = true;
        return statement.execute(p0, p1);
    }

    public boolean execute(String p0, int[] p1) throws SQLException
    {
        active = true;
        return statement.execute(p0, p1);
    }

    public boolean execute(String p0, String[] p1) throws SQLException
    {
        active = true;
        return statement.execute(p0, p1);
    }

    public boolean execute(String p0) throws SQLException
    {
        active = true;
        return statement.execute(p0);
    }

    /**
     * Cancelling leaves the active flag unchanged; close() still decides from earlier executions.
     */
    public void cancel() throws SQLException
    {
        statement.cancel();
    }

    public ResultSet executeQuery(String p0) throws SQLException
    {
        active = true;
        return statement.executeQuery(p0);
    }

    public int executeUpdate(String p0, int p1) throws SQLException
    {
        active = true;
        return statement.executeUpdate(p0, p1);
    }

    public int executeUpdate(String p0, int[] p1) throws SQLException
    {
        active = true;
        return statement.executeUpdate(p0, p1);
    }

    public int executeUpdate(String p0) throws SQLException
    {
        active = true;
        return statement.executeUpdate(p0);
    }

    public int executeUpdate(String p0, String[] p1) throws SQLException
    {
        active = true;
        return statement.executeUpdate(p0, p1);
    }

    public void addBatch(String p0) throws SQLException
    {
        active = true;
        statement.addBatch(p0);
    }

    public int getMaxFieldSize() throws SQLException
    {
        return statement.getMaxFieldSize();
    }

    public void setMaxFieldSize(int p0) throws SQLException
    {
        statement.setMaxFieldSize(p0);
    }

    public int getMaxRows() throws SQLException
    {
        return statement.getMaxRows();
    }

    public void setMaxRows(int p0) throws SQLException
    {
        statement.setMaxRows(p0);
    }

    public void setEscapeProcessing(boolean p0) throws SQLException
    {
        statement.setEscapeProcessing(p0);
    }

    public int getQueryTimeout() throws SQLException
    {
        return statement.getQueryTimeout();
    }

    public void setQueryTimeout(int p0) throws SQLException
    {
        statement.setQueryTimeout(p0);
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return statement.getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        statement.clearWarnings();
    }

    public void setCursorName(String p0) throws SQLException
    {
        statement.setCursorName(p0);
    }

    /**
     * Returns the driver's result set, the same object that close() closes when the statement is
     * active.
     */
    public ResultSet getResultSet() throws SQLException
    {
        return statement.getResultSet();
    }

    public int getUpdateCount() throws SQLException
    {
        return statement.getUpdateCount();
    }

    public boolean getMoreResults(int p0) throws SQLException
    {
        return statement.getMoreResults(p0);
    }

    public boolean getMoreResults() throws SQLException
    {
        return statement.getMoreResults();
    }

    public void setFetchDirection(int p0) throws SQLException
    {
        statement.setFetchDirection(p0);
    }

    public int getFetchDirection() throws SQLException
    {
        return statement.getFetchDirection();
    }

    public void setFetchSize(int p0) throws SQLException
    {
        statement.setFetchSize(p0);
    }

    public int getFetchSize() throws SQLException
    {
        return statement.getFetchSize();
    }

    public int getResultSetConcurrency() throws SQLException
    {
        return statement.getResultSetConcurrency();
    }

    public int getResultSetType() throws SQLException
    {
        return statement.getResultSetType();
    }

    /**
     * Forwards without touching active, so a later close() still runs its reset if the statement
     * was used.
     */
    public void clearBatch() throws SQLException
    {
        statement.clearBatch();
    }

    /**
     * Marks active before running the batch, so close() clears the batch and any result set even
     * after a failure.
     */
    public int[] executeBatch() throws SQLException
    {
        active = true;
        return statement.executeBatch();
    }

    /**
     * Generated keys come from the driver statement, which close() does not clear.
     */
    public ResultSet getGeneratedKeys() throws SQLException
    {
        return statement.getGeneratedKeys();
    }

    public int getResultSetHoldability() throws SQLException
    {
        return statement.getResultSetHoldability();
    }

    /**
     * Forwarded only; the caching here does not read this setting.
     */
    public void setPoolable(boolean p0) throws SQLException
    {
        statement.setPoolable(p0);
    }

    public boolean isPoolable() throws SQLException
    {
        return statement.isPoolable();
    }

    /**
     * Forwarded; only the driver decides when, if ever, it closes the statement.
     */
    public void closeOnCompletion() throws SQLException
    {
        statement.closeOnCompletion();
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        return statement.isCloseOnCompletion();
    }
}
