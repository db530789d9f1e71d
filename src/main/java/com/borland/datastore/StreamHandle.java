package com.borland.datastore;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The lock object of one stream: the requests that connections hold on it.
 */
class StreamHandle {
  String name;
  int type;
  int options;
  /** StreamRequests holding a lock on this stream. */
  Vector requests = new Vector();
  /** Connections attached through attach(). */
  Vector attached = new Vector();
  /** Row locks: the JoinEntry items connections hold on each internal row (a Long). */
  private final Hashtable rows = new Hashtable();
  /** The number of rows each connection holds locks on: connection to int[1]. */
  private final Hashtable rowCounts = new Hashtable();
  /** The table modes each granted request tolerates in others: StreamRequest to Integer. */
  private final Hashtable tolerated = new Hashtable();

  StreamHandle(String name, int type, int options) {
    this.name = name;
    this.type = type;
    this.options = options;
  }

  static String connectionName(DataStoreConnection c) {
    return c.getUserName() + "#" + c.connectionId;
  }

  /**
   * The options a transaction of this connection locks with: its isolation level.
   */
  static int txOptions(DataStoreConnection c) {
    return c.txIsolation;
  }

  synchronized void attach(DataStoreConnection c) {
    if (!attached.contains(c))
      attached.addElement(c);
  }

  synchronized void detach(DataStoreConnection c, boolean all) {
    attached.removeElement(c);
    if (all) {
      // Walks backward because entries are removed as it goes.
      for (int i = requests.size() - 1; i >= 0; i--) {
        if (((StreamRequest) requests.elementAt(i)).connection == c)
          tolerated.remove(requests.remove(i));
      }
      releaseRows(c, true);
    }
  }

  /**
   * Grants the request: its mask is added to the flags it holds. Index is its place in the list,
   * or -1 to add it.
   */
  synchronized boolean lock(DataStoreConnection c, StreamRequest r, int index,
                            boolean wait) {
    ((TxDescriptor) r).connection = c;
    ((TxDescriptor) r).transaction = c.committedTx;
    ((TxDescriptor) r).active = true;
    r.connectionId = c.connectionId;
    r.locked = true;
    r.lockCount++;
    // An index of 0 or more means the request is already listed; the contains check keeps it from
    // being listed twice, while lockCount counts every grant.
    if (index < 0 && !requests.contains(r))
      requests.addElement(r);
    return true;
  }

  synchronized void updateFlags(DataStoreConnection c, StreamRequest r, int mask,
                                boolean add) {
    // With add the mask is ORed in, else it replaces the flags. What the request tolerates then
    // narrows to what both the old and new masks tolerate: 0x06 & 0x03 = 0x02.
    if (add)
      r.flags |= mask;
    else
      r.flags = mask;
    // a mask that holds no table mode does not limit what others may hold
    if (held(mask) != 0) {
      Integer t = (Integer) tolerated.get(r);
      tolerated.put(r, new Integer(add && t != null ? t.intValue() & tolerance(mask) : tolerance(mask)));
    } else if (!add)
      tolerated.remove(r);
  }

  /** The table modes of a mask: held in bits 31-24, tolerated in others in bits 15-8. */
  static int held(int mask) {
    // For the mask 0x12345678: held 0x12, rowHeld 0x34, tolerance 0x56, rowTolerance 0x78.
    return (mask >>> 24) & 0xff;
  }

  static int tolerance(int mask) {
    return (mask >>> 8) & 0xff;
  }

  /** The row modes of a mask: held in bits 23-16, tolerated in others in bits 7-0. */
  static int rowHeld(int mask) {
    return (mask >>> 16) & 0xff;
  }

  static int rowTolerance(int mask) {
    return mask & 0xff;
  }

  /** The request through which c holds its table modes here, or null. */
  synchronized StreamRequest requestOf(DataStoreConnection c) {
    for (int i = 0; i < requests.size(); i++) {
      StreamRequest r = (StreamRequest) requests.elementAt(i);
      // Only a request with no streams counts as the one holding table modes.
      if (((TxDescriptor) r).connection == c && r.streams == null)
        return r;
    }
    return null;
  }

  /**
   * A lock of another connection on row whose modes conflict with held and tolerated, the row
   * modes c asks for; null when c may lock the row now.
   */
  synchronized JoinEntry rowConflict(DataStoreConnection c, long row, int held, int tolerated) {
    Vector v = (Vector) rows.get(new Long(row));
    for (int i = 0; v != null && i < v.size(); i++) {
      JoinEntry e = (JoinEntry) v.elementAt(i);
      // A conflict runs either way: the other's held modes that c does not tolerate, or c's held
      // modes the other does not tolerate. Entries of c itself never conflict.
      if (e.connection != c && ((e.held & ~tolerated) != 0 || (held & ~e.tolerated) != 0))
        return e;
    }
    return null;
  }

  /**
   * Grants c the row modes held on row, which tolerate the modes tolerated in others; a second
   * grant adds to the first. Returns the number of rows c holds locks on here.
   */
  synchronized int lockRow(DataStoreConnection c, long row, int held, int tolerated) {
    Long key = new Long(row);
    Vector v = (Vector) rows.get(key);
    if (v == null) {
      v = new Vector();
      rows.put(key, v);
    }
    int[] count = (int[]) rowCounts.get(c);
    if (count == null) {
      count = new int[1];
      rowCounts.put(c, count);
    }
    JoinEntry e = null;
    for (int i = 0; e == null && i < v.size(); i++) {
      if (((JoinEntry) v.elementAt(i)).connection == c)
        e = (JoinEntry) v.elementAt(i);
    }
    // The first lock of c on this row adds an entry and counts the row once; later grants reuse
    // that entry.
    if (e == null) {
      e = new JoinEntry();
      e.id = (int) row;
      e.connection = c;
      e.tolerated = tolerated;
      v.addElement(e);
      count[0]++;
    }
    // Held modes only grow and tolerated modes only narrow over grants; bit 0x20 of the held modes
    // marks the entry exclusive, which releaseRows(c, false) keeps.
    e.held |= held;
    e.grants++;
    e.tolerated &= tolerated;
    e.exclusive = (e.held & 0x20) != 0;
    return count[0];
  }

  /** Writes a ROWLOCK record for each row c holds a lock on here. */
  synchronized void logRows(DataStoreConnection c, TxLog log) {
    for (Enumeration k = rows.elements(); k.hasMoreElements(); ) {
      Vector v = (Vector) k.nextElement();
      for (int i = 0; i < v.size(); i++) {
        if (((JoinEntry) v.elementAt(i)).connection == c)
          log.logRowLock((JoinEntry) v.elementAt(i));
      }
    }
  }

  /** Drops the row locks of c: all of them, or those that are not exclusive. */
  synchronized void releaseRows(DataStoreConnection c, boolean all) {
    int[] count = (int[]) rowCounts.get(c);
    // No count means c holds no row locks here.
    if (count == null)
      return;
    for (Enumeration k = rows.keys(); k.hasMoreElements(); ) {
      Object key = k.nextElement();
      Vector v = (Vector) rows.get(key);
      for (int i = v.size() - 1; i >= 0; i--) {
        JoinEntry e = (JoinEntry) v.elementAt(i);
        if (e.connection == c && (all || !e.exclusive)) {
          v.removeElementAt(i);
          count[0]--;
        }
      }
      if (v.isEmpty())
        rows.remove(key);
    }
    if (count[0] == 0)
      rowCounts.remove(c);
  }

  /** Drops the lock of c on row when one grant took it: nothing before or after held the row. */
  synchronized void releaseRow(DataStoreConnection c, long row) {
    Vector v = (Vector) rows.get(new Long(row));
    for (int i = 0; v != null && i < v.size(); i++) {
      JoinEntry e = (JoinEntry) v.elementAt(i);
      // An entry granted more than once is kept; only a single grant is undone here.
      if (e.connection == c && e.grants == 1) {
        v.removeElementAt(i);
        if (v.isEmpty())
          rows.remove(new Long(row));
        if (--((int[]) rowCounts.get(c))[0] == 0)
          rowCounts.remove(c);
      }
    }
  }

  /** The line dumpLocks prints for a row lock: granted, or waiting. */
  static String rowLockLine(DataStoreConnection c, boolean granted, boolean exclusive, long row,
                            String table) {
    return Res.bundle.format(29, new String[] {connectionName(c),
        Res.bundle.getString(granted ? 5 : 9), Res.bundle.getString(exclusive ? 46 : 57),
        Long.toString(row), table});
  }

  /**
   * A request of another connection whose table modes conflict with mask: one holds a mode the
   * other does not tolerate. Null when c may take mask now.
   */
  synchronized StreamRequest conflict(DataStoreConnection c, int mask) {
    for (int i = 0; i < requests.size(); i++) {
      StreamRequest r = (StreamRequest) requests.elementAt(i);
      // Requests of c itself, and requests not locked, never conflict.
      if (((TxDescriptor) r).connection != c && r.locked) {
        // With no recorded tolerance r limits nothing, so only r's held modes against what mask
        // tolerates are checked.
        Integer t = (Integer) tolerated.get(r);
        if ((held(r.flags) & ~tolerance(mask)) != 0 ||
            (t != null && (held(mask) & ~t.intValue()) != 0))
          return r;
      }
    }
    return null;
  }

  /**
   * Holds again a row lock of a prepared transaction, as its ROWLOCK record keeps it, with the
   * row modes of the connection's write (or share) mask.
   */
  synchronized void restoreJoin(DataStoreConnection c, Object row, int id, boolean exclusive,
                                boolean wait) {
    int mask = c.lockMaskFor(exclusive ? 1 : 0x82);
    // 0x20 is added for an exclusive lock so the restored entry counts as exclusive again; wait is
    // not consulted.
    lockRow(c, id, rowHeld(mask) | (exclusive ? 0x20 : 0), rowTolerance(mask));
  }

  synchronized void release(DataStoreConnection c) {
    for (int i = requests.size() - 1; i >= 0; i--) {
      StreamRequest r = (StreamRequest) requests.elementAt(i);
      if (((TxDescriptor) r).connection == c) {
        requests.removeElementAt(i);
        tolerated.remove(r);
        // The request leaves with no flags and no count, so a later lock counts from 1.
        r.lockCount = 0;
        r.flags = 0;
        r.locked = false;
        ((TxDescriptor) r).active = false;
      }
    }
    releaseRows(c, true);
  }

  synchronized void dump(PrintStream out) {
    for (int i = 0; i < requests.size(); i++) {
      StreamRequest r = (StreamRequest) requests.elementAt(i);
      // A stream of type 8 prints as a file, any other type as a table.
      out.println(Res.bundle.format(12, new String[] {
        connectionName(((TxDescriptor) r).connection), type == 8 ? "file" : "table", name,
        "0x" + Integer.toHexString(r.flags)}));
    }
    for (Enumeration k = rows.keys(); k.hasMoreElements(); ) {
      Object row = k.nextElement();
      Vector v = (Vector) rows.get(row);
      for (int i = 0; i < v.size(); i++) {
        JoinEntry e = (JoinEntry) v.elementAt(i);
        out.println(rowLockLine(e.connection, true, e.exclusive, ((Long) row).longValue(), name));
      }
    }
  }
}
