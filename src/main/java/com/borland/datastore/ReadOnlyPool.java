package com.borland.datastore;

import java.util.Vector;

/**
 * The storage managers of the read-only transactions of a store.
 */
class ReadOnlyPool {
  private final Vector members = new Vector();

  final synchronized void add(BlobLocator locator) {
    if (!members.contains(locator)) {
      members.addElement(locator);
    }
  }

  /** Lets go of locator; the context is not used. */
  final synchronized void release(BlobLocator locator, Object context) {
    members.removeElement(locator);
  }
}
