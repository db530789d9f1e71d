package com.borland.datastore;

/**
 * A cursor positioned by an encoded key.
 */
class KeyCursor extends Cursor {
  byte[] key;
  int keyStart;
  short keyLength;
  boolean exact;

  void setKey(boolean exact, byte[] key, int start, short length) {
    this.exact = exact;
    // The array is kept, not copied: later changes to it change the key.
    this.key = key;
    this.keyStart = start;
    this.keyLength = length;
  }
}
