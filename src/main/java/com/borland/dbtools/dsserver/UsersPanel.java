/*
 * Shows one table row per connected client of a DataStoreServer and keeps it in step with the
 * server's status events. setDataStoreServer moves the panel's listener registration to a new
 * server and empties the shared users data set. serverStatusMessage then inserts a row on a
 * connect event and deletes the matching row on a disconnect event. The table and scroll pane are
 * built in the constructor before initLayout binds the table to the users data set.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.jdbc.DataStoreServer;
import com.borland.datastore.jdbc.ServerStatusEvent;
import com.borland.datastore.jdbc.ServerStatusListener;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadWriteRow;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Timestamp;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class UsersPanel extends JPanel implements ServerStatusListener {
  DataStoreServer dataStoreServer;
  ServerDataModule dataModule;

  JdbTable table;
  TableScrollPane scrollPane;

  GridBagLayout layout = new GridBagLayout();

  /**
   * Needs table and scrollPane already created, which the constructor does first; the scroll pane
   * sits at grid cell 0,0 with weights 1.0 and BOTH fill, so it takes the whole panel.
   */
  void initLayout() throws Exception {
    dataModule = ServerDataModule.getDataModule();

    setLayout(layout);

    table.setDataSet(ServerDataModule.getUsersDataSet());

    add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.BOTH,
                                           new Insets(0, 0, 0, 0), 0, 0));
    ( (JScrollPane) scrollPane).getViewport().add(table, null);

  }

  /**
   * Adds a row to the users data set when a client connects and removes it
   * when the client disconnects.
   */
  public synchronized void serverStatusMessage(ServerStatusEvent event) {
    switch (event.getStatusCode()) {

      case 4: // client connected
        try {
          // A new row is inserted, every column is filled from the event's ServerConnection, and
          // post commits it; an exception at any step abandons the handler silently.
          UsersDataSetRowIterator row = dataModule.getUsersRowIterator();
          row.insertRow();
          row.setUserColumn(event.getServerConnection().getUserName());
          row.setIpColumn(event.getServerConnection().getInetAddress().getHostAddress());
          row.setHostNameColumn(event.getServerConnection().getInetAddress().getHostName());
          row.setDatabaseColumn(event.getServerConnection().getFileName());
          row.setServerConnection(event.getServerConnection());
          row.setConnectTimeColumn(new Timestamp(System.currentTimeMillis()));
          row.setRemotePortColumn(event.getServerConnection().getPort());
          row.post();
        }
        catch (Exception e) {
        }
        break;
      case 5: // client disconnected
        try {
          // A DataRow holding only the serverConnection column serves as the search key, so the
          // located row is the one whose stored object matches the disconnecting connection.
          ReadWriteRow row = new DataRow(ServerDataModule.getUsersDataSet(),
                                           "serverConnection");
          row.setObject("serverConnection", event.getServerConnection());
          if (ServerDataModule.getUsersDataSet().locate(row, 32)) {
            ServerDataModule.getUsersDataSet().deleteRow();
          }
        }
        catch (Exception e) {
        }
        break;
      default:
        break;
    }
  }

  public void setDataStoreServer(DataStoreServer dataStoreServer) {
    if (this.dataStoreServer != null)
      this.dataStoreServer.removeServerStatusListener(this);
    this.dataStoreServer = dataStoreServer;

    try {
      if (ServerDataModule.getUsersDataSet().isOpen()) {
        ServerDataModule.getUsersDataSet().deleteAllRows();
      }
    }
    catch (Exception E) {}

    if (this.dataStoreServer != null)
      this.dataStoreServer.addServerStatusListener(this);
  }

  public UsersPanel() {
    scrollPane = new TableScrollPane();
    table = new JdbTable();
    try {
      initLayout();
    }
    catch (Exception e) {}
  }
}
