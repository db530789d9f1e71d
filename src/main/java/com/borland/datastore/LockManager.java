package com.borland.datastore;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Grants stream locks to connections and releases them at the end of a transaction. Each grant
 * goes through the StreamHandle of the stream. A lock mask holds table modes in bits 31-24 and
 * row modes in bits 23-16, and tolerates table modes of others in bits 15-8 and row modes in
 * bits 7-0 (modes: 0x01 dirty read, 0x02 share, 0x04 write, 0x08 create, 0x20 exclusive, 0x40
 * no conflict). A row lock holds the row modes of its table's mask, and exclusive mode when it
 * changes the row; a table lock that holds exclusive mode covers the rows of its connection.
 */
class LockManager {
  private final HandleManager handles = new HandleManager();
  /** The requests each connection holds. */
  private final Hashtable held = new Hashtable();

  /** The connection each waiting connection waits for. */
  private final Hashtable waiting = new Hashtable();

  /**
   * Grants mask on the stream of r to c, waiting while another connection holds a conflicting
   * lock: up to c's lock wait time (then a lock timeout), and never in a cycle of waits (then a
   * deadlock). The store-wide access record of a connection conflicts with nothing.
   */
  synchronized StreamHandle lock(DataStoreConnection c, StreamRequest r, int mask) {
    StreamHandle h = handles.getHandle(c, ((TxDescriptor) r).label, r.access, r.options);
    // a connection holds one request per stream, whose mask grows with each lock
    StreamRequest own;
    // Only a plain request (no streams, no earlier locks, no create) is folded into c's own, so
    // its mask accumulates.
    if (r.streams == null && r.lockCount == 0 && !r.create && (own = h.requestOf(c)) != null)
      r = own;
    // The deadline is fixed once: wakeups do not extend the total wait. With a lock wait time of
    // 0, the first conflict times out.
    long end = System.currentTimeMillis() + c.lockWaitTime;
    // A request that carries streams never waits for a conflict.
    for (StreamRequest other; r.streams == null && (other = h.conflict(c, mask)) != null; ) {
      DataStoreConnection holder = ((TxDescriptor) other).connection;
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        TxException.lockTimeout(StreamHandle.connectionName(c), h.name,
                                StreamHandle.connectionName(holder));
      // If the holder already waits, directly or through others, for c, waiting would close a
      // cycle.
      if (waitsFor(holder, c))
        deadlock(Res.bundle.format(12, new String[] {StreamHandle.connectionName(c),
            Res.bundle.getString(9), h.name, "0x" + Integer.toHexString(mask)}));
      waitFor(c, holder, left);
    }
    h.lock(c, r, -1, true);
    h.updateFlags(c, r, mask, true);
    // Noted so releaseAll gives it back at the end of the transaction.
    hold(c, h);
    return h;
  }

  /**
   * Grants c a lock on row of the table of m, with the row modes of mask, and exclusive mode
   * when exclusive. Waits as lock does: up to c's lock wait time (then a row lock timeout) and
   * never in a cycle of waits (then a deadlock); without wait, false when another connection
   * holds a conflicting lock. Past c's maxRowLocks rows of the table, a change takes a table
   * lock instead when no other connection is in its way. A read below REPEATABLE_READ, or of row -1,
   * only waits: it keeps no lock.
   */
  synchronized boolean lockRow(DataStoreConnection c, StreamManager m, long row, int mask,
                               boolean exclusive, boolean wait) {
    StreamHandle h = handles.getHandle(c, m.name, 1, 0);
    // A table lock in exclusive mode already covers every row of c's, so no row lock is kept.
    if (covers(h.requestOf(c)))
      return true;
    int modes = StreamHandle.rowHeld(mask) | (exclusive ? 0x20 : 0);
    int tolerated = StreamHandle.rowTolerance(mask);
    // row -1 stands for the rows c deleted, which no read meets any more: the deletes of others
    // go on, a statement that reads the table waits for them first (applyStreamLock)
    if (row < 0 && exclusive) {
      // Only exclusive mode is held, and every row mode of others is tolerated.
      modes = 0x20;
      tolerated = 0xff;
    }
    long end = System.currentTimeMillis() + c.lockWaitTime;
    for (JoinEntry other; (other = h.rowConflict(c, row, modes, tolerated)) != null; ) {
      // A caller that cannot wait gets false at the first conflict, with no lock taken.
      if (!wait)
        return false;
      DataStoreConnection holder = other.connection;
      long left = end - System.currentTimeMillis();
      // Row -1 times out as a table lock, not as a lock on one row.
      if (left <= 0 && row < 0)
        TxException.lockTimeout(StreamHandle.connectionName(c), m.name,
                                StreamHandle.connectionName(holder));
      if (left <= 0)
        TxException.rowLockTimeout(StreamHandle.connectionName(c), m.name,
                                   StreamHandle.connectionName(holder), m, row, exclusive);
      if (waitsFor(holder, c))
        deadlock(StreamHandle.rowLockLine(c, false, exclusive, row, m.name));
      waitFor(c, holder, left);
    }
    // Reads below REPEATABLE_READ, and reads of row -1, only wait; hold is never called for them.
    if (!exclusive && (c.txIsolation < 4 || row < 0))
      return true;
    hold(c, h);
    // Escalation counts only changes; reads never turn into a table lock.
    if (h.lockRow(c, row, modes, tolerated) > c.maxRowLocks && exclusive) {
      int table = c.lockMaskFor(5);
      // Checked under this monitor, so the lock call below grants without waiting.
      if (h.conflict(c, table) == null) {
        StreamRequest own = h.requestOf(c);
        lock(c, own != null ? own : new StreamRequest(m.name, 1), table);
        if (covers(h.requestOf(c)))
          h.releaseRows(c, true);
      }
    }
    return true;
  }

  /**
   * Gives back the lock on row of the table of m that c took with one grant (StreamHandle.releaseRow)
   * below REPEATABLE_READ, where a read keeps no lock.
   */
  synchronized void releaseRow(DataStoreConnection c, StreamManager m, long row) {
    // From REPEATABLE_READ on, row locks stay until releaseAll.
    if (c.txIsolation < 4)
      handles.getHandle(c, m.name, 1, 0).releaseRow(c, row);
    // Waiters wake in every case and look for conflicts again.
    notifyAll();
  }

  /**
   * Whether the table modes of r cover its row locks: exclusive mode does. Share mode does not,
   * as the SQL changes of others hold their statement's table mode, which share tolerates.
   */
  private static boolean covers(StreamRequest r) {
    // No request means no table mode, so nothing is covered.
    int modes = r == null ? 0 : StreamHandle.held(r.flags);
    return (modes & 0x20) != 0;
  }

  /** Notes that c holds a lock through h, to release at the end of its transaction. */
  private void hold(DataStoreConnection c, StreamHandle h) {
    Vector v = (Vector) held.get(c);
    if (v == null)
      held.put(c, v = new Vector());
    // One entry per handle, however many locks c takes through it.
    if (!v.contains(h))
      v.addElement(h);
  }

  /** c waits up to left ms for holder to let go of a lock. */
  private void waitFor(DataStoreConnection c, DataStoreConnection holder, long left) {
    waiting.put(c, holder);
    try {
      // wait gives up this monitor, so other connections can lock and release meanwhile. An
      // interrupt only ends the wait early; the caller's loop checks the conflict and deadline
      // again.
      wait(left);
    }
    catch (InterruptedException ex) {
    }
    finally {
      // The edge exists only while c is waiting.
      waiting.remove(c);
    }
  }

  /** Whether from waits, directly or through others, for to. */
  private boolean waitsFor(DataStoreConnection from, DataStoreConnection to) {
    Vector seen = new Vector();
    // seen stops the walk in a cycle that does not reach to. Example: A waits for B and B waits
    // for C, so waitsFor(A, C) is true; waitsFor(A, A) is true at once.
    for (Object x = from; x != null && !seen.contains(x); x = waiting.get(x)) {
      if (x == to)
        return true;
      seen.addElement(x);
    }
    return false;
  }

  /** Throws a deadlock that lists the waiting request and the locks of the cycle. */
  private void deadlock(String request) {
    ErrorDetail detail = new ErrorDetail().append(Res.bundle.getString(26));
    detail.append(request);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // dump is entered again under this monitor, so the listed locks are those of this moment.
    dump(new PrintStream(out, true));
    detail.append(out.toString().trim());
    TxException.deadlock(detail);
  }

  /**
   * Takes the lock without waiting: false when another connection holds a conflicting one.
   */
  synchronized boolean acquire(DataStoreConnection c, StreamRequest r) {
    StreamHandle h = handles.getHandle(c, ((TxDescriptor) r).label, r.access, r.options);
    // Checks the same mask lock uses, under the same monitor, so the lock call below never waits.
    if (r.streams == null && h.conflict(c, 0) != null)
      return false;
    return lock(c, r, 0) != null;
  }

  synchronized void releaseAll(DataStoreConnection c) {
    Vector v = (Vector) held.remove(c);
    if (v != null) {
      for (int i = 0; i < v.size(); i++)
        ((StreamHandle) v.elementAt(i)).release(c);
    }
    // who waited for c waits no more: until it wakes and looks again, its wait is no edge of a cycle
    waiting.values().removeAll(java.util.Collections.singleton(c));
    notifyAll();
  }

  /**
   * Writes the locks c holds into its transaction's log, as an XA prepare keeps them: a
   * STREAMLOCK record for each stream, followed by a ROWLOCK record for each row c holds there.
   * Recovery takes them again for the prepared branch (XATx.restore).
   */
  synchronized void logLocks(DataStoreConnection c, TxLog log) {
    Vector v = (Vector) held.get(c);
    for (int i = 0; v != null && i < v.size(); i++) {
      StreamHandle h = (StreamHandle) v.elementAt(i);
      StreamRequest r = h.requestOf(c);
      if (r != null) {
        // Each stream record comes before the row records of its stream; handles where c holds no
        // request are skipped.
        log.logNameRecord(r);
        h.logRows(c, log);
      }
    }
  }

  synchronized void dump(PrintStream out) {
    for (Enumeration e = handles.elements(); e.hasMoreElements(); )
      ((StreamHandle) e.nextElement()).dump(out);
  }
}
