package com.borland.datastore;

/**
 * Save context of a cached block: who has changes in it and whether they may be saved.
 */
class ListenerInfo {
  String name;
  boolean closed;

  /** Whether the changes in e may be written or released: not while some are only in a log buffer. */
  boolean canSave(CacheEntry e) {
    // Both bits must be clear for the block to be saved or released.
    return (e.state & 0x18) == 0;
  }

  boolean isSaving() {
    // This context never reports a save in progress.
    return false;
  }

  boolean isOpen() {
    return !closed;
  }

  ListenerInfo merge(SaveContext c, CacheEntry e) {
    // The context c is kept as it is; e plays no part.
    return c;
  }

  boolean releaseTo(SaveContext c, CacheEntry e) {
    // Release is always allowed here.
    return true;
  }
}
