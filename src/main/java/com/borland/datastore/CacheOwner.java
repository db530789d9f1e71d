package com.borland.datastore;

/**
 * Owner of cached blocks: decides when a block may be written or recycled and writes it.
 */
abstract class CacheOwner {
  int scanPosition = -1;
  int dirtyCount;
  /** the owner whose blocks this owner's copies are taken from */
  CacheOwner base;
  /** the main page owner of the store */
  BlobLocator locator;

  abstract boolean canWrite(CacheEntry e);

  abstract void write(CacheEntry e);

  abstract boolean canRelease(CacheEntry e);

  abstract boolean isOpen();

  /** Owner of discarded entries: they are recycled without being written. */
  static final CacheOwner DISCARDED = new CacheOwner() {
    boolean canWrite(CacheEntry e) { return true; }
    // Nothing is written: the entry only loses its state bits 2 and 4 (mask 6), and every other
    // state bit stays as it was.
    void write(CacheEntry e) { e.state &= ~6; }
    boolean canRelease(CacheEntry e) { return true; }
    boolean isOpen() { return false; }
  };
}
