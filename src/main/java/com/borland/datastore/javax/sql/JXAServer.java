/*
 * Runs XA requests that a remote client sends, using the inherited JXA logic on the server's
 * datastore connection. handleRequest reads the opcode byte. Opcode 1 creates a JXAServer and
 * stores it on the user's connection, and later opcodes go to the stored instance's dispatch.
 * dispatch reads the xid and flags in the order the client writes them and calls the matching XA
 * method. It then replies with an acknowledgement, a type 76 reply with data, or a type 77 error
 * reply. Opcode 10 closes the resource and clears the stored instance, so later requests get an
 * XAER_RMERR error until opcode 1 arrives again.
 */
package com.borland.datastore.javax.sql;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.Packer;
import com.borland.datastore.jdbc.BConnection;
import com.borland.datastore.jdbc.JdbcHelp;
import com.borland.datastore.jdbc.ServerConnection;
import com.borland.datastore.jdbc.SqlState;
import com.borland.datastore.jdbc.Stream;
import com.borland.datastore.jdbc.StreamBuf;
import com.borland.datastore.query.SqlLog;
import com.borland.javax.sql.DataSourceProperties;
import com.borland.jb.util.ExceptionChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

public class JXAServer extends JXA {
   ServerConnection serverConnection;

   /**
    * Length of the byte form of an xid with the largest global transaction
    * id and branch qualifier allowed by the Xid interface.
    */
   private static final int MAX_XID_BYTES = XAXid.toByteArray(new Xid() {
      public int getFormatId() {
         return Integer.MAX_VALUE;
      }
      public byte[] getGlobalTransactionId() {
         return new byte[MAXGTRIDSIZE];
      }
      public byte[] getBranchQualifier() {
         return new byte[MAXBQUALSIZE];
      }
   }).length;

   /**
    * Writes the frame JXARemote.awaitReply expects: type 77, the original message of the exception
    * chain, then the XA error code.
    */
   private static void sendError(final Stream stream, final StreamBuf buf, final Exception ex, final int xaerCode) throws IOException {
      SqlState.log(ex);
      final String message = ExceptionChain.getOriginalMessage(ex);
      stream.writeReq((byte) 77);
      stream.writeStringNoEx(buf, message);
      stream.writeInt(xaerCode);
      stream.send();
   }

   private final void dispatch(final int opcode, final Stream stream, final StreamBuf buf) throws IOException {
      try {
         switch (opcode) {
            case 2 : { // start
               // Each xid arrives as a length-prefixed byte array; start, end and commit also
               // carry an int of flags after it.
               final XAXid xid = new XAXid(readXidBytes(buf), 0);
               start(xid, buf.readInt());
               acknowledgeRequest();
               break;
            }
            case 3 : { // end
               final XAXid xid = new XAXid(readXidBytes(buf), 0);
               end(xid, buf.readInt());
               acknowledgeRequest();
               break;
            }
            case 4 : { // prepare
               final XAXid xid = new XAXid(readXidBytes(buf), 0);
               final int vote = prepare(xid);
               // Prepare replies with a data frame rather than an acknowledgement, so the vote
               // reaches the client.
               stream.writeReq((byte) 76);
               stream.writeInt(vote);
               stream.send();
               break;
            }
            case 5 : { // commit
               final XAXid xid = new XAXid(readXidBytes(buf), 0);
               commit(xid, buf.readInt() == 1);
               acknowledgeRequest();
               break;
            }
            case 6 : { // rollback
               final XAXid xid = new XAXid(readXidBytes(buf), 0);
               rollback(xid);
               acknowledgeRequest();
               break;
            }
            case 7 : { // recover
               final Xid[] set = recover(buf.readInt());
               stream.writeReq((byte) 76);
               stream.writeInt(set.length);
               if (set.length > 0) {
                  // Encode each byte array length and value into a stream.
                  final byte[] b = new byte[4];
                  ByteArrayOutputStream os = new ByteArrayOutputStream();
                  for (int ii = 0; ii < set.length; ++ii) {
                     byte[] data = XAXid.toByteArray(set[ii]);
                     Packer.packInt(b, 0, data.length);
                     os.write(b);
                     os.write(data);
                  }
                  stream.writeInputStream(buf, new ByteArrayInputStream(os.toByteArray()));
               }
               stream.send();
               break;
            }
            case 8 : { // forget
               final XAXid xid = new XAXid(readXidBytes(buf), 0);
               forget(xid);
               acknowledgeRequest();
               break;
            }
            case 9 : { // transaction timeout
               setTransactionTimeout(buf.readInt());
               acknowledgeRequest();
               break;
            }
            case 10 : { // close
               // No reply is sent, because the client's close does not wait for one.
               close();
               JdbcHelp.setJXAServer(serverConnection, null);
               break;
            }
            // Any other opcode is ignored and gets no reply.
            default:
               break;
         }
      }
      catch (final XAException ex) {
         // XA errors keep their error code in the reply; other failures, including a bad xid
         // length, go to the connection's error handling instead.
         sendError(stream, buf, ex, ex.errorCode);
      }
      catch (final Exception ex) {
         if (opcode == 1) {
            JdbcHelp.connectionError(serverConnection, ex);
         }
         else {
            serverConnection.runtimeError(ex);
         }
      }
   }

   /**
    * Read an xid byte array: length followed by bytes.
    * The bytes are not verified to be an Xid here.
    */
   private static final byte[] readXidBytes(final StreamBuf buf) throws IOException {
      final int length = buf.readInt();
      // Example: a length of -1, or one larger than MAX_XID_BYTES, raises IOException before any
      // array is allocated.
      if (length < 0 || length > MAX_XID_BYTES) {
         throw new IOException("Invalid xid length: " + length);
      }
      byte[] xidb = new byte[length];
      buf.read(xidb, 0, xidb.length);
      return xidb;
   }

   /**
    * Send a reply to the XAResource client when the transaction didn't fail.
    */
   private final void acknowledgeRequest() throws IOException {
      serverConnection.acknowledge();
   }

   public static final void handleRequest(final ServerConnection con, final Stream stream, final StreamBuf buf) throws IOException {
      byte tx = buf.read();
      // Open the transaction resource?
      if (tx == 1) {
         if(BConnection.isLogging(256)) {
            SqlLog.println(null, JdbcHelp.getCon(con), "XA open");
         }
         DataSourceProperties ds = new DataSourceProperties();
         // The new resource gets fresh default DataSourceProperties and is stored on the
         // connection for later requests.
         JdbcHelp.setJXAServer(con, new JXAServer(JdbcHelp.getCon(con), con, ds));
         con.acknowledge();
      }
      else {
         final JXAServer res = JdbcHelp.getJXAServer(con);
         // A request that arrives before opcode 1, or after close, finds no resource and gets an
         // XAER_RMERR error reply.
         if(res == null) {
            final XAException xae = new XAException(XAException.XAER_RMERR);
            sendError(stream, buf, xae, xae.errorCode);
         }
         else {
            res.dispatch(tx, stream, buf);
         }
      }
   }

   /**
    * con carries the transactions, while userCon is used for acknowledgements, error reporting and
    * clearing the stored resource on close.
    */
   public JXAServer(final DataStoreConnection con, final ServerConnection userCon, final DataSourceProperties properties) {
      super(properties);
      super.bindConnection(con);
      serverConnection = userCon;
   }
}
