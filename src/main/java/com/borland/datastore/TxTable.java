package com.borland.datastore;

import java.util.Arrays;

/**
 * A list of TxRecords keyed by connection id and sequence. Taking an entry out leaves its next
 * link as it is, so a walk over the list may go on from an entry just removed.
 */
class TxTable {
  TxRecord head;

  final TxRecord find(int connectionId, int sequence) {
    // When several entries match, the one earliest in the list is returned.
    for (TxRecord r = head; r != null; r = r.next) {
      if (r.connectionId == connectionId && r.sequence == sequence)
        return r;
    }
    return null;
  }

  /**
   * Appends at the end, so the list keeps log order.
   */
  final void add(TxRecord r) {
    // Clearing next stops a re-added entry from bringing its old chain along.
    r.next = null;
    if (head == null) {
      head = r;
      return;
    }
    TxRecord last = head;
    while (last.next != null)
      last = last.next;
    last.next = r;
  }

  final TxRecord remove(int connectionId, int sequence) {
    TxRecord r = find(connectionId, sequence);
    // When nothing matches, unlink does nothing and remove returns null.
    unlink(r);
    return r;
  }

  final void unlink(TxRecord r) {
    if (r == null)
      return;
    if (head == r) {
      head = r.next;
      return;
    }
    for (TxRecord p = head; p != null; p = p.next) {
      if (p.next == r) {
        p.next = r.next;
        return;
      }
    }
  }

  /**
   * Another entry with the same xid, or null.
   */
  final TxRecord findBranch(TxRecord r) {
    if (r.xid == null)
      return null;
    for (TxRecord p = head; p != null; p = p.next) {
      // An entry with a null xid never matches, since r.xid is not null here.
      if (p != r && Arrays.equals(p.xid, r.xid))
        return p;
    }
    return null;
  }
}
