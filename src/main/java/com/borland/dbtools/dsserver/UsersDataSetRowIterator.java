/*
 * Gives typed get and set access to the columns of a users data set row, one pair per column, each
 * call going straight to the inherited RowIterator accessor with a fixed column name. UsersPanel
 * fills one row per client connection through these setters and then posts it.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.jdbc.ServerConnection;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowIterator;

import java.sql.Timestamp;

public class UsersDataSetRowIterator extends RowIterator {
  public UsersDataSetRowIterator() {
  }

  public void setRemotePortColumn(int setRemotePortColumn) throws
      DataSetException {
    setInt("remotePort", setRemotePortColumn);
  }

  public int getRemotePortColumn() throws DataSetException {
    return getInt("remotePort");
  }

  public void setConnectTimeColumn(Timestamp setConnectTimeColumn) throws
      DataSetException {
    setTimestamp("connectTime", setConnectTimeColumn);
  }

  public Timestamp getConnectTimeColumn() throws DataSetException {
    return getTimestamp("connectTime");
  }

  /**
   * Takes an Object, so any value can be stored; the matching getter casts back to
   * ServerConnection, so storing another type makes that getter throw ClassCastException.
   */
  public void setServerConnection(Object setServerConnection) throws
      DataSetException {
    setObject("serverConnection", setServerConnection);
  }

  public ServerConnection getServerConnectionColumn() throws DataSetException {
    return (ServerConnection) getObject("serverConnection");
  }

  /**
   * Holds the connection's file name, as UsersPanel passes ServerConnection.getFileName here.
   */
  public void setDatabaseColumn(String setDatabaseColumn) throws
      DataSetException {
    setString("database", setDatabaseColumn);
  }

  public String getDatabaseColumn() throws DataSetException {
    return getString("database");
  }

  public void setHostNameColumn(String setHostNameColumn) throws
      DataSetException {
    setString("host", setHostNameColumn);
  }

  public String getHostNameColumn() throws DataSetException {
    return getString("host");
  }

  public void setIpColumn(String setIpColumn) throws DataSetException {
    setString("ip", setIpColumn);
  }

  public String getIpColumn() throws DataSetException {
    return getString("ip");
  }

  public void setUserColumn(String setUserColumn) throws DataSetException {
    setString("user", setUserColumn);
  }

  public String getUserColumn() throws DataSetException {
    return getString("user");
  }

}
