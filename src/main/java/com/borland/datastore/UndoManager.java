package com.borland.datastore;

import java.util.Vector;

/**
 * Logical rollback of a store: undoes row operations through the tables, as TxLog.applyRollback
 * reads them back. It also keeps the logs that marked touched rows.
 */
class UndoManager {
  private final Vector logs = new Vector();

  synchronized void register(TxLog log) {
    if (!logs.contains(log))
      logs.addElement(log);
  }

  void undoInsert(DataStoreConnection c, int tableId, byte[] key, int off, int len) {
    tree(c, tableId).undoInsert(key, off, len);
  }

  void undoDelete(DataStoreConnection c, int tableId, byte[] key, int off, int len) {
    tree(c, tableId).undoDelete(key, off, len);
  }

  /**
   * The tree whose root page is tableId, opened from its root, working in c's transaction. New
   * pages get the stream flags the root carries.
   */
  private static IndexStorage tree(DataStoreConnection c, int tableId) {
    StreamProperties p = new StreamProperties();
    p.id = tableId;
    p.pageManager = c.dataStore.mainLocator;
    p.pageFlags = p.pageManager.readPage(tableId, null).data[9] & 0x11;
    IndexStorage s = new IndexStorage(p, null);
    s.transaction = c.accessState;
    return s;
  }

  void undoUpdate(DataStoreConnection c, PendingOp op) {
    // body: BTREE
    TxException.physUndoNeeded();
  }

  void undoFileWrite(DataStoreConnection c, int streamId, byte[] image, int off, int len,
                     int streamOffset, int streamLength) {
    // body: BTREE
    TxException.physUndoNeeded();
  }

  void undoNewStream(DataStoreConnection c, int blockId) {
    // body: BTREE
    TxException.physUndoNeeded();
  }

  void undoAppendBlock(DataStoreConnection c, int tableId, int nextBlock) {
    // body: BTREE
    TxException.physUndoNeeded();
  }
}
