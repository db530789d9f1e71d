/*
 * Keeps up to 64 pinned blocks with the locator each came from, least recently used first. get and
 * put add blocks, add releases the oldest when the array is full, and clear releases them all, so
 * each entry holds one pin the cache must give back.
 */
package com.borland.datastore;

/**
 * The blocks pinned by a log while it redoes or undoes records.
 */
class RecordCache {
  private static final int MAX = 64;
  private final CacheEntry[] entries = new CacheEntry[MAX];
  private final BlobLocator[] owners = new BlobLocator[MAX];
  private int count;

  /**
   * Returns block id of loc, pinned; loads it when it is not cached. Never null.
   */
  CacheEntry get(BlobLocator loc, int id) {
    // Searches from the newest entry; a hit moves to the end. Example: count 3, hit at 0: entries
    // 1 and 2 shift down and the hit lands at 2.
    for (int i = count - 1; i >= 0; i--) {
      CacheEntry e = entries[i];
      if (owners[i] == loc && e.owner == loc && e.key == id) {
        if (i != count - 1) {
          System.arraycopy(entries, i + 1, entries, i, count - 1 - i);
          System.arraycopy(owners, i + 1, owners, i, count - 1 - i);
          entries[count - 1] = e;
          owners[count - 1] = loc;
        }
        return e;
      }
    }
    CacheEntry e = loc.pinRecord(id);
    add(e, loc);
    return e;
  }

  void put(CacheEntry e, BlobLocator loc) {
    if (e == null || e.owner != loc) {
      return;
    }
    for (int i = 0; i < count; i++) {
      if (entries[i] == e) {
        return;
      }
    }
    // The cache takes a pin of its own, released on eviction or clear.
    e.counter++;
    add(e, loc);
  }

  private void add(CacheEntry e, BlobLocator loc) {
    // When full, the entry at 0, the least recently used, is released to make room.
    if (count == MAX) {
      entries[0].release();
      System.arraycopy(entries, 1, entries, 0, MAX - 1);
      System.arraycopy(owners, 1, owners, 0, MAX - 1);
      count--;
    }
    entries[count] = e;
    owners[count++] = loc;
  }

  void clear() {
    for (int i = 0; i < count; i++) {
      entries[i].release();
      entries[i] = null;
      owners[i] = null;
    }
    count = 0;
  }
}
