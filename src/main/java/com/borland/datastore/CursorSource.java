package com.borland.datastore;

/**
 * Something that holds cursors over a table and lets go of them.
 */
interface CursorSource {
  /**
   * Called once the cursors over the table are no longer needed.
   */
  void release();
}
