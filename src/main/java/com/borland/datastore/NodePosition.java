package com.borland.datastore;

/**
 * A position inside a key node: the entry's block and the byte offset in it.
 */
class NodePosition {
  int start;
  int offset;
  CacheEntry record;

  void moveTo(int delta, int mode) {
    // delta counts from start, not from the current offset.
    offset = start + delta;
  }
}
