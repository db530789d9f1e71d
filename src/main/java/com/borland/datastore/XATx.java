package com.borland.datastore;

import com.borland.datastore.javax.sql.JXA;
import com.borland.datastore.javax.sql.XAList;
import com.borland.datastore.javax.sql.XAXid;
import com.borland.dx.dataset.DataSetException;

import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * An XA transaction branch handled on a DataStoreConnection, identified
 * by its Xid.
 */
public class XATx extends Tx implements ConXADispatch {
  /**
   * The lowest LSN of the records chained in by end().
   */
  public long minLsn;
  private TxRecord pendingLog; // chain of records still to be committed or rolled back
  /**
   * Cached byte array form of the Xid.
   */
  public byte[] xidArray;
  public XATx next;

  public XAList joins;
  public Xid xid;
  public JXA res;
  private int stateFlags;
  /** The connections that hold the branch's locks: each that did its work, or recovery's. */
  private final Vector lockHolders = new Vector();

  static final void restore(final DataStoreConnection connection,
                            final TxRecord commit, final Vector changes) {
    byte[] xidArray = commit.xid;
    // Only commit records that carry an xid restore a branch.
    if (xidArray == null) return;
    XAList xalist = (XAList) getXAList(connection);
    XATx xat = new XATx();
    xat.xa = true;
    xat.xid = new XAXid(xidArray, 0);
    xat.attachConnection(connection);
    xat.setXATx(connection);
    xat.lockHolders.addElement(connection);
    if (changes != null) {
      // A JoinEntry is applied to the most recently reopened stream, so each one must follow its
      // StreamRequest in the vector.
      int size = changes.size(); StreamHandle handle = null;
      for (int n = 0; n < size; n++) {
        Object desc = changes.elementAt(n);
        if (desc instanceof StreamRequest) {
          StreamRequest sc = (StreamRequest) desc;
          // The flags are cleared on the request and passed separately to getOrCreateStream.
          int flags = sc.flags; sc.flags = 0;
          handle = connection.getOrCreateStream(((TxDescriptor) sc).label, sc, sc.access, flags, sc.options);
        } else {
          JoinEntry je = (JoinEntry) desc;
          handle.restoreJoin(connection, null, je.id, je.exclusive, false);
        }
      }
    }
    xat.pendingLog = commit;
    for (TxRecord r = commit; r != null; r = r.branch) // keeps the branch's records for the next recovery
      if (r.firstLsn < xat.minLsn || xat.minLsn == 0) xat.minLsn = r.firstLsn;
    // The same pairing the write methods use: state 32 goes with record 28 and state 64 with
    // record 29.
    switch (commit.xaOp) {
      case 28: xat.addState(32); break;
      case 29: xat.addState(64); break;
      case 41: xat.addState(8); break;
    }
    // The branch is listed before any commit or rollback is dispatched for it.
    xalist.add(xat);
    // For type 41, outcome 1 commits and outcome 2 rolls back. Any other outcome leaves the branch
    // pending.
    if (commit.xaOp == 41) switch (commit.xaState) {
      case 1: xat.addState(32);
        xat.commit(connection); break;
      case 2: xat.addState(64);
        xat.rollback(connection); break;
    }
  }
  /**
   * Rolls back to the given Savepoint; without one, undoes the pending
   * log records.
   */
  void rollbackTo(final TxLog resources, final Savepoint target) {
    if (target != null) {
      super.rollbackTo(resources, target);
    } else {
      resources.undoTransactions(pendingLog);
      // ends the branch in the log, as apply's commit record does, so replay drops its prepare
      if (pendingLog != null) writeRollbackRecord(resources.connection);
      pendingLog = null;
    }
  }

  public boolean hasWork() { return pendingLog != null; }

  /** The end of the branch, through any resource, also lets go of the locks its work holds. */
  void releaseLocks(DataStoreConnection connection) {
    super.releaseLocks(connection);
    for (int i = 0; i < lockHolders.size(); i++)
      super.releaseLocks((DataStoreConnection) lockHolders.elementAt(i));
    lockHolders.removeAllElements();
  }

  void writeCommitRecord(DataStoreConnection con) {
    con.txLog.logXa(xidToByteArray(),
                     is(32) ? 28 : 42);
  }
  /** Rollback this transaction */
  void writeRollbackRecord(DataStoreConnection con) {
    con.txLog.logXa(xidToByteArray(),
                     is(64) ? 29 : 43);
  }
  /**
   * Ends every associated resource, then rolls back any remaining work.
   */
  public final void commitOnResponse(final DataStoreConnection connection) {
    // this.res is read again after each end call, and the loop stops only once it is null.
    for (JXA res = this.res; res != null; res = this.res)
      try { res.end(xid, 536870912); }
      catch (XAException ex) { DataSetException.throwExceptionChain(ex); }
    if (pendingLog != null) rollback(connection);
  }
  /** Logs XA */
  public void logXA(DataStoreConnection con, int instruct) {
    con.txLog.logXa(xidToByteArray(), instruct);
  }
  /**
   * Executes an XA request on the given connection.
   */
  public final void dispatch(final DataStoreConnection connection,
                              final int request) {
    switch (request) {
      case 27:
        attachConnection(connection);
        connection.txLog.logXa(xidToByteArray(), request);
        connection.commit(); pendingLog = null;
        connection.syncTx();
        break;
      case 41:
        attachConnection(connection);
        // The locks of the branch are logged first, so that recovery holds them again. Storage is
        // released next, and the prepare record is flushed before the sync.
        if (connection.dataStore.lockManager != null)
          connection.dataStore.lockManager.logLocks(connection, connection.txLog);
        connection.releaseStorage();
        connection.txLog.logXa(xidToByteArray(), request);
        connection.flushTxLog();
        connection.syncTx();
        break;
      case 42:
          attachConnection(connection);
          connection.commit();
          pendingLog = null;
          connection.syncTx();
          break;
      case 43:
        // Attaches and rolls back only when records are pending. The pending state is cleared
        // either way.
        if (hasWork()) {
          attachConnection(connection);
          connection.rollback(); // rolling back an XA transaction
        }
        pendingLog = null;
        connection.syncTx();
        break;
    }
  }
  private final void attachConnection(DataStoreConnection connection) {
    if (connection.committedTx != this) connection.attachTx(this);
    connection.beginTransaction();
  }
  public final void setXATx(DataStoreConnection connection) {
    connection.activeDispatch = this;
  }
  public final void forget(DataStoreConnection connection) {
    connection.dispatchRequest(this, 27);
  }
  public final void rollback(DataStoreConnection connection) {
    connection.dispatchRequest(this, 43);
  }
  public final void commit(DataStoreConnection connection) {
    connection.dispatchRequest(this, 42);
  }
  public final void prepare(DataStoreConnection connection) {
    connection.dispatchRequest(this, 41);
  }
  public final void end(DataStoreConnection connection) {
    TxRecord beginEndTx;
    // the segment's first record, read before prepareRecord ends it
    long first = connection.txLog == null ? 0L : connection.txLog.getTxLsn();
    if ((beginEndTx = connection.prepareRecord(xidToByteArray())) != null) {
      // A minLsn of 0 means unset, so the first record sets it and later ones can only lower it.
      if (first < minLsn || minLsn == 0)
        minLsn = first;
      beginEndTx.branch = pendingLog; // chain to prior state
      pendingLog = beginEndTx;
      if (!lockHolders.contains(connection)) lockHolders.addElement(connection);
    }
  }
  public final void start(DataStoreConnection connection) {
    connection.attachTx(this);
    setXATx(connection);
  }
  public final void dispatchXA(DataStoreConnection connection, int method) {
    connection.dispatchRequest(this, method);
  }
  public static final Object getXAList(DataStoreConnection connection) {
    return connection.dataStore.xaList();
  }
  public byte[] xidToByteArray() {
    // Computed once; later calls return the cached array even if xid changes.
    if (xidArray == null && xid != null) {
      xidArray = XAXid.toByteArray(xid);
    }
    return xidArray;
  }
  public Xid getXid() { return xid; }

  public final boolean is(int mask) { return (stateFlags & mask) != 0; }
  public void addState(int mask) { stateFlags |= mask; }

}
