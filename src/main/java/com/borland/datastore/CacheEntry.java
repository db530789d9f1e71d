package com.borland.datastore;

/**
 * A block of a store file held in the shared cache. Byte 0 and the last byte of data are guards,
 * bytes 1-8 hold the LSN of the last log record that changed the block.
 */
class CacheEntry {
  int key;
  byte[] data;
  /** 0x01 locked, 0x02 reserved, 0x04 awaiting content, 0x08 pending flush, 0x10 kept. */
  int flags;
  /** 0x04 dirty, 0x02 committed dirty, 0x08 logged, 0x10 on a dirty list, 0x40 loading. */
  int state;
  CacheEntry next;
  CacheOwner owner;
  /** block LSN as of the last load or reconstruction */
  long address;
  ListenerInfo context;
  int contextId;
  Object attachment;
  /** pin count */
  int counter;
  CacheEntry nextDirty;
  int rowCacheOffset, rowCacheCount;

  CacheEntry(int key, CacheOwner owner, byte[] data, SaveContext ctx) {
    this.key = key;
    this.owner = owner;
    this.data = data;
    this.context = ctx;
  }

  final boolean isShared() {
    return false;
  }

  final boolean isOwnedBy(ListenerInfo ctx, CacheOwner o) {
    return true;
  }

  final void touch() {
  }

  /**
   * Gives the entry to the discarded owner, so the cache recycles it without writing it.
   */
  final void discard() {
    // Only a dirty entry counts toward dirtyCount, so it is taken off once and never below 0.
    if (owner != null && (state & 4) != 0 && owner.dirtyCount > 0) {
      owner.dirtyCount--;
    }
    // Clean, unpinned and owned by DISCARDED, so the cache reuses it without writing it.
    owner = CacheOwner.DISCARDED;
    state = 0;
    flags = 0;
    counter = 0;
  }

  final void release() {
    // The pin count never goes below 0.
    if (counter > 0) {
      counter--;
    }
  }
}
