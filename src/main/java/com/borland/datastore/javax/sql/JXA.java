package com.borland.datastore.javax.sql;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.XATx;
import com.borland.datastore.jdbc.BConnection;
import com.borland.datastore.query.SqlLog;
import com.borland.dx.dataset.DataSetException;
import com.borland.javax.sql.DataSourceProperties;
import com.borland.javax.sql.DelegateConnection;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * XAResource bound to a DataStoreConnection that tracks its transaction branches in an XAList, and
 * joined resources of one branch form a singly linked chain through nextRes starting at tx.res.
 */
public abstract class JXA extends JXAResource {
   int transactionTimeout;
   DataStoreConnection connection;
   private int state; // the state of this resource
   private XAList xaList;
   private Object lock;
   private XATx lastTx;
   private XATx activeTx;
   private JXA nextRes; // list of joined resources in this active tx

   /**
    * Sets the delegate connection, which also serves as the lock for start().
    *
    * @param delegate The DelegateConnection wrapped by this resource
    */
   public final void setDelegate(final DelegateConnection delegate) {
      super.delegate = delegate;
      // The delegate replaces the connection as the monitor used by start(), so start() and
      // bindConnection() serialize on whichever was set last.
      lock = delegate;
   }

   /**
    * See if the resources in this transaction chain have the specified state(s).
    * @param mask The required bit state(s).
    * @param firstOnly If true, only the first resource in the chain
    * is checked. If false, all resources have to have the state(s).
    * @return True if the checked resources have the state(s).
    */
   private boolean checkChain(final XATx tx, final int mask,
                              final boolean firstOnly) {
      // verify that all resources have the desired state
      JXA obj = tx.res;
      // An empty chain counts as failure, so the result is never vacuously true.
      if (obj == null) { // something is wrong
         return false;
      }
      do {
         if ((obj.state & mask) == 0) {
            return false;
         }
         if (firstOnly) { // short circuit the loop?
            break;
         }
      }
      while ( (obj = obj.nextRes) != null);
      return true; // desired result!
   }

   boolean hasState(final int mask) {
      return (state & mask) != 0;
   }

   final void log(final String msg) {
      if (BConnection.isLogging(256)) {
         SqlLog.println(super.logWriter, connection, msg);
      }
   }

   /**
    * Builds a trace string such as "<TMJOIN>" from XA flags, and any bits left over are shown as
    * UNKNOWN(hex).
    */
   static final String flagsToString(final int flags) {
      final StringBuffer buf = new StringBuffer();
      int rest = flags;
      // TMNOFLAGS is zero, so it cannot be found by masking and has to be matched exactly.
      if (rest == TMNOFLAGS) {
         rest = appendFlag(buf, rest, TMNOFLAGS, "TMNOFLAGS");
      }
      else {
         rest = appendFlag(buf, rest, TMENDRSCAN, "TMENDRSCAN");
         rest = appendFlag(buf, rest, TMFAIL, "TMFAIL");
         rest = appendFlag(buf, rest, TMJOIN, "TMJOIN");
         rest = appendFlag(buf, rest, TMONEPHASE, "TMONEPHASE");
         rest = appendFlag(buf, rest, TMRESUME, "TMRESUME");
         rest = appendFlag(buf, rest, TMSUSPEND, "TMSUSPEND");
         rest = appendFlag(buf, rest, TMSUCCESS, "TMSUCCESS");
         if (rest != 0) {
            appendFlag(buf, rest, rest, "UNKNOWN(" + Integer.toHexString(rest) + ")");
         }
      }
      return buf.toString();
   }

   private static int appendFlag(final StringBuffer buf, int flags,
                                 final int flag, final String name) {
      // A flag is printed only when all of its bits are present, and those bits are then cleared
      // so they are not reported again as unknown.
      if ( (flags & flag) == flag) {
         buf.append('<');
         buf.append(name);
         buf.append('>');
         flags &= ~flag;
      }
      return flags;
   }

   public final void close() {
      if (activeTx != null) { // a branch still active fails and rolls back, as a connection close does
         activeTx.commitOnResponse(connection);
      }
      connection = null;
      activeTx = null;
      xaList = null;
   }

   /**
    * A resource can be in only one transaction at a time, and it returns false with no change when
    * it is already active.
    */
   synchronized boolean joinTx(final XATx tx) throws XAException {
      // Already joined a transaction?
      if (activeTx == null) {
         activeTx = tx;
         tx.start(connection);
         // Pushes this resource onto the front of the transaction's resource chain.
         nextRes = tx.res;
         tx.res = this;
         state = 1; // enlisted
         return true;
      }
      else {
         return false;
      }
   }

   public static final void forget(final DataStoreConnection con,
                                   final byte[] trid) {
      final XAList xaList = (XAList)XATx.getXAList(con);
      if(xaList != null) {
         // Looks up the branch by transaction id bytes alone, and nothing happens if there is no
         // xaList or no match.
         final XATx tx = xaList.find(null, new XAXid(trid, 0));
         if(tx != null) {
            xaList.remove(tx);
         }
      }
   }

   private final XATx lookupTx(final Xid xid) throws XAException {
      if(xid == null) {
         throw newXAException(XAException.XAER_INVAL);
      }
      else {
         final XATx tx = findTx(xid);
         if(tx == null) {
            throw newXAException(XAException.XAER_NOTA);
         }
         // Caches the found transaction in lastTx so the next find can start from it.
         return lastTx = tx;
      }
   }

   /**
    * @param xid Transaction branch identifier.
    * @return The mathching XATx object, or null if not found.
    */
   private final XATx findTx(final Xid xid) {
      return lastTx = xaList.find(lastTx, xid);
   }

   /**
    * Create a new local transaction representing an XA transaction.
    *
    * @param xid Transaction branch identifier.
    * @throws javax.transaction.xa.XAException An error occurred.
    */
   private final void beginTx(final Xid xid) throws XAException {
      // A new branch starts its resource chain with only this resource.
      final XATx tx = new XATx();
      tx.xa  = true;
      tx.xid = xid;
      state = 1; // enlisted
      tx.res = this;
      activeTx = tx; // the branch this resource is in until end()
      tx.start(connection);
      xaList.add(tx);
   }

   /**
    * Delete a XATx from the linked list and free the storage.
    *
    * @param tx The XATx storage to delete and release.
    * @throws javax.transaction.xa.XAException An error occurred.
    */
   private void releaseTx(final XATx tx) throws XAException {
      activeTx = null;
      xaList.remove(tx);

   }

   /**
    * Remove this resource from the resource chain of the transaction.
    *
    * @param tx The transaction this resource leaves.
    */
   private void unlinkRes(final XATx tx) {
      // This resource has to be in the chain, because otherwise the walk runs past the end and
      // fails on null.
      JXA obj = tx.res, prev = null;
      if (obj == this) {
         tx.res = obj.nextRes;
      }
      else { // search for this resource in the chain
         while (obj != this) {
            prev = obj;
            obj = obj.nextRes;
         }
         prev.nextRes = obj.nextRes;
      }
      nextRes = null;
   }

   // --------------------------------------------------------------------
   // XAResource implementation methods
   // --------------------------------------------------------------------

   /**
    * Plan on associating the target work with a new or existing transaction.
    */
   public void start(final Xid xid, final int flag) throws XAException {
      if (xid == null) {
         throw newXAException(XAException.XAER_INVAL);
      }
      if (isTraceEnabled()) {
         log("start(" + XAXid.describe(xid) + "," +
             flagsToString(flag) + ')');
      }
      // All start() variants are serialized on the lock, which is the delegate or the connection.
      synchronized (lock) {
         switch (flag) {
            case TMNOFLAGS:
               // TMNOFLAGS has to name an xid that is not yet known, and no local transaction may
               // be open.
               if (findTx(xid) != null) { // already in progress?
                  throw newXAException(XAException.XAER_DUPID);
               }
               else if (connection.transactionStarted()) {
                  throw newXAException(XAException.XAER_OUTSIDE); // transaction is in progress
               }
               else {
                  beginTx(xid); // this resource now belongs to the tx
                  setGlobalMode(true);
                  break;
               }
            // Joining needs a branch that already exists.
            case TMJOIN : { // join the branch
               if (connection.transactionStarted()) {
                  throw newXAException(XAException.XAER_OUTSIDE); // transaction is in progress
               }
               final XATx tx = lookupTx(xid);
               synchronized (tx) {
                  // See if the target resource has the same provider name.
                  if (tx.res != null && resourceName(connection) != resourceName(tx.res.connection)) {
                     throw newXAException(XAException.XAER_INVAL); // invalid use
                  }
                  joinTx(tx);
                  setGlobalMode(true);
                  break;
               }
            }
            // Resuming is allowed only from the enlisted (1) or suspended (2) state.
            case TMRESUME : { // resume the branch
               final XATx tx = lookupTx(xid);
               synchronized (tx) {
                  // Verify that the resource is enlisted or suspended
                  if (!hasState(3)) {
                     throw newXAException(XAException.XAER_PROTO);
                  }
                  else {
                     // Resume the transaction
                     state = 1; // resume tx
                     joinTx(tx); // joined a different branch
                     setGlobalMode(true);
                     break;
                  }
               }
            }
            // Flag combinations are not supported, so only a single exact flag is accepted.
            default: // can't do all these flag combinations
               throw newXAException(XAException.XAER_INVAL);
         }
      }
   }


   /**
    * Specify the timeout value for transactions undertaken through the XAResource
    * interface.
    *
    * @return Always false.
    * @param seconds The value of the timeout in seconds.
    */
   public boolean setTransactionTimeout(final int seconds) throws XAException {
      transactionTimeout = seconds;
      // Returns false even though the value is stored.
      return false;
   }

   public void rollback(final Xid xid) throws XAException {
      if (isTraceEnabled()) {
         log("rollback(" + XAXid.describe(xid) + ")");
      }
      final XATx tx = lookupTx(xid);
      synchronized (tx) {
         checkState(tx);
         // delist all resources still holding the tx.
         while (tx.res != null) {
            tx.res.end(xid, TMFAIL);
         }
         try {
            tx.rollback(connection);
         }
         catch(final Exception e) {
            throw wrapException(e);
         }
         releaseTx(tx);
      }
   }

   public Xid[] recover(final int flag) throws XAException {
      if (isTraceEnabled()) {
         log("recover(" + flagsToString(flag) + ")");
      }
      // The kind value is passed to XAList.count and XAList.fill, and the array is sized by count
      // and then filled.
      int kind = 104; // prepared or heuristically completed

      final Xid[] set = new Xid[xaList.count(kind)];
      xaList.fill(set, kind);
      return set;

   }

   public int prepare(final Xid xid) throws XAException {
      if (isTraceEnabled()) {
         log("prepare(" + XAXid.describe(xid) + ")");
      }
      final XATx tx = lookupTx(xid);
      synchronized (tx) {
         // A branch flagged with this state bit is voted as rolled back and cannot be prepared.
         if (tx.is(16)) {
            throw newXAException(XAException.XA_RBROLLBACK);
         }
         else if (tx.res != null) { // is this connection still holding the tx?
            // Are there other sessions still holding the global tx?
            throw newXAException(XAException.XAER_PROTO); // protocol error
         }
         // Only a branch with work is prepared, and a branch without work is dropped at once and
         // reported as read-only.
         if (tx.hasWork()) {
            tx.prepare(connection);
            tx.addState(8); // prepared
            return javax.transaction.xa.XAResource.XA_OK;
         }
         else { // read-only tx
            releaseTx(tx); // this tx has no work to commit or rollback
            return javax.transaction.xa.XAResource.XA_RDONLY;
         }
      }
   }

   String getResourceName() throws XAException {
      return resourceName(connection);
   }

   public int getTransactionTimeout() throws XAException {
      return transactionTimeout; // in seconds
   }

   public void forget(final Xid xid) throws XAException {
      if (isTraceEnabled()) {
         log("forget(" + XAXid.describe(xid) + ")");
      }
      final XATx tx = lookupTx(xid);
      synchronized (tx) {
         // Forgetting is allowed only for heuristically completed branches, meaning state bits 32
         // or 64.
         if (!tx.is(96)) {
            throw newXAException(XAException.XAER_PROTO);
         }
         tx.forget(connection);
         releaseTx(tx);
      }
   }

   public void end(final Xid xid, final int flag) throws XAException {
      if (isTraceEnabled()) {
         log("end(" + XAXid.describe(xid) + "," +
             flagsToString(flag) + ')');
      }
      final XATx tx = lookupTx(xid);
      synchronized (tx) {
         // See if the target resource is either enlisted or suspended.
         if (!hasState(3)) {
            throw newXAException(XAException.XAER_PROTO);
         }
         // Set state of the resource
         switch (flag) {
            case TMSUSPEND:
               state = 2; // suspend tx
               break;
            case TMFAIL:
               state = 16; // fail tx
               // The failure is also recorded on the transaction.
               tx.addState(16);
               break;
            case TMSUCCESS:
               state = 4;
               break;
            default:
               throw newXAException(XAException.XAER_INVAL);
         }
         if (activeTx != tx) { // a suspended branch has left this resource and its chain already
            return;
         }
         tx.end(connection);
         setGlobalMode(false);
         // Disconnect resource from tx
         unlinkRes(tx);
         // Not updating lastTx in case they reuse xid.
         activeTx = null;
      }
   }

   public void commit(final Xid xid, final boolean onePhase) throws XAException {
      if (isTraceEnabled()) {
         log("commit(" + XAXid.describe(xid) + "," + onePhase + ")");
      }
      final XATx tx = lookupTx(xid);
      synchronized (tx) {
         checkState(tx);
         // Two-phase commit needs a prepared branch, and one-phase commit needs every resource to
         // have ended.
         if (tx.is(8) || (onePhase && tx.res == null)) {
            // Perform commit operation
            try {
               tx.commit(connection);
            }
            catch (final DataSetException e) {
               throw wrapException(e);
            }
            releaseTx(tx);
         }
         else {
            throw newXAException(XAException.XAER_PROTO);
         }
      }
   }

   /**
    * A branch that was already heuristically finished cannot be committed or rolled back again.
    */
   private final void checkState(final XATx tx) throws XAException {
      if (tx.is(32)) {
         throw newXAException(XAException.XA_HEURCOM); // already committed
      }
      if (tx.is(64)) {
         throw newXAException(XAException.XA_HEURRB); // already rolled back
      }
   }

   private final String resourceName(final DataStoreConnection con) {
      return SqlHelp.getResourceName(con);
   }

   final void bindConnection(final DataStoreConnection con) {
      connection = con;
      // The connection becomes the start() lock until setDelegate replaces it.
      lock = con;
      xaList = (XAList)XATx.getXAList(con);
   }

   JXA(final DataSourceProperties properties) {
      super(properties);
   }

}
