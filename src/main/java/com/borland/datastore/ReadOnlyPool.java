package com.borland.datastore;

import java.util.Vector;

/**
 * The storage managers of the read-only transactions of a store. Each sees
 * the blocks through a page owner whose copies show the store as of the
 * transaction's start; transactions that start at the same point of the log
 * share that owner. While any runs, blocks freed by others are not reused.
 */
class ReadOnlyPool {
  private final Vector members = new Vector();
  /** the log readers the page owners rebuild their copies with */
  private final CursorPool cursors = new CursorPool();
  /**
   * Page owners get ids from 2 up, one per new owner, since the counter is pre-incremented from 1.
   */
  private int contexts = 1;

  /**
   * The storage manager of the read-only transaction of c, which starts at
   * c.logOffset (BlockFile.readInto).
   */
  final synchronized BlobLocator open(DataStore store, DataStoreConnection c) {
    BlobLocator owner = null;
    for (int i = 0; i < members.size() && owner == null; i++) {
      // Members are the per-transaction locators; their locator field is the page owner they
      // share.
      BlobLocator o = ((BlobLocator) members.elementAt(i)).locator;
      if (o.startLsn == c.logOffset) {
        owner = o;
      }
    }
    if (owner == null) {
      owner = new BlobLocator(store.mainLocator, (DataStoreConnection) null);
      TxLog.initRecord(c, store.mainLocator, null, owner);
      owner.reloading = true;
      owner.saveContext = new SaveContext(store.getFileName(), ++contexts);
      TxLog log = cursors.take();
      if (log == null) {
        log = new TxLog(store, owner, store.logManager, store.locale, store.maxInline(),
                        "ReadOnly", false);
        store.logManager.register(log);
        cursors.lend(log);
      }
      // The reader stops at the owner's start, so its copies show the store as of that point.
      log.setStopLsn(owner.startLsn);
      owner.reader = log;
    }
    BlobLocator locator = new BlobLocator(owner, c);
    add(locator);
    c.setFileDb(owner.reader);
    return locator;
  }

  final synchronized void add(BlobLocator locator) {
    // A locator added twice is kept once.
    if (!members.contains(locator)) {
      members.addElement(locator);
    }
  }

  /**
   * Lets go of locator; its page owner drops its copies once no other
   * transaction uses it. The context is not used.
   */
  final void release(BlobLocator locator, Object context) {
    BlobLocator owner = locator.locator;
    synchronized (this) {
      // A locator that is not in the pool, as on a second release, does nothing.
      if (!members.removeElement(locator)) {
        return;
      }
      // Another transaction still uses this owner, so its copies stay.
      for (int i = 0; i < members.size(); i++) {
        if (((BlobLocator) members.elementAt(i)).locator == owner) {
          return;
        }
      }
      owner.close();
      owner.cache.removeEntries(owner, null);
      owner.reader.setStopLsn(Long.MAX_VALUE);
      owner.reader.close();
      // Only the last release goes on to the allocator; until then, freed blocks are not reused.
      if (!members.isEmpty()) {
        return;
      }
    }
    // outside this monitor: the allocator asks isActive under its own
    owner.fileStore.allocator.endTx(this);
  }

  final synchronized boolean isActive() {
    return !members.isEmpty();
  }
}
