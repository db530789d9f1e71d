package com.borland.javax.sql;

import com.borland.datastore.javax.sql.JXAResource;
import com.borland.datastore.jdbc.BConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * The pooled (XA) connection of a DataStoreDataSource: one physical connection with its
 * XAResource. getConnection hands out a DelegateConnection over it, which tells this owner,
 * and so the listeners, when its user closes it.
 */
public class JdbcPooledConnection implements XAConnection, ConnectionOwner
{
    private Connection physical;
    private DelegateConnection handle;
    private JXAResource xaResource;
    /**
     * A Vector, so adds and removes are synchronized. connectionClosed copies it to an array
     * first, so a listener may remove itself while being called.
     */
    private Vector listeners = new Vector();

    JdbcPooledConnection(DataStoreDataSource dataSource, String user, String password) throws SQLException
    {
        physical = dataSource.getConnection(user, password);
        // The handle is built before the XAResource, which takes it, and then gets the resource
        // back. The isolation read here is carried to every later handle through handle.isolation.
        handle = new DelegateConnection(physical, this, physical.getTransactionIsolation());
        // Throws ClassCastException if the data source's connection is not a BConnection.
        xaResource = JXAResource.create((BConnection)physical, handle, dataSource);
        handle.xaResource = xaResource;
    }

    /**
     * Hands out a new DelegateConnection; one still open from an earlier call is closed first.
     */
    public synchronized Connection getConnection() throws SQLException
    {
        handle.doClose(false);
        return newHandle();
    }

    /**
     * A new DelegateConnection over the physical one; the XAResource restores auto-commit through
     * it when a branch ends, so it never keeps a closed one.
     */
    private DelegateConnection newHandle()
    {
        // Keeps the isolation of the handle it replaces.
        handle = new DelegateConnection(physical, this, handle.isolation);
        handle.xaResource = xaResource;
        xaResource.setDelegate(handle);
        return handle;
    }

    public XAResource getXAResource() throws SQLException
    {
        return xaResource;
    }

    public synchronized void close() throws SQLException
    {
        xaResource.close(); // ends a branch still active, through the open handle
        handle.doClose(false);
        // The physical connection goes last, after the branch and the handle that use it.
        physical.close();
    }

    /**
     * Called when the user closes the handed-out connection. The physical connection stays open.
     */
    public void connectionClosed() throws SQLException
    {
        newHandle(); // a branch still active goes on; its end needs an open handle
        Object[] list = listeners.toArray();
        ConnectionEvent event = new ConnectionEvent(this);
        for (int i = 0; i < list.length; i++)
        {
            ((ConnectionEventListener)list[i]).connectionClosed(event);
        }
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.addElement(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.removeElement(listener);
    }

    /**
     * Statement events are not sent: the DelegateConnection keeps its statements itself.
     */
    public void addStatementEventListener(StatementEventListener listener)
    {
    }

    public void removeStatementEventListener(StatementEventListener listener)
    {
    }
}
