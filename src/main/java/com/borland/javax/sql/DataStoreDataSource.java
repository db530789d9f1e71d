package com.borland.javax.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * A DataSource over the DataStore driver: connections are opened with the url and the
 * properties of this object (see DataStoreDataSourceUtil for its helpers). As an XADataSource it
 * hands out a JdbcPooledConnection, whose XAResource and DelegateConnection share one connection.
 */
public class DataStoreDataSource extends DataSourceProperties implements DataSource, XADataSource
{
    public XAConnection getXAConnection() throws SQLException
    {
        // Uses the user and password set on this object.
        return getXAConnection(user, password);
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        return new JdbcPooledConnection(this, user, password);
    }

    public Connection getConnection() throws SQLException
    {
        return getConnection(user, password);
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        loadDriver();
        setCredentials(user, password);
        // properties outlives the call, so readonly is set or removed every time; otherwise a true
        // left by an earlier call would stay after read-only is turned off.
        if (isReadOnly())
        {
            properties.put("readonly", "true");
        }
        else
        {
            properties.remove("readonly");
        }
        // a copy: the driver adds the url's options (create, port) to the properties it is given
        return DriverManager.getConnection(buildUrl(), (Properties)properties.clone());
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        // No java.util.logging logger is offered.
        throw new SQLFeatureNotSupportedException();
    }

    public Object unwrap(Class iface) throws SQLException
    {
        // Nothing is wrapped: only interfaces this object itself implements unwrap. The exception
        // message holds only the interface name.
        if (iface.isInstance(this))
        {
            return iface.cast(this);
        }
        throw new SQLException(iface.getName());
    }

    public boolean isWrapperFor(Class iface) throws SQLException
    {
        return iface.isInstance(this);
    }
}
