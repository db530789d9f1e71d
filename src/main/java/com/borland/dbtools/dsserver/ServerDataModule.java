/*
 * Holds the shared table definitions behind the server tool's user and database views.
 * usersDataSet describes each connection by user, ip, host, database, connect time, remote port
 * and a hidden connection value, and databasesDataSet pairs a database with a use count. The
 * constructor creates every Column, then defineColumns gives each a name, type and caption from
 * the resource table and attaches them to the two sets. Static getters reach the sets through one
 * lazily created module, and the row-iterator getters bind an iterator to those sets on first
 * request.
 */
package com.borland.dbtools.dsserver;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataModule;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TableDataSet;

public class ServerDataModule implements DataModule {

  /**
   * These are the columns' internal names. They are distinct from the visible captions, which come
   * from the resource table and change with it.
   */
  static final String USE_COUNT_COLUMN = "useCount";
  static final String REMOTE_PORT_COLUMN = "remotePort";
  static final String CONNECT_TIME_COLUMN = "connectTime";
  static final String SERVER_CONNECTION_COLUMN = "serverConnection";
  static final String EVENT_COLUMN = "event";
  static final String TIME_COLUMN = "time";
  static final String HOST_COLUMN = "host";
  static final String IP_COLUMN = "ip";
  static final String DATABASE_COLUMN = "database";
  static final String USER_COLUMN = "user";

  Column useCountColumn;
  DatabasesDataSetRowIterator databasesRowIterator;
  TableDataSet databasesDataSet;

  Column remotePortColumn;
  Column timeColumn;
  Column connectTimeColumn;
  Column serverConnectionColumn;

  Column databaseColumn;
  Column hostColumn;
  Column ipColumn;
  Column userColumn;
  UsersDataSetRowIterator usersRowIterator;
  TableDataSet usersDataSet = new TableDataSet();

  private void defineColumns() throws Exception {
    timeColumn.setColumnName(TIME_COLUMN);
    // Types are passed as the library's numeric type codes as they stand. Both time columns share
    // one code, and the database, ip, host and user columns share another.
    timeColumn.setDataType(15);
    timeColumn.setCaption(Res.a.getString(46));

    connectTimeColumn.setColumnName(CONNECT_TIME_COLUMN);
    connectTimeColumn.setDataType(15);
    connectTimeColumn.setCaption(Res.a.getString(12));

    databaseColumn.setCaption(Res.a.getString(11));
    databaseColumn.setColumnName(DATABASE_COLUMN);
    databaseColumn.setDataType(16);

    ipColumn.setCaption(Res.a.getString(45));
    ipColumn.setColumnName(IP_COLUMN);
    ipColumn.setDataType(16);

    hostColumn.setCaption(Res.a.getString(27));
    hostColumn.setColumnName(HOST_COLUMN);
    hostColumn.setDataType(16);

    userColumn.setCaption(Res.a.getString(21));
    userColumn.setColumnName(USER_COLUMN);
    userColumn.setDataType(16);

    serverConnectionColumn.setDataType(17);
    // This column is marked hidden, so users rows carry it without a caption.
    serverConnectionColumn.setHidden(true);
    serverConnectionColumn.setColumnName(SERVER_CONNECTION_COLUMN);

    remotePortColumn.setDataType(4);
    remotePortColumn.setCaption(Res.a.getString(69));
    remotePortColumn.setColumnName(REMOTE_PORT_COLUMN);

    useCountColumn.setDataType(4);
    useCountColumn.setColumnName(USE_COUNT_COLUMN);
    useCountColumn.setCaption(Res.a.getString(70));

    // The order in this array is the field order of every users row.
    usersDataSet.setColumns(new Column[] {
                            userColumn, ipColumn, hostColumn, databaseColumn,
                            connectTimeColumn, remotePortColumn, serverConnectionColumn});

    // The databases set receives a clone of databaseColumn rather than the object already placed
    // in usersDataSet. The two sets therefore hold separate column objects with the same name,
    // type and caption.
    databasesDataSet.setColumns(new Column[] {
                                (Column) databaseColumn.clone(), useCountColumn});
  }

  public DatabasesDataSetRowIterator getDatabasesRowIterator() {
    // The iterator is built once. If binding fails, the field is reset to null, so this call
    // returns null and the next call tries again.
    if (databasesRowIterator == null) {
      databasesRowIterator = new DatabasesDataSetRowIterator();
      try {
        // This binds to the set of the shared module from getDataModule, which is this object only
        // when this is that shared instance.
        databasesRowIterator.bind(getDatabasesDataSet());
      }
      catch (DataSetException ex) {
        databasesRowIterator = null;
      }
    }
    return databasesRowIterator;
  }

  public static TableDataSet getDatabasesDataSet() {
    return getDataModule().databasesDataSet;
  }

  public UsersDataSetRowIterator getUsersRowIterator() {
    if (usersRowIterator == null) {
      usersRowIterator = new UsersDataSetRowIterator();
      try {
        usersRowIterator.bind(getUsersDataSet());
      }
      catch (DataSetException ex) {
        usersRowIterator = null;
      }
    }
    return usersRowIterator;
  }

  public static TableDataSet getUsersDataSet() {
    return getDataModule().usersDataSet;
  }

  private static ServerDataModule dataModule;
  /**
   * The module is created on first call. Every static getter goes through it, so all callers see
   * the same two data sets.
   */
  public static ServerDataModule getDataModule() {
    if (dataModule == null)
      dataModule = new ServerDataModule();
    return dataModule;
  }

  public ServerDataModule() {
    // Every column must exist before defineColumns runs, because it calls setters on each one.
    // usersDataSet is already built by its field initializer.
    userColumn = new Column();
    ipColumn = new Column();
    hostColumn = new Column();
    databaseColumn = new Column();
    serverConnectionColumn = new Column();
    connectTimeColumn = new Column();
    timeColumn = new Column();
    remotePortColumn = new Column();
    databasesDataSet = new TableDataSet();
    useCountColumn = new Column();
    try {
      // A failure is printed and swallowed, which can leave only some columns defined.
      defineColumns();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
