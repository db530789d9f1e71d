package com.borland.datastore;

import java.io.PrintStream;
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
          requests.removeElementAt(i);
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
