package com.borland.datastore;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Grants stream locks to connections and releases them at the end of a transaction. Each grant
 * goes through the StreamHandle of the stream.
 */
class LockManager {
  private final HandleManager handles = new HandleManager();
  /** The requests each connection holds. */
  private final Hashtable held = new Hashtable();

  synchronized StreamHandle lock(DataStoreConnection c, StreamRequest r, int mask) {
    StreamHandle h = handles.getHandle(c, ((TxDescriptor) r).label, r.access, r.options);
    h.lock(c, r, -1, true);
    h.updateFlags(c, r, mask, true);
    Vector v = (Vector) held.get(c);
    if (v == null) {
      v = new Vector();
      held.put(c, v);
    }
    if (!v.contains(h))
      v.addElement(h);
    return h;
  }

  /**
   * Takes the lock without waiting.
   */
  boolean acquire(DataStoreConnection c, StreamRequest r) {
    return lock(c, r, 0) != null;
  }

  synchronized void releaseAll(DataStoreConnection c) {
    Vector v = (Vector) held.remove(c);
    if (v != null) {
      for (int i = 0; i < v.size(); i++)
        ((StreamHandle) v.elementAt(i)).release(c);
    }
  }

  synchronized void dump(PrintStream out) {
    for (Enumeration e = handles.elements(); e.hasMoreElements(); )
      ((StreamHandle) e.nextElement()).dump(out);
  }
}
