package com.borland.datastore;

import java.util.Vector;

/**
 * Logical rollback of a store: undoes row operations through the tables, as TxLog.applyRollback
 * reads them back. It also keeps the logs that marked touched rows.
 */
class UndoManager {
  private final Vector logs = new Vector();

  synchronized void register(TxLog log) {
    // Each log is kept once, even when it registers again from several threads.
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
    // Only bits 0x11 of byte 9 of the root page are carried over to new pages.
    p.pageFlags = p.pageManager.readPage(tableId, null).data[9] & 0x11;
    IndexStorage s = new IndexStorage(p, null);
    s.transaction = c.accessState;
    return s;
  }

  void undoUpdate(DataStoreConnection c, PendingOp op) {
    tree(c, op.tableId).undoUpdate(op.rowKey, op.rowId, op.afterImage, op.dataLength);
  }

  /**
   * Puts image[off..off+len) (none for a write past the end) back at streamOffset of the file
   * stream whose tree is streamId, and its length back to streamLength.
   */
  void undoFileWrite(DataStoreConnection c, int streamId, byte[] image, int off, int len,
                     int streamOffset, int streamLength) {
    TableBlobStore blobs = new TableBlobStore();
    blobs.bind(String.valueOf(streamId), c.storageManager, streamId, null);
    blobs.chunks.setTransaction(c.accessState);
    // A null image means the write was past the end, so only the length is restored.
    if (image != null) {
      blobs.writeAt(streamOffset, image, off, len);
    }
    // The length is set after the bytes are put back, so a write that lengthened the stream is cut
    // back.
    blobs.setLength(streamLength);
  }

  void undoNewStream(DataStoreConnection c, int blockId) {
    c.dataStore.mainLocator.freePage(blockId, null, c.accessState);
  }

  /**
   * Takes nextBlock out of the chain of blocks (linked at offset 23) that starts at tableId, and
   * frees it.
   */
  void undoAppendBlock(DataStoreConnection c, int tableId, int nextBlock) {
    BlobLocator pages = c.dataStore.mainLocator;
    // The walk ends at id 0. If nextBlock is not found in the chain, nothing is changed or freed.
    for (int id = tableId; id != 0; ) {
      CacheEntry e = pages.readPage(id, null);
      int next = Packer.unpackInt(e.data, 23);
      if (next == nextBlock) {
        // The block after nextBlock is read before nextBlock is freed, because the link is lost
        // once the page is freed.
        int after = Packer.unpackInt(pages.readPage(nextBlock, null).data, 23);
        if (c.txLog != null) {
          // The link change is logged before it is applied, and only when the connection has a
          // log.
          c.txLog.logSetInt(e, 23, after);
        }
        Packer.packInt(e.data, 23, after);
        pages.freePage(nextBlock, null, c.accessState);
        return;
      }
      id = next;
    }
  }
}
