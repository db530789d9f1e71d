package com.borland.datastore;

/**
 * A cursor's place in the pool that lent it; pool is null when it was not lent.
 */
class CursorSlot {
  /**
   * Set by CursorPool.lend and cleared by CursorPool.release.
   */
  CursorPool pool;
}
