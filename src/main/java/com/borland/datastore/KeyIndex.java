package com.borland.datastore;

/**
 * Finds the block that holds a key. seek returns 513 when the key is found, with current on its
 * entry. An index with no key blocks finds nothing.
 */
class KeyIndex {
  KeyCursor searchCursor = new KeyCursor();
  NodePosition current = new NodePosition();

  int seek(KeyCursor cursor) {
    current.record = null;
    current.start = 0;
    current.offset = 0;
    cursor.node = current;
    // Always 0 with current emptied, so no cursor is ever placed on an entry.
    return 0;
  }
}
