/*
 * Adapts a DataStoreConnection to the StoreInternals calls made by data sets, forwarding most work
 * to the connection's storage manager. Several methods open the connection first and some hold the
 * connection's monitor. A table's duplicate rows live in a companion table named after its store
 * name plus "$DUPS$", which getDuplicates opens and deleteDuplicates deletes and purges. The store
 * field is separate from the connection and is used only by wakeUp and autoShutdown, which do
 * nothing while it is null.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.TableDataSet;

import java.util.Locale;

/**
 * StoreInternals implementation backed by a DataStoreConnection.
**/
public class Internals implements StoreListener, StoreInternals {

// StoreInternals
  public boolean rollback(Object savepoint) {
    return connection.rollback((Savepoint)savepoint);
  }

  public Object setSavepoint(String name) {
    return connection.setSavepoint(name);
  }

  public final void autoShutdown() {
    DataStore ds = store;

    // Shut down the associated datastore when auto shutdown is enabled
    if(ds != null && ds.isAutoShutdown() && ds.closing == false) {

      // The shared DataStoreConnection.dataStoreLock is taken before the store's own monitor, so
      // any code holding both must take them in this same order.
      synchronized(DataStoreConnection.dataStoreLock) {
        synchronized(store) {

          ds.shutdown(false, true);

        }
      }

    }
}

  public final boolean isSortable(Column column) {
    // Any column can be sorted in memory
    return true;
  }

  public static final void flush(DataStoreConnection connection) {
    connection.releaseResources();
  }

  public Object getOpenMonitor(StorageDataSet table) {
    open();
    return connection.lockObject();
  }

  public void deleteDuplicates(StorageDataSet table) {
    // For a table stored as "orders" the companion name is "orders$DUPS$"; it is deleted and then
    // purged.
    String dupName = table.getStoreName() + "$DUPS$";
    open();
    connection.storageManager.deleteTable(connection, dupName);
    connection.storageManager.purgeTable(connection, dupName);
  }

  public StorageDataSet getDuplicates(StorageDataSet table) {
    String dupName = table.getStoreName() + "$DUPS$";
    // Returns null when no duplicates table exists; otherwise the caller gets a new TableDataSet
    // on it, bound to this connection and already opened.
    if (connection.storageManager.tableExists(connection, dupName, -0x8000))
    {
      TableDataSet dups = new TableDataSet();
      dups.setStore(connection);
      dups.setStoreName(dupName);
      dups.open();
      return dups;
    }
    return null;
  }

  public final boolean findListener(StoreListener x) {
    return connection.storageManager.listeners.find(x);
  }

  public void wakeUp() {
    if(store != null)
      store.wakeUp();
  }

  public Locale getLocale() {
    Locale locale = null;
    // The locale stays null while the connection has no storage manager.
    if(connection.storageManager != null) {
      locale = connection.storageManager.getLocale();
    }
    return locale;
  }

  public boolean isDataStore() {
    return(connection.supportsSavepoints());
  }

  public boolean isReadOnly(String name) {
    // Read-only when the rights value has bit 8 clear or the storage manager itself is read-only.
    return ((connection.getRights() & 8) == 0) || connection.storageManager.isReadOnly();
  }

  public boolean exists(StorageDataSet table) {
    synchronized(connection) {
      open();
      return connection.storageManager.tableExists(connection, table.getStoreName(), -0x8000);
    }
  }

  public StorageDataSet[] empty(StorageDataSet table) {
    synchronized(connection) {
      open();
      return connection.storageManager.emptyTable(connection, table);
    }
  }

  public void rename(String tableName, String newTableName) {
    connection.storageManager.renameTable(connection, tableName, newTableName);
  }

  public void updateProperties(StorageDataSet table) {
    synchronized(connection) {
      // Uses tryAcquire on the connection instead of open before updating the table's properties.
      connection.tryAcquire();
      connection.storageManager.updateTableProperties(connection, table);
    }
  }

  public void attach(StorageDataSet table) {
    //** Attach a data set.
    connection.applyDesignerHelp(table);
  }

  public MatrixData open(StorageDataSet table, MatrixData store, int saveRowCnt, int sourceFlags,
      AggManager sourceMgr, boolean update) {
    // The connection is opened before its monitor is taken, unlike exists and empty, which open
    // while holding it.
    open(); // make sure open
    synchronized(connection) {
      return connection.storageManager.openTable(connection, table, store, saveRowCnt, sourceFlags, sourceMgr, update);
    }
  }

  public void open() {
    connection.open();
  }

  DataStore store;
  DataStoreConnection connection;

  Internals(DataStoreConnection connection) {
    this.connection = connection;
  }
}
