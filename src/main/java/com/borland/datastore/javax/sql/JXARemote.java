/*
 * Performs XA resource operations for a client connection by forwarding each call over the
 * connection's stream to the server, where JXAServer.dispatch runs it against a local resource.
 * Each call holds the stream lock while it writes request type 26, an opcode, and any xid and flag
 * arguments. It then sends them into buf and waits in awaitReply, which turns a type 77 reply into
 * an XAException carrying the server's error code. The constructor opens the server-side resource
 * with opcode 1 before any other call can be made. Global mode on the delegate is switched on
 * after start and off after end, commit, rollback, forget and a read-only prepare.
 */
package com.borland.datastore.javax.sql;

import com.borland.datastore.Packer;
import com.borland.datastore.jdbc.BConnection;
import com.borland.datastore.jdbc.RConnection;
import com.borland.datastore.jdbc.Stream;
import com.borland.datastore.jdbc.StreamBuf;
import com.borland.dx.dataset.Variant;
import com.borland.javax.sql.DataSourceProperties;
import com.borland.javax.sql.DelegateConnection;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class JXARemote extends JXAResource {
   private StreamBuf buf;
   private Stream stream;
   private int timeout;
   private String resourceName;

   final void log(final String msg) {
      // Print to both the resource's log writer and the connection trace.
      final String line = DataSourceProperties.hashString(this) + ":JXARemote:" + msg;
      if (super.logWriter != null) {
         super.logWriter.println(line);
      }
      if (BConnection.isLogging(256)) {
         BConnection.println(line);
      }
   }

   /**
    * Does not wait for a reply, because the server closes its resource for opcode 10 and clears it
    * without acknowledging.
    */
   public final void close() throws SQLException {
      synchronized (stream) {
         sendOpcode(10);
         stream.send();
      }
   }

   public int getTransactionTimeout() throws XAException {
      return timeout;
   }

   public boolean setTransactionTimeout(final int seconds) throws XAException {
      // The timeout is stored before the server answers, so getTransactionTimeout reports it even
      // when the server replies with an error.
      timeout = seconds;
      synchronized (stream) {
         sendOpcode(9);
         stream.writeInt(seconds);
         stream.send(buf);
         awaitReply();
      }
      return true;
   }

   String getResourceName() throws XAException {
      // The name is fetched from the server once, with request type 27, and cached; isSameRM
      // compares resources by this name.
      if (resourceName == null) {
         synchronized (stream) {
            stream.writeReq((byte) 27);
            stream.send(buf);
            awaitReply();
            try {
               resourceName = buf.readString();
            }
            catch (SQLException ex) {
               throw wrapException(ex);
            }
         }
      }
      return resourceName;
   }

   public Xid[] recover(final int kind) throws XAException {
      if (isTraceEnabled()) {
         log("recover(" + Integer.toHexString(kind) + ")");
      }
      synchronized (stream) {
         sendOpcode(7);
         stream.writeInt(kind);
         stream.send(buf);
         awaitReply();
         // The data stream contains 1 int and N byte arrays.
         final int count = buf.readInt();
         // When count is zero the byte array is empty.
         final Xid[] xids = new Xid[count];
         // With a count of zero, no xid bytes follow, so the returned array is empty.
         if (count > 0) {
            Variant v = new Variant();
            try {
               // The server packs all xids into one stream, each as a 4-byte length followed by
               // that xid's bytes.
               buf.readInputStream(v, 12, false);
            }
            catch (SQLException ex) {
               throw wrapException(ex);
            }
            // Read from the byte array.
            byte[] b = v.getByteArray();
            int pos = 0;
            // Example: two xids of 20 and 30 bytes start at offsets 4 and 28, since pos goes 0,
            // 24, 58.
            for (int ii = 0; ii < count; ++ii) {
               xids[ii] = new XAXid(b, pos + 4);
               pos += Packer.unpackInt(b, pos) + 4;
            }
         }
         return xids;
      }
   }

   public void forget(final Xid xid) throws XAException {
      if (isTraceEnabled()) {
         log("forget(" + DataSourceProperties.hashString(xid) + ")");
      }
      synchronized (stream) {
         sendXidOp((byte) 8, xid);
         setGlobalMode(false);
      }
   }

   public void rollback(final Xid xid) throws XAException {
      if (isTraceEnabled()) {
         log("rollback(" + DataSourceProperties.hashString(xid) + ")");
      }
      synchronized (stream) {
         sendXidOp((byte) 6, xid);
         setGlobalMode(false);
      }
   }

   public void commit(final Xid xid, final boolean onePhase) throws XAException {
      if (isTraceEnabled()) {
         log("commit(" + DataSourceProperties.hashString(xid) + "," + onePhase + ")");
      }
      synchronized (stream) {
         // The flag travels as 1 or 0, and the server treats only 1 as one-phase.
         sendXidOpWithFlags((byte) 5, xid, onePhase ? 1 : 0);
         setGlobalMode(false);
      }
   }

   public int prepare(final Xid xid) throws XAException {
      if (isTraceEnabled()) {
         log("prepare(" + DataSourceProperties.hashString(xid) + ")");
      }
      synchronized (stream) {
         sendXidOp((byte) 4, xid);
         // The server answers prepare with a type 76 reply that carries the vote; awaitReply has
         // already read it into buf.
         final int result = buf.readInt();
         // A read-only vote means the server released the branch, so global mode ends now; an
         // XA_OK vote keeps it until commit or rollback.
         if (result == javax.transaction.xa.XAResource.XA_RDONLY) {
            setGlobalMode(false);
         }
         return result;
      }
   }

   public void end(final Xid xid, final int flags) throws XAException {
      if (isTraceEnabled()) {
         log("end(" + DataSourceProperties.hashString(xid) + "," + Integer.toHexString(flags) + ")");
      }
      synchronized (stream) {
         sendXidOpWithFlags((byte) 3, xid, flags);
         setGlobalMode(false);
      }
   }

   public void start(final Xid xid, final int flags) throws XAException {
      if (isTraceEnabled()) {
         log("start(" + DataSourceProperties.hashString(xid) + "," + Integer.toHexString(flags) + ")");
      }
      synchronized (stream) {
         // Flags are sent unchanged and checked by the server, whose errors come back as
         // XAException.
         sendXidOpWithFlags((byte) 2, xid, flags);
         setGlobalMode(true);
      }
   }

   /**
    * Serves operations that carry only an xid; the server reads it as a length-prefixed byte
    * array.
    */
   private final void sendXidOp(final byte op, final Xid xid) throws XAException {
      if (xid == null) { // refused before anything is sent, as the local resource refuses it
         throw newXAException(XAException.XAER_INVAL);
      }
      synchronized (stream) {
         this.sendOpcode(op);
         writeXid(xid);
         stream.send(buf);
         awaitReply();
      }
   }

   private final void sendXidOpWithFlags(final byte op, final Xid xid, final int flags) throws XAException {
      if (xid == null) { // refused before anything is sent, as the local resource refuses it
         throw newXAException(XAException.XAER_INVAL);
      }
      synchronized (stream) {
         this.sendOpcode(op);
         writeXid(xid);
         // Flags follow the xid, which is the order the server reads them.
         stream.writeInt(flags);
         stream.send(buf);
      }
      // Every caller already holds the stream lock, so the reply is still read under it.
      awaitReply();
   }

   private void writeXid(final Xid xid) {
      final byte[] xidb = XAXid.toByteArray(xid);
      // The length goes first, so the server can size its read; the server rejects lengths above
      // the longest possible xid encoding.
      stream.writeInt(xidb.length);
      stream.write(xidb, 0, xidb.length);
   }

   /**
    * Reads the reply into buf, turning a transport SQLException into an XAER_RMERR XAException.
    */
   private final void awaitReply() throws XAException {
      try {
         stream.request(buf);
         if (buf.request == 77) { // error response: message and error code
            buf.readString();
            final int errorCode = buf.readInt();
            throw new XAException(errorCode);
         }
      }
      catch (SQLException ex) {
         throw wrapException(ex);
      }
   }

   /**
    * Every XA request is framed as request type 26 followed by the opcode that
    * JXAServer.handleRequest reads.
    */
   private void sendOpcode(final int opcode) {
      stream.writeReq((byte) 26);
      stream.write(opcode);
   }

   public final void setDelegate(final DelegateConnection delegate) {
      super.delegate = delegate;
   }

   JXARemote(final RConnection con, final DataSourceProperties properties) throws SQLException {
      super(properties);
      super.properties = properties;
      super.logWriter = properties.getLogWriter();
      stream = con.getStream();
      buf = new StreamBuf(stream);
      synchronized (stream) {
         // Opcode 1 makes the server create and store a JXAServer for this connection and
         // acknowledge; a SQLException while waiting propagates from the constructor.
         sendOpcode(1);
         stream.send(buf);
      }
      stream.request(buf);
   }

}
