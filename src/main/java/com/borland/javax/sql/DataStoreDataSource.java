package com.borland.javax.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource over the DataStore driver: connections are opened with the url and the
 * properties of this object (see DataStoreDataSourceUtil for its helpers).
 */
public class DataStoreDataSource extends DataSourceProperties implements DataSource
{
    public Connection getConnection() throws SQLException
    {
        return getConnection(user, password);
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        loadDriver();
        setCredentials(user, password);
        if (isReadOnly())
        {
            properties.put("readonly", "true");
        }
        return DriverManager.getConnection(buildUrl(), properties);
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    public Object unwrap(Class iface) throws SQLException
    {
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
