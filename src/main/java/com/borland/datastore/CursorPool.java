package com.borland.datastore;

import java.util.Vector;

/**
 * The log readers of the read-only transactions of a store. A reader is lent
 * while its slot names this pool, and comes back when it is closed.
 */
class CursorPool {
  private final Vector free = new Vector();
  private final Vector lent = new Vector();

  /** An idle reader, now lent; null when there is none. */
  synchronized TxLog take() {
    if (free.isEmpty()) {
      return null;
    }
    // The reader given back last is the first one lent again.
    TxLog log = (TxLog) free.remove(free.size() - 1);
    lend(log);
    return log;
  }

  synchronized void lend(TxLog log) {
    // While lent, the reader's slot names this pool; release clears it again.
    log.slot.pool = this;
    lent.addElement(log);
  }

  synchronized void release(CursorSlot slot) {
    for (int i = 0; i < lent.size(); i++) {
      TxLog log = (TxLog) lent.elementAt(i);
      if (log.slot == slot) {
        lent.removeElementAt(i);
        free.addElement(log);
        break;
      }
    }
    // pool is cleared even when no lent reader has this slot, so a second release of the same slot
    // moves no reader.
    slot.pool = null;
  }
}
