package com.borland.datastore.javax.sql;

import com.borland.datastore.XATx;

import javax.transaction.xa.Xid;

public class XAList {
  XATx head;

  /**
   * Find the minimum LSN still interesting from an active transaction
   * @param buffer optional output buffer
   * @param lsn LSN to startwith
   * @return LSN < param if minimum
   */
  public long getMinLsn(StringBuffer buffer, long lsn) {
    XATx p = head;
    String description = null;
    // An lsn of 0 means no start value, so the first qualifying transaction's minLsn is taken
    // whatever it is.
    while (p != null) {
      if (p.minLsn != 0L) { // every branch with logged work, prepared or not
        long minlsn = p.minLsn;
        if (minlsn < lsn || lsn == 0)
          lsn = minlsn;
      }
      p = p.next;
    }
    if (buffer != null && description != null)
      buffer.append(description);
    return lsn;
  }

  /**
   * The caller must size xids to at least countTransactions(state) for the same state; matches
   * fill from index 0 in list order.
   */
  final void fill(Xid[] xids, int state) {
    XATx p = head;
    int i = -1;
    while (p != null) {
      if (p.is(state))
        xids[++i] = p.xid;
      p = p.next;
    }
  }

  final int count(int state) {
    int count = 0;
    XATx p = head;
    while (p != null) {
      if (p.is(state))
        ++count;
      p = p.next;
    }
    return count;
  }

  final synchronized XATx find(XATx p, Xid key) {
    // The hint is trusted only while it still looks linked, meaning it is the head or has a
    // successor; a tail hint falls through to the full search.
    if (p != null && (p == head || p.next != null)) {
      if (p.xid == key || p.xid.equals(key))
        return p;
    }
    // Reference matches are tried over the whole list before any equals call.
    p = head;
    while (p != null) {
      if (p.xid == key)
        return p;
      p = p.next;
    }
    p = head;
    while (p != null) {
      if (key.equals(p.xid))
        return p;
      p = p.next;
    }
    return null;
  }

  final synchronized void remove(XATx p) {
    XATx cp = head;
    XATx pp = head;
    while(head != null) {
      if (cp == p) {
        if (cp == head) // first cp
          head = cp.next;
        else
          pp.next = cp.next;
        break;
      }
      pp = cp;
      cp = cp.next;
    }
    // A cleared link makes findTransaction ignore p as a hint unless p is the head.
    p.next = null; // remove from chain
  }

  /**
   * Transactions are pushed at the front, so every walk visits the newest first.
   */
  public final synchronized void add(XATx p) {
    p.next = head;
    head = p;
  }

}
