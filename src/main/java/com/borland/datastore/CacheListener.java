/*
 * Keeps a linked chain of the store listeners registered with the cache, newest first, and wakes
 * the timed ones. Every entry of a chain shares one Waker. Its daemon thread starts when the first
 * entry with a positive lapse joins, wakes every 100 ms or on signal, and calls wakeUp on each
 * open entry whose lapse has passed. Adding, finding and setEnabled skip or prune entries whose
 * connection is closed, and close stops the thread.
 */
package com.borland.datastore;

/**
 * Chain of the stores registered with the cache. Timed entries are woken up
 * every lapse by one daemon thread per chain.
 */
class CacheListener {
  StoreListener listener;
  CacheListener next;
  long lapse;
  private long lastWake;
  private Waker waker;

  /** State shared by the entries of one chain. */
  private static final class Waker implements Runnable {
    CacheListener head;
    boolean enabled = true;
    boolean stopped;
    Thread thread;

    public void run() {
      while (true) {
        synchronized (this) {
          // stopped is checked before and after the wait, so a close during the wait ends the
          // thread without another pass; an interrupt also ends it.
          if (stopped) {
            return;
          }
          try {
            wait(100L);
          }
          catch (InterruptedException ex) {
            return;
          }
          if (stopped) {
            return;
          }
        }
        long now = System.currentTimeMillis();
        for (CacheListener l = head; l != null; l = l.next) {
          // lastWake starts at 0, so an entry wakes on the first pass after it joins; passes come
          // about 100 ms apart, so a lapse of 250 wakes roughly every 300 ms.
          if (enabled && l.lapse > 0 && now - l.lastWake >= l.lapse &&
              !isClosed(l.listener)) {
            l.lastWake = now;
            ((Internals) l.listener).wakeUp();
          }
        }
      }
    }
  }

  private CacheListener(StoreListener listener, CacheListener next, long lapse,
                        Waker waker) {
    this.listener = listener;
    this.next = next;
    this.lapse = lapse;
    this.waker = waker;
  }

  private static boolean isClosed(StoreListener l) {
    // Only an Internals entry can count as closed, when its connection is null or not open, so
    // prune keeps every other listener.
    if (l instanceof Internals) {
      DataStoreConnection c = ((Internals) l).connection;
      return c == null || !c.open;
    }
    return false;
  }

  private static boolean sameStore(StoreListener a, StoreListener b) {
    if (a == b) {
      return true;
    }
    if (a instanceof Internals && b instanceof Internals) {
      String fa = ((Internals) a).connection.fileName;
      String fb = ((Internals) b).connection.fileName;
      return fa != null && fb != null &&
          BlockStream.getAbsoluteFile(fa).equals(BlockStream.getAbsoluteFile(fb));
    }
    return false;
  }

  /** Drops the entries of closed stores; returns the new head. */
  private static CacheListener prune(CacheListener head) {
    CacheListener first = head, prev = null;
    for (CacheListener l = head; l != null; l = l.next) {
      if (isClosed(l.listener)) {
        if (prev == null) {
          first = l.next;
        }
        else {
          prev.next = l.next;
        }
      }
      else {
        prev = l;
      }
    }
    // The new head goes into the shared waker, so its thread no longer walks the dropped entries.
    if (head != null) {
      head.waker.head = first;
    }
    return first;
  }

  /**
   * Returns the registered listener of the same store file as x, or null.
   */
  static StoreListener find(CacheListener head, StoreListener x) {
    for (CacheListener l = head; l != null; l = l.next) {
      if (!isClosed(l.listener) && sameStore(l.listener, x)) {
        return l.listener;
      }
    }
    return null;
  }

  /** Whether x is in the chain starting here. */
  final boolean find(StoreListener x) {
    return find(this, x) != null;
  }

  static CacheListener add(CacheListener head, StoreListener x) {
    return addTimed(head, x, 0L);
  }

  static CacheListener addTimed(CacheListener head, StoreListener x, long lapse) {
    head = prune(head);
    // A chain pruned to empty gets a fresh Waker; otherwise the new entry joins the existing waker
    // and its thread.
    Waker w = head != null ? head.waker : new Waker();
    CacheListener l = new CacheListener(x, head, lapse, w);
    w.head = l;
    if (lapse > 0 && w.thread == null) {
      w.thread = new Thread(w, "CacheListener");
      w.thread.setDaemon(true);
      w.thread.start();
    }
    return l;
  }

  /**
   * Enables or disables the timed wake-ups; returns the chain without closed stores.
   */
  CacheListener setEnabled(boolean enable) {
    CacheListener head = prune(this);
    waker.enabled = enable;
    // With no open entries left, the waker's thread is stopped.
    if (head == null) {
      close();
    }
    return head;
  }

  final void signal() {
    synchronized (waker) {
      waker.notifyAll();
    }
  }

  final void close() {
    synchronized (waker) {
      waker.stopped = true;
      waker.notifyAll();
    }
  }
}
