package com.borland.datastore;

import java.io.PrintStream;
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
  /** Row locks restored for prepared transactions: JoinEntry items. */
  Vector joins = new Vector();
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
      for (int i = requests.size() - 1; i >= 0; i--) {
        if (((StreamRequest) requests.elementAt(i)).connection == c)
          tolerated.remove(requests.remove(i));
      }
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
    if (index < 0 && !requests.contains(r))
      requests.addElement(r);
    return true;
  }

  synchronized void updateFlags(DataStoreConnection c, StreamRequest r, int mask,
                                boolean add) {
    if (add)
      r.flags |= mask;
    else
      r.flags = mask;
    // a mask that holds no table mode does not limit what others may hold
    if (held(mask) != 0) {
      Integer t = (Integer) tolerated.get(r);
      tolerated.put(r, new Integer(add && t != null ? t.intValue() & tolerance(mask) : tolerance(mask)));
    }
  }

  /** The table modes of a mask: held in bits 31-24, tolerated in others in bits 15-8. */
  static int held(int mask) {
    return (mask >>> 24) & 0xff;
  }

  static int tolerance(int mask) {
    return (mask >>> 8) & 0xff;
  }

  /**
   * A request of another connection whose table modes conflict with mask: one holds a mode the
   * other does not tolerate. Null when c may take mask now.
   */
  synchronized StreamRequest conflict(DataStoreConnection c, int mask) {
    for (int i = 0; i < requests.size(); i++) {
      StreamRequest r = (StreamRequest) requests.elementAt(i);
      if (((TxDescriptor) r).connection != c && r.locked) {
        Integer t = (Integer) tolerated.get(r);
        if ((held(r.flags) & ~tolerance(mask)) != 0 ||
            (t != null && (held(mask) & ~t.intValue()) != 0))
          return r;
      }
    }
    return null;
  }

  synchronized void restoreJoin(DataStoreConnection c, Object row, int id, boolean exclusive,
                                boolean wait) {
    JoinEntry je = new JoinEntry();
    je.id = id;
    je.exclusive = exclusive;
    joins.addElement(je);
  }

  synchronized void release(DataStoreConnection c) {
    for (int i = requests.size() - 1; i >= 0; i--) {
      StreamRequest r = (StreamRequest) requests.elementAt(i);
      if (((TxDescriptor) r).connection == c) {
        requests.removeElementAt(i);
        tolerated.remove(r);
        r.lockCount = 0;
        r.flags = 0;
        r.locked = false;
        ((TxDescriptor) r).active = false;
      }
    }
  }

  synchronized void dump(PrintStream out) {
    for (int i = 0; i < requests.size(); i++) {
      StreamRequest r = (StreamRequest) requests.elementAt(i);
      out.println(Res.bundle.format(12, new String[] {
        connectionName(((TxDescriptor) r).connection), type == 8 ? "file" : "table", name,
        "0x" + Integer.toHexString(r.flags)}));
    }
  }
}
