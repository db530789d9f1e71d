package com.borland.datastore;

import java.util.Vector;

/**
 * Slots handed out to cursors and taken back when they are released.
 */
class CursorPool {
  private final Vector free = new Vector();

  synchronized CursorSlot take() {
    CursorSlot slot = free.isEmpty() ? new CursorSlot() :
      (CursorSlot) free.remove(free.size() - 1);
    slot.pool = this;
    return slot;
  }

  synchronized void release(CursorSlot slot) {
    slot.pool = null;
    free.addElement(slot);
  }
}
