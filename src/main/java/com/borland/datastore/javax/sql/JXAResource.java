package com.borland.datastore.javax.sql;

import com.borland.datastore.jdbc.BConnection;
import com.borland.datastore.jdbc.LConnection;
import com.borland.datastore.jdbc.RConnection;
import com.borland.dx.dataset.DataSetException;
import com.borland.javax.sql.DataSourceProperties;
import com.borland.javax.sql.DelegateConnection;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Common base for the local, server and remote XA resources, which keeps track of global mode and
 * autocommit on the wrapped delegate connection.
 */
public abstract class JXAResource implements XAResource {
   public boolean saveAutoCommit;
   public boolean isGlobal;
   DataSourceProperties properties;
   DelegateConnection delegate;
   Xid xid;
   PrintWriter logWriter;

   abstract void log(String msg);
   abstract String getResourceName() throws XAException;
   public abstract int prepare(Xid xid) throws XAException;
   public abstract void forget(Xid xid) throws XAException;
   public abstract void rollback(Xid xid) throws XAException;
   public abstract void commit(Xid xid, boolean onePhase) throws XAException;
   public abstract void close() throws SQLException;
   public abstract int getTransactionTimeout() throws XAException;
   public abstract boolean setTransactionTimeout(int seconds) throws XAException;
   public abstract void end(Xid xid, int flags) throws XAException;
   public abstract void start(Xid xid, int flag) throws XAException;
   public abstract Xid[] recover(int flag) throws XAException;
   public abstract void setDelegate(DelegateConnection delegate);

   /**
    * Two resources belong to the same resource manager when their
    * resource names are equal.
    * @param xares The XAResource being compared to this one.
    * @return True when the XAResources have the same resource name.
    * @throws XAException If the resource name cannot be identified.
    */
   public boolean isSameRM(final XAResource xares) throws XAException {
      if(this == xares) {
         return true;
      }
      else if(xares instanceof JXAResource) {
         // For resources of this type, being the same resource manager means having equal resource
         // names.
         return getResourceName().equals(((JXAResource)xares).getResourceName());
      }
      else {
         return false;
      }
   }

   final boolean isTraceEnabled() {
      return logWriter != null || BConnection.isLogging(256);
   }

   public final boolean isGlobalTx() {
      return isGlobal;
   }

   final void setGlobalMode(final boolean newValue) throws XAException {
      // Entering global mode saves the delegate's autocommit setting and turns it off.
      if (newValue && delegate != null) {
         try {
            saveAutoCommit = delegate.getAutoCommit();
            delegate.setAutoCommit(false);
            isGlobal = newValue;
         }
         catch (final SQLException e) {
            throw wrapException(e);
         }
      }
      else if(isGlobal && delegate != null) {
         try {
            isGlobal = newValue;
            delegate.setAutoCommit(saveAutoCommit);
         }
         catch (final SQLException e) {
            throw wrapException(e);
         }
      }
   }

   final XAException newXAException(final int errorCode) throws XAException {
      final XAException xae = new XAException(errorCode);
      final PrintWriter log = getLogWriter();
      if(isTraceEnabled()) {
         log(Res.bundle.format(0, Integer.toHexString(errorCode)));
         if(log != null) {
            xae.printStackTrace(log);
         }
         if(BConnection.isLogging(256)) {
            xae.printStackTrace(DriverManager.getLogWriter());
         }
      }
      return xae;
   }

   /**
    * Print the exception detail to the log writer of the data source
    * when one is set, and convert the exception to an XAException.
    * @param ex The exception to be logged and converted to XAException.
    * @return The new XAException.
    * @throws XAException If the log writer cannot be obtained.
    */
   final XAException wrapException(final Exception ex) throws XAException {
      final PrintWriter log = getLogWriter();
      if(log != null) {
         ex.printStackTrace(log);
      }
      // The message is kept with a resource manager error code, and the original exception is not chained.
      final XAException xae = new XAException(ex.getMessage());
      xae.errorCode = XAException.XAER_RMERR;
      return xae;
   }

   final PrintWriter getLogWriter() throws XAException {
      return properties.getLogWriter();
   }

   JXAResource(final DataSourceProperties properties) {
      this.properties = properties;
      logWriter = properties.getLogWriter();
   }

//-----------------------------------------------------------------------------
// Factory method that constructs the correct JXAResource implementation.
//-----------------------------------------------------------------------------

   public static final JXAResource create(final BConnection con, final DelegateConnection connection, final DataSourceProperties properties) throws SQLException {
      try {
         final JXAResource res;
         // Remote connections get a stream-based proxy, and all others are treated as local
         // connections.
         if(con instanceof RConnection) {
            res = new JXARemote((RConnection)con, properties);
         }
         else {
            res = new JXALocal((LConnection)con, properties);
         }
         res.setDelegate(connection);
         return res;
      }
      catch(final DataSetException ex) {
         throw new SQLException(ex.getMessage());
      }
   }
}
