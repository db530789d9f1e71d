package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;

import java.util.Locale;
import java.util.Vector;

/**
 * Groups the storage data sets that use the same store name, and chains
 * such groups in a list.
 */
class ConnectionHook {
  Locale locale;
  /**
   * Member whose columns, store name and locale describe the group; set by bindStorage.
   */
  private StorageDataSet primary;
  String storeName;
  StorageDataSet[] members;
  /**
   * Next group in a singly linked list; linkGroup adds at the head.
   */
  private ConnectionHook next;
  CursorSource listener;
  boolean closing;
  private Column[] columns;

  /**
   * Returns whether operator may use this group: true if it is the first
   * member or the first member is closed, else whether the columns match.
   */
  final boolean canAccess(BlobLocator source, StorageDataSet operator) {
    if (members.length > 0 &&
        (members[0] == operator || !members[0].isOpen())) {
      return true;
    }
    return source.isCompatible(operator, getColumns(), false);
  }

  public final Column[] cloneColumns() {
    return primary.cloneColumns();
  }

  final Column[] getColumns() {
    return primary.getColumns();
  }

  final boolean isPrimary(StorageDataSet operant) {
    return operant == primary;
  }

  final Column getColumn(String columnName) {
    return primary.getColumn(columnName);
  }

  final void reopenSiblings(StorageDataSet opName) {
    // Only closed members on opName's store are reopened. A single-member group is skipped.
    if (members.length > 1) {
      for (int ii = 0; ii < members.length; ++ii) {
        if (members[ii] != opName && !members[ii].isOpen() &&
            members[ii].getStore() == opName.getStore()) {
          members[ii].open();
        }
      }
    }
  }

  private final int removeMember(StorageDataSet operator) {
    // With more than one member, operator must be in members; otherwise the copy overruns the
    // shorter array. With one member or none, the listener is released and the group emptied,
    // whatever member is passed.
    if (members != null && members.length > 1) {
      StorageDataSet[] storages = new StorageDataSet[members.length - 1];
      int ndx = 0;
      for (int ii = 0; ii < members.length; ++ii) {
        if (members[ii] != operator) {
          storages[ndx++] = members[ii];
        }
      }
      members = storages;
      return members.length;
    } else {
      clearListener(operator);
      members = null;
      return 0;
    }
  }

  final void addMember(StorageDataSet operator) {
    if (members == null) {
      members = new StorageDataSet[1];
    } else {
      // The array grows by one on every add, and duplicates are not checked.
      StorageDataSet[] storages = new StorageDataSet[members.length + 1];
      for (int ii = 0; ii < members.length; ++ii) {
        storages[ii] = members[ii];
      }
      members = storages;
    }
    members[members.length - 1] = operator;
  }

  final boolean containsMember(StorageDataSet operator) {
    if (members != null) {
      for (int ii = 0; ii < members.length; ++ii) {
        if (members[ii] == operator) return true;
      }
    }
    return false;
  }

  /**
   * Closes the other member tables with the passed close mode, or removes
   * operator from the group.
   * @param operator the member being closed
   * @param mode the close mode
   * @param data whether a mode 7 close keeps the member in the group
   * @param localBroadcast whether to clear the listener
   * @return the number of members
   */
  final int closeMembers(StorageDataSet operator, int mode, boolean data,
                         boolean localBroadcast) {
    if (members.length < 2) {
      // A single-member group in mode 7 keeps its member, but releases the listener and reports 0.
      if (mode == 7) {
        clearListener(operator);
        return 0;
      }
      if (localBroadcast) {
        clearListener(operator);
      }
      return members.length;
    } else {
      // Mode 7 without data drops operator and makes the first remaining member primary.
      if (mode == 7 && !data) {
        removeMember(operator);
        bindStorage(members[0]);
      } else {
        for (int ii = 0; ii < members.length; ++ii) {
          if (members[ii] != operator) {
            MatrixData.closeStorage(members[ii], mode, localBroadcast);
          }
        }
        if (localBroadcast) {
          clearListener(operator);
        }
      }
      return members.length;
    }
  }

  final void closeOthers(StorageDataSet operant, int mode,
                         boolean shallow) {
    StorageDataSet[] storages = members;
    for (int ii = 0; ii < storages.length; ++ii) {
      if (storages[ii] != operant &&
          storages[ii].isOpen()) {
        MatrixData.closeStorage(storages[ii], mode, shallow);
      }
    }
  }

  private final void clearListener(StorageDataSet operant) {
    if (listener != null) {
      listener.release();
      CursorSource old = listener;
      listener = null;
    }
  }

  private final boolean matchesName(String name) {
    return MatrixData.identifierEquals(this.storeName, name);
  }

  final ConnectionHook nextGroup() {
    return next;
  }

  final CursorSource getListener() {
    return listener;
  }

  private final void closeAll() {
    // The count is fixed at the start: with 3 members, members[2], [1] and [0] are closed (a close
    // leaves the member in the group). closing is reset even if a close throws.
    int count = members.length + 1;
    try {
      closing = true;
      while (--count > 0) {
        members[count - 1].close();
      }
    } finally {
      closing = false;
    }
  }

  final void renameStore(String source, String dest) {
    // Only the first group in the chain whose name matches is renamed.
    if (matchesName(source)) {
      closeAll();
      storeName = dest;
    } else if (next != null) {
      next.renameStore(source, dest);
    }
  }

  final void dropStore(String name) {
    // Only the first group in the chain whose name matches is closed.
    if (matchesName(name)) {
      closeAll();
    } else if (next != null) {
      next.dropStore(name);
    }
  }

  final void openMembers(DataStoreConnection conn) {
    for (int ii = 0; ii < members.length; ++ii) {
      if (conn != null &&
          members[ii].getStorageDataSet().getStore() != conn) {
        continue;
      }
      members[ii].open();
      // one that was open reads its rows again, as the rollback changed them
      MatrixData.processDataChanged(members[ii]);
    }
    if (next != null) {
      next.openMembers(conn);
    }
  }

  final void handleEvent(DataStoreConnection conn, int id) {
    switch (id) {
      case 2:
        // Event 2 closes all members with mode 8 once the committed transaction is complete,
        // unless the database is shutting down.
        if (listener != null && conn.committedTx.completed &&
            !conn.dataStore.closing) {
          closeStorages();
        }
        break;

      case 3:
        // Event 3 refreshes the members while a listener exists and the transaction is incomplete.
        // Otherwise the table is dropped when absent, or all groups are reopened.
        if (listener != null && !conn.committedTx.completed) {
          for (int ii = 0; ii < members.length; ++ii) {
            MatrixData.processDataChanged(members[ii]);
          }
        } else if (!conn.dataStore.closing) {
          dropTable(conn);
        }
        break;

      default:
        break;
    }
  }

  final void collectOpen(DataStoreConnection conn, Vector collection) {
    StorageDataSet[] storages = members;
    for (int ii = 0; ii < storages.length; ++ii) {
      StorageDataSet storage = storages[ii];
      if (storage.getStore() == conn) {
        if (storage.isOpen()) {
          // Members of conn are closed with mode 8 whether open or not. The group is collected
          // once if any of them was open.
          MatrixData.closeStorage(storage, 8, true);
          if (!collection.contains(this)) {
            collection.addElement(this);
          }
        } else {
          MatrixData.closeStorage(storage, 8, true);
        }
      }
    }
    ConnectionHook hook;
    if ((hook = next) != null) {
      hook.collectOpen(conn, collection);
    }
  }

  final void dropTable(DataStoreConnection conn) {
    if (!conn.tableExists(storeName)) {
      if (members != null) {
        closeAll();
        conn.storageManager.removeTable(conn, storeName);
      }
    } else {
      // openMembers(null) reopens the members of this and every following group.
      openMembers(null);
    }
  }

  private final void closeStorages() {
    for (int ii = 0; ii < members.length; ++ii) {
      MatrixData.closeStorage(members[ii], 8, true);
    }
  }

  /**
   * Closes the members of this and the following hooks that belong to the
   * connection.  Unless persist is set, members that are not open are
   * removed, and the table of a group left without members is removed
   * through locator.
   * @param conn the connection to close, or null for all
   * @param locator removes the tables of emptied groups
   * @param persist whether to close open members with mode 8 instead of
   * closing them, and keep the unopened ones
   * @param combined collects the members that were open, if non-null
   */
  final void closeConnection(DataStoreConnection conn, BlobLocator locator,
                             boolean persist, Vector combined) {
    ConnectionHook pendingDrops = null;
    StorageDataSet[] sets = null;
    Store hop = null;
    Exception error = null;
    ConnectionHook node = this;
    // Only this hook's closing flag is set, though the loop walks every following node.
    closing = true;
    do {
      if ((sets = node.members) != null) {
        pendingDrops = null;
        for (int ndx = 0; ndx < sets.length; ++ndx) {
          try {
            if (conn != null &&
                sets[ndx].getStorageDataSet().getStore() != conn) {
              continue;
            }
            if (sets[ndx].isOpen()) {
              if (combined != null) {
                combined.addElement(sets[ndx]);
              }
              if (persist) {
                MatrixData.closeStorage(sets[ndx], 8, true);
              } else {
                sets[ndx].close();
              }
            } else if (!persist) {
              hop = sets[ndx].getStore();
              StreamHandle handle = null;
              if (conn != null && conn.dataStore.handleManager != null) {
                handle = conn.dataStore.handleManager.getHandle(conn, node.storeName, 1, 0);
                handle.attach(conn);
              }
              // removeMember replaces node.members, but the loop keeps iterating the earlier array
              // in sets.
              if (node.removeMember(sets[ndx]) > 0) {
                node.bindStorage(node.members[0]);
              } else {
                pendingDrops = node;
              }
              if (handle != null) {
                handle.detach(conn, false);
              }
            }
          } catch (Exception newEx) {
            if (newEx instanceof DataStoreException) {
              // Error code 2013 is rethrown at once, ending the walk. Other errors are collected.
              if (((DataStoreException) newEx).getErrorCode() == 2013) {
                throw (DataStoreException) newEx;
              }
            }
            // Only the first error is kept. The failing member is cancelled and closed, further
            // failures are ignored, and the walk goes on.
            if (error == null) {
              error = newEx;
            }
            try {
              sets[ndx].cancel();
              sets[ndx].close();
            } catch (Exception ignore) {}
          }
        }
      }
      node = node.next;
      if (pendingDrops != null) {
        // The emptied group's table is removed after moving on, through the store of the last
        // member removed.
        locator.removeTable((DataStoreConnection) hop, pendingDrops.storeName);
      }
    } while (node != null);
    closing = false;
    if (error != null) {
      // Raised only after every node has been processed.
      DataSetException.throwExceptionChain(error);
    }
  }

  final StorageDataSet getPrimary() {
    return primary;
  }

  final void attachStorage(StorageDataSet operator) {
    // Without members or a listener, the group restarts with operator as its only member.
    if (members == null || listener == null) {
      members = new StorageDataSet[1];
      members[0] = operator;
    }
    bindStorage(operator);
  }

  private final void bindStorage(StorageDataSet operator) {
    primary = operator;
    storeName = operator.getStoreName();
    locale = operator.getLocale();
  }

  static final ConnectionHook unlinkGroup(BlobLocator locator, DataStoreConnection conn, ConnectionHook head,
                                          String name) {
    for (ConnectionHook scan, prev = scan = head; scan != null; ) {
      if (scan.matchesName(name)) {
        scan.members = null;
        if (scan == head) {
          head = scan.next;
        } else {
          prev.next = scan.next;
        }
        // The handle is removed only when the connection and its database exist.
        if (conn != null && conn.dataStore != null &&
            conn.dataStore.handleManager != null) {
          conn.dataStore.handleManager.removeHandle(conn, name, 1, 0);
        }
        // Returns the new head of the list.
        return head;
      }
      prev = scan;
      scan = scan.next;
    }
    return head;
  }

  static final ConnectionHook linkGroup(ConnectionHook head,
                                        ConnectionHook container) {
    if (head == null) return container;
    // container becomes the new head, and its previous next link is overwritten.
    container.next = head;
    return container;
  }
}
