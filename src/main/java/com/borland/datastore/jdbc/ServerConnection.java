/*
 * Serves one remote client of a datastore over a Stream, on its own thread. The constructor starts
 * the thread, and run registers with the server, sends a handshake and then loops. Each loop
 * receives a request into inputBuf and hands it to the dispatch method of the connection chosen by
 * server.connectionAt(inputBuf.pending), with replies going back through the caller's stream.
 * dispatch decodes request codes for connecting, preparing, binding, executing, fetching,
 * metadata, transactions, batches, savepoints and blobs. Statements live in the states array,
 * whose indexes are the ids exchanged with the client. Failures are sent back as error replies
 * carrying a message and an SQLSTATE.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.Savepoint;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxException;
import com.borland.datastore.javax.sql.JXAServer;
import com.borland.datastore.query.DataStoreModel;
import com.borland.datastore.query.PData;
import com.borland.datastore.query.QueryEngine;
import com.borland.datastore.query.SqlLog;
import com.borland.datastore.query.State;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ExceptionChain;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Each instance is a thread that starts itself in its constructor and serves one client stream
 * until the stream closes or a close request stops its loop.
 */
public class ServerConnection extends Thread {
  String url;
  Properties properties;
  DataStoreConnection connection;
  /**
   * Sent to the client in the handshake and stamped on the store connection through
   * SqlHelp.setServerId.
   */
  int connectionIndex;
  Stream stream;
  /**
   * Replies are written here; dispatch repoints it at the calling connection's stream, so it can
   * differ from stream.
   */
  Stream responseStream;
  StreamBuf inputBuf;
  JXAServer xaServer;
  private String name;
  private DataStoreServer server;
  private boolean running;
  /**
   * Buffer the current request is read from; dispatch sets it to the calling connection's
   * inputBuf.
   */
  private StreamBuf requestBuf;
  private QueryEngine queryEngine;
  private DataStoreModel model;
  /**
   * Slot index equals the statement id the client uses; a slot is free when it is null or holds a
   * State whose model is null.
   */
  private com.borland.datastore.query.State[] states;
  /**
   * Equals this until join hands ownership to another connection; split makes this connection its
   * own owner again.
   */
  private ServerConnection xaOwner;
  /**
   * Lowest index that may be free: closeState lowers it and allocateState advances it past slots
   * in use.
   */
  private int firstFreeState;
  /**
   * Static count that only supplies the number in each thread's name.
   */
  private static int connectionCounter;
  private static final int VERSION = 1;

  /**
   * Returns false when the shutdownServer property is set, because the return inside finally also
   * discards any exception from opening, so the server is shut down even if the open failed.
   * Otherwise the connection is tagged, an engine and model are built, and the connect is reported
   * and logged before true is returned, which lets the caller send its version reply.
   */
  private final boolean connect() throws SQLException {
    // Cleared first so that, if the open throws, the field stays null and checkConnectionOpen
    // refuses later statements.
    connection = null;
    // The server's temp directory is the default for the connection's temporary files.
    if (name != null && properties.getProperty("tempDir") == null)
      properties.put("tempDir", name);
    try {
      connection = LConnection.openDataStoreConnection(properties, url);
    } finally {
      if (BConnection.getBooleanProperty("shutdownServer", properties, false)) {
        server.shutdownFromLocal(this);
        return false;
      }
    }
    SqlHelp.setServerId(connection, connectionIndex);
    ensureQueryEngine();
    // A read-only connection starts with autocommit off; any other starts with it on.
    queryEngine.setAutoCommit(!connection.isReadOnly());
    ensureModel();
    server.reportConnect(this);
    if (BConnection.isLogging(2))
      SqlLog.connect(connection);
    return true;
  }

  /**
   * Created once per connection and shared by the query engine and every State that allocateState
   * initialises.
   */
  private final void ensureModel() {
    if (model == null)
      model = new DataStoreModel(connection);
  }

  /**
   * The engine is built over the model, so the model has to exist first. closeDatabase clears
   * queryEngine but not model, so a later call builds a new engine over the existing model object.
   */
  private final void ensureQueryEngine() {
    if (queryEngine == null) {
      ensureModel();
      queryEngine = new QueryEngine(model);
    }
  }

  /**
   * Error replies carry the message before the SQLSTATE, and the client reads them in that order.
   * A non-null throwable is logged through SqlState.log before anything is written.
   */
  private final void sendError(String state, String message, int id, Throwable ex) throws IOException {
    if (ex != null)
      SqlState.log(ex);
    responseStream.writeReq((byte) 66);
    responseStream.writeStringNoEx(requestBuf,message);
    responseStream.writeStringNoEx(requestBuf,state);
    responseStream.send();
  }

  /**
   * Formats resource message id with one argument: the original message from the throwable's
   * exception chain.
   */
  private void sendErrorWithMessage(String state, int id, Throwable ex) throws IOException {
    sendError(state, SqlState.formatMessage(id, new Object[] {ExceptionChain.getOriginalMessage(ex)}), id, ex);
  }

  /**
   * Same formatting with an arbitrary argument, and no throwable, so nothing is logged.
   */
  private void sendErrorObject(String state, int id, Object param) throws IOException {
    sendError(state, SqlState.formatMessage(id, new Object[] {param}), id, null);
  }

  private void sendErrorCode(String state, int id) throws IOException {
    sendExceptionError(state, id, null, false);
  }

  /**
   * Uses the exception's own original message when includeMessage is true, otherwise the resource
   * text for id. A non-null exception is logged either way.
   */
  private void sendExceptionError(String state, int id, Exception ex, boolean includeMessage) throws IOException {
    String msg = (includeMessage) ? ExceptionChain.getOriginalMessage(ex) : Res.bundle.getString(id);
    sendError(state, msg, id, ex);
  }

  /**
   * Catch-all report used by dispatch for failures that get no more specific SQLSTATE.
   */
  public void runtimeError(Throwable th) throws IOException {
    sendErrorWithMessage("22000", 41, th);
  }

  private void sendRejected() throws IOException {
    sendErrorCode("08004", 28);
  }

  private void sendInvalidRequest() throws IOException {
    sendErrorCode("HZ309", 8);
  }

  private void sendDriverError(String msg) throws IOException {
    sendErrorObject("IM000", 2, msg);
  }

  private void sendInvalidParameter(int i) throws IOException {
    sendErrorCode("22023", 34);
  }

  void sendConnectionFailure(Exception th) throws IOException {
    sendExceptionError("08006", 24,
                       th, true);
  }

  private void sendSqlError(Exception th) throws IOException {
    sendErrorWithMessage("42000", 18, th);
  }

  public void split() {
    xaOwner = this;
  }

  /**
   * Succeeds only while this connection is its own owner. The scan runs from slot zero up to the
   * first null slot and throws if any statement there still holds a model. On success, later
   * ownership points at conn.
   */
  public boolean join(ServerConnection conn) {
    if (xaOwner == this) {
      for (int i = 0; i < states.length && states[i] != null; ++i) {
        if (states[i].model != null)
          throw new RuntimeException("Currently cannot support XA join with statements open");
      }
      xaOwner = conn;
      return true;
    }
    else
      return false;
  }

  /**
   * Clearing running makes the run loop stop after the current request before the
   * closed-connection error is raised.
   */
  private void checkConnectionOpen() throws SQLException {
    if (connection == null || !connection.isOpen()) {
      running = false;
      SqlState.connectionHasBeenClosed();
    }
  }

  /**
   * Close failures are ignored, and the field is nulled so repeated calls do nothing.
   */
  private final void closeResultCursor(int id) {
    Cursor res = states[id].resultCursor;
    if (res != null) {
      try {
        res.close();
      }
      catch (Exception ex) {}
      states[id].resultCursor = null;
    }
  }

  private final void clearState(int id) {
  }

  /**
   * If State.closeState throws, the slot keeps its object. firstFreeState is lowered in both cases
   * so the next allocation rescans from this id.
   */
  private final void closeState(int id) {
    try {
      states[id].closeState();
      states[id] = null;
    }
    catch (Exception ex) {}
    clearState(id);
    if (id < firstFreeState)
      firstFreeState = id;
  }

  /**
   * Scans from firstFreeState, filling a null slot with a new State, and claims the first State
   * without a model by initialising it with the shared model. The counter is not moved past the
   * claimed slot; the next call sees its model and steps on. When every slot is taken, the array
   * grows by 8 and the recursive call starts at the old length, which is now a null slot. Example:
   * the initial empty array grows to 8 and returns 0, and the next call skips 0 and returns 1.
   */
  private final int allocateState() {
    int len = states.length;
    while (firstFreeState < len) {
      if (states[firstFreeState] == null)
        states[firstFreeState] = new com.borland.datastore.query.State();
      if (states[firstFreeState].model == null) {
        ensureModel();
        states[firstFreeState].init(model);
        return firstFreeState;
      }
      ++firstFreeState;
    }
    // Go around again. This time we're guaranteed to find an empty place.
    com.borland.datastore.query.State[] newstates = new com.borland.datastore.query.State[len + 8];
    System.arraycopy(states, 0, newstates, 0, len);
    states = newstates;
    return allocateState();
  }

  /**
   * The cursor is filled before a slot is taken, so the header reply can include its first rows.
   */
  private final void sendResultCursor(MetaCursor cursor) throws IOException {
    cursor.populate();
    int id = allocateState();
    states[id].resultCursor = cursor;
    sendCursorHeader(id);
  }

  /**
   * Catalog is read before pattern; the client must send them in that order.
   */
  private final void sendMetaRequest(int type) throws IOException, SQLException {
    String catalog = requestBuf.readString();
    String pattern = requestBuf.readString();
    sendResultCursor(new ForeignKeyMetaCursor(model,type,catalog,pattern));
  }

  private final void sendMetaData(int subtype, String name1, String name2, boolean unique) throws IOException {
    sendResultCursor(new MetaDataCursor(model,subtype,name1,name2,unique));
  }

  /**
   * Subtypes 1 to 12 answer with a single value in a reply coded 72. Subtypes 13 to 33 open a
   * metadata cursor and answer with a cursor header. Anything else is an invalid request. SQL
   * failures become runtime errors, while I/O failures propagate to the caller.
   */
  private final void sendConnectionInfo() throws IOException {
    byte subtype = requestBuf.read();
    try {
      switch (subtype) {
        case 1 :
          responseStream.writeReq((byte) 72);
          responseStream.writeString(requestBuf,connection.getFileName());
          responseStream.send();
          break;
        case 2 :
          responseStream.writeReq((byte) 72);
          responseStream.writeString(requestBuf,connection.getUserName());
          responseStream.send();
          break;
        case 3 :
          responseStream.writeReq((byte) 72);
          responseStream.writeBoolean(connection.isReadOnly());
          responseStream.send();
          break;
        case 4 :
          responseStream.writeReq((byte) 72);
          responseStream.writeString(requestBuf,DataStoreConnection.getProductVersion());
          responseStream.send();
          break;
        case 5 :
          responseStream.writeReq((byte) 72);
          responseStream.writeString(requestBuf,"BOOLEAN");
          responseStream.send();
          break;
        case 6 :
          responseStream.writeReq((byte) 72);
          responseStream.writeString(requestBuf,"ABS,SQRT");
          responseStream.send();
          break;
        case 7 :
          responseStream.writeReq((byte) 72);
          responseStream.writeString(requestBuf,"CONCAT,LENGTH,LCASE,LOCATE,LTRIM,RTRIM,SUBSTRING,UCASE");
          responseStream.send();
          break;
        case 8 :
          responseStream.writeReq((byte) 72);
          responseStream.writeString(requestBuf,"");
          responseStream.send();
          break;
        case 9 :
          responseStream.writeReq((byte) 72);
          responseStream.writeString(requestBuf,"CURDATE,CURTIME,DAYOFMONTH,HOUR,MINUTE,MONTH,NOW,SECOND,YEAR");
          responseStream.send();
          break;
        case 10 :
          responseStream.writeReq((byte) 72);
          responseStream.writeString(requestBuf,"");
          responseStream.send();
          break;
        case 11 :
          responseStream.writeReq((byte) 72);
          responseStream.writeString(requestBuf,"");
          responseStream.send();
          break;
        case 12 :
          responseStream.writeReq((byte) 72);
          responseStream.writeInt(connection.getMaxRowLength());
          responseStream.send();
          break;
        case 13 :
          sendMetaData(0,requestBuf.readString(),null,false);
          break;
        case 14 :
          sendMetaData(8,null,null,false);
          break;
        case 15 :
          // Java evaluates arguments left to right, so the first string read becomes name1 and the
          // second name2.
          sendMetaData(2, requestBuf.readString(), requestBuf.readString(), false);
          break;
        case 16 :
          sendMetaData(7, requestBuf.readString(), null, false);
          break;
        case 17 :
          sendMetaData(3, requestBuf.readString(), null, false);
          break;
        case 18 :
          sendMetaData(6, null, null, false);
          break;
        case 19 :
          // The second string sets unique only when it equals "true".
          sendMetaData(4, requestBuf.readString(), null, requestBuf.readString().equals(String.valueOf(true)));
          break;
        case 20 :
          sendMetaData(9, null, null, false);
          break;
        case 21 :
          sendMetaData(1, requestBuf.readString(), null, false);
          break;
        case 22 :
          sendMetaData(5, requestBuf.readString(), requestBuf.readString(), false);
          break;
        case 23 :
          sendMetaData(10, null, null, false);
          break;
        case 24 :
          sendMetaData(11, null, null, false);
          break;
        case 25 :
          sendMetaData(12, null, null, false);
          break;
        case 26 :
          sendMetaData(13, null, null, false);
          break;
        case 27 :
          sendMetaData(14, null, null, false);
          break;
        case 28 :
          sendMetaRequest(15);
          break;
        case 29 :
          sendMetaRequest(16);
          break;
        case 30 :
          sendMetaRequest(17);
          break;
        case 31 :
          sendMetaData(18, null, null, false);
          break;
        case 32 :
          sendMetaData(19, null, null, false);
          break;
        case 33 :
          sendMetaData(20, null, null, false);
          break;
        default :
          sendInvalidRequest();
      }
    }
    catch (SQLException ex) {
      runtimeError(ex);
    }
  }

  /**
   * One reply holds the code, the cursor metadata and the first batch of rows.
   */
  private final void sendCursorHeader(int id) throws IOException {
    responseStream.writeReq((byte) 72);
    sendCursorMetadata(id);
    responseStream.send();
  }

  /**
   * A null count array is sent as length 0. The success flag follows the counts, and only a
   * failure adds message, SQLSTATE and vendor code.
   */
  private final void sendBatchResult(int id, int[] ar,
                                     BatchUpdateException ex) throws SQLException, IOException {
    responseStream.writeReq((byte) 79);
    if (ar == null)
      responseStream.writeInt(0);
    else {
      responseStream.writeInt(ar.length);
      for (int i = 0; i < ar.length; ++i)
        responseStream.writeInt(ar[i]);
    }
    responseStream.writeBoolean(ex == null);
    if (ex != null) {
      responseStream.writeString(requestBuf,ex.getMessage());
      responseStream.writeString(requestBuf,ex.getSQLState());
      responseStream.writeInt(ex.getErrorCode());
    }
    responseStream.send();
  }

  /**
   * Position 0 moves to the first row, a positive position goes through findPosition, and a
   * negative one keeps the current row. Rows are copied straight into the stream buffer after a
   * 2-byte count slot. The loop stops at nrows, when the cursor cannot move, or when a later row
   * does not fit, leaving that row for another fetch. A non-table cursor that ran out sends the
   * count negated: three rows followed by a failed next gives -3. Failed positioning sends a count
   * of 0.
   */
  private final void sendRows(Cursor c, int pos, int nrows, boolean direct) {
    boolean success = true;
    if (pos == 0)
      success = c.first();
    else if (pos > 0)
      success = c.findPosition(pos);

    if (success) {
      byte[] buf = responseStream.buffer();
      int p = responseStream.reserve(2);
      int n = 0;
      // Reserving zero bytes only returns the current write offset, where the first row starts.
      int offset = responseStream.reserve(0);
      int len = buf.length - offset;
      while (success && n < nrows) {
        int p2 = c.copyRow(buf, offset, len);
        if (p2 < 0) {
          // A first row larger than the buffer gets a larger buffer.
          if (n > 0 || len > 0x100000)
            break;
          responseStream.ensureCapacity(2 * len);
          // ensureCapacity may replace the array, so buf and len are refetched while offset, an
          // index, stays valid.
          buf = responseStream.buffer();
          len = buf.length - offset;
          continue;
        }
        ++n;
        len -= p2;
        offset += p2;
        // direct walks backwards with prior; otherwise rows advance with next.
        success = direct ? c.prior() : c.next();
      }
      if (!success) {
        if (!c.isTable())
          n = -n;
      }
      responseStream.putShort((short) n, p);
      // Moves the write position past the count slot and every copied row, since both were written
      // through the raw buffer.
      responseStream.advance(offset - (p + 2));
    }
    else {
      responseStream.putShort((short) 0, responseStream.reserve(2));
    }
  }

  /**
   * Id -1 means no cursor, and nothing follows it. Otherwise the reply has the row estimate (table
   * cursors only, else -1), maximum row size, column count, each column's type and up to 10000
   * rows from the first. Capacity is raised to rowSize + 1 first, so at least one widest row fits.
   */
  private final void sendCursorMetadata(int id) {
    responseStream.writeInt(id);
    if (id >= 0) {
      Cursor c = states[id].resultCursor;
      Column[] col = c.getColumns();
      int rowSize = SqlHelp.getMaxRowSize(c);
      responseStream.ensureCapacity(rowSize + 1);
      responseStream.writeInt(c.isTable() ? c.getEstimatedRowCount() : -1);
      responseStream.writeInt(rowSize);
      responseStream.writeInt(col.length);
      for (int i = 0; i < col.length; ++i)
        responseStream.write(col[i].getDataType());
      sendRows(c, 0, 10000, false);
    }
  }

  /**
   * Null parameter info is sent as a count of 0. Each parameter otherwise adds type, mode,
   * precision, scale and object type name, in that order.
   */
  private final void sendParameterInfo(int id) throws SQLException {
    PData pdata = states[id].getParameterInfo();
    responseStream.writeReq((byte) 72);
    if (pdata == null)
      responseStream.writeInt(0);
    else {
      responseStream.writeInt(pdata.types.length);
      for (int i = 0; i < pdata.types.length; ++i) {
        responseStream.write(pdata.types[i]);
        responseStream.write(pdata.modes[i]);
        responseStream.writeInt(pdata.precision[i]);
        responseStream.writeInt(pdata.scales[i]);
        responseStream.writeString(requestBuf,pdata.objectTypenames[i]);
      }
    }
    responseStream.send();
  }

  /**
   * Synchronized on the connection that owns the state, so requests routed to it from several
   * client threads run one at a time. Requests 1, 3, 5, 7, 25, 28 and 30 handle their own errors.
   * Every other code shares the catch at the end of the inner switch.
   */
  private final synchronized void dispatch(ServerConnection conn) throws IOException, SQLException {
    responseStream = conn.stream;
    requestBuf = conn.inputBuf;

    switch (requestBuf.request) {
      case 1:
        try {
          // Request layout: URL, a property count, then that many key/value string pairs.
          url = requestBuf.readString();
          int n = requestBuf.readInt();
          properties = new Properties();
          while (n > 0) {
            properties.put(requestBuf.readString(),
                           requestBuf.readString());
            --n;
          }

          // A false return means the server was shut down, so no version reply is sent.
          if (connect()) {
            int majorMinorVersion = SqlHelp.getStoreVersion(connection);
            responseStream.setServerVersion(majorMinorVersion);
            responseStream.writeReq((byte) 65);
            responseStream.writeInt(majorMinorVersion);
            responseStream.send();
          }
        }
        catch (TxException ex) {
          // TX_REQUIRED is answered as a rejection; every other open failure is a connection
          // failure.
          if (ex.getErrorCode() == TxException.TX_REQUIRED)
            sendRejected();
          else
            sendConnectionFailure(ex);
        }
        catch (Exception ex) {
          sendConnectionFailure(ex);
        }
        break;

      case 3:
        try {
          String sql = requestBuf.readString();
          boolean mkUpdateable = requestBuf.readBoolean();

          int id = 0;
          boolean isUpdateable;

          checkConnectionOpen();
          // Parse and autocommit run while holding the engine's lock, so they cannot interleave
          // with an execute on the same engine.
          synchronized (queryEngine) {
            id = allocateState();
            com.borland.datastore.query.State s = states[id];
            s.sql = sql;
            s.mkUpdateable = mkUpdateable;
            queryEngine.parse(s);
            queryEngine.autoCommit();
            s.prepared = true;
            isUpdateable = s.isUpdateable();
          }

          // The prepare reply gives the new statement id and whether its result can be updated.
          responseStream.writeReq((byte) 67);
          responseStream.writeInt(id);
          responseStream.writeBoolean(isUpdateable);
          responseStream.send();
        }
        catch (Exception th) {
          // Any prepare failure is reported before the engine rolls back its automatic
          // transaction.
          sendSqlError(th);
          queryEngine.autoRollback();
        }
        break;

      case 5: {
        // Read outside the try so a failure can still be stored on the right statement.
        int id = requestBuf.readInt();
        try {
          // The client numbers parameters from 1; the engine numbers them from 0.
          int p = requestBuf.readInt() - 1;
          byte dtype = requestBuf.read();
          Variant v = queryEngine.getParameterValue(states[id].ast, p);
          if (v == null) {
            SqlState.throwNoSuchParameter(p + 1);
            break;
          }
          // Type codes 12 and 18 are read through readInputStream; every other type goes through
          // readValue.
          if (dtype != 12 && dtype != 18)
            requestBuf.readValue(dtype, v, null);
          else
            requestBuf.readInputStream(v, dtype, true);
          QueryEngine.setParameter(states[id], p, v);
        }
        catch (Exception ex) {
          // No reply is sent for a bind, so the error waits in paramEx until the next execute of
          // this statement reports it.
          states[id].paramEx = ex;
        }
        break; }

      case 7: {
        int id = -1;
        boolean clearAfter = false;
        try {
          id = requestBuf.readInt();
          clearAfter = requestBuf.readBoolean();
          com.borland.datastore.query.State state = states[id];
          Exception ex = state.paramEx;
          // A stored bind error fails this execute unless clearAfter is set, in which case it is
          // dropped. Either way it is cleared first so it is reported only once.
          if (ex != null) {
            state.paramEx = null;
            if (!clearAfter)
              throw ex;
          }

          checkConnectionOpen();
          // The previous result cursor is closed before executing, so each execute leaves at most
          // one open cursor.
          closeResultCursor(id);

          int updCount;
          synchronized (queryEngine) {
            queryEngine.execute(state);
            updCount = state.updateCount;
          }
          if (clearAfter)
            clearState(id);
          // The reply names this statement as the cursor only when execution produced a result
          // cursor; otherwise -1 tells the client there are no rows.
          int cursorId = state.resultCursor != null ? id : -1;
          queryEngine.autoCommit();
          responseStream.writeReq((byte) 67);
          responseStream.writeInt(updCount);
          sendCursorMetadata(cursorId);
          responseStream.send();
        }
        catch (Throwable ex) {
          runtimeError(ex);
          if (clearAfter)
            clearState(id);
          queryEngine.autoRollback();
        }
        break; }

      // Reuses an existing statement id for a one-step prepare and execute. Unlike request 7, the
      // reply also carries the updatable flag between the update count and the cursor metadata.
      case 25:
        try {
          String sql = requestBuf.readString();
          int id = requestBuf.readInt();
          boolean mkUpdateable = requestBuf.readBoolean();
          checkConnectionOpen();
          synchronized (queryEngine) {
            closeResultCursor(id);
            clearState(id);
            com.borland.datastore.query.State s = states[id];
            s.sql = sql;
            s.mkUpdateable = mkUpdateable;
            try {
              queryEngine.parse(s);
            }
            catch (Exception ex) {
              sendSqlError(ex);
              queryEngine.autoRollback();
            }
            if (s.ast != null) {
              queryEngine.execute(s);
              int updCount = s.updateCount;
              int cursorId = s.resultCursor != null ? id : -1;
              queryEngine.autoCommit();
              responseStream.writeReq((byte) 67);
              responseStream.writeInt(updCount);
              responseStream.writeBoolean(s.isUpdateable());
              sendCursorMetadata(cursorId);
              responseStream.send();
            }
          }
        }
        catch (Throwable ex) {
          runtimeError(ex);
          queryEngine.autoRollback();
        }
        break;

      case 28: {
        int id = requestBuf.readInt();
        try {
          int p = requestBuf.readInt() - 1;
          // The type byte is read and discarded to keep the request position in step.
          requestBuf.read();
          int length = requestBuf.readInt();
          Variant v = queryEngine.getParameterValue(states[id].ast, p);
          if (v == null) {
            SqlState.throwNoSuchParameter(p + 1);
            break;
          }
          // The value reads its data through a StreamBufInputStream over the response stream and
          // request buffer with the given length, rather than from bytes in this request.
          v.setInputStream(new StreamBufInputStream(responseStream, requestBuf, length));
        }
        catch (Exception ex) {
          states[id].paramEx = ex;
        }
        break; }

      case 30: {
        int id = requestBuf.readInt();
        checkConnectionOpen();
        // A negative id skips the lookup, and sendCursorMetadata then writes only that id.
        if (id >= 0) {
          com.borland.datastore.query.State s = states[id];
          synchronized (queryEngine) {
            closeResultCursor(id);
          }
          s.resultCursor = s.getGeneratedKeysCursor(connection);
        }
        responseStream.writeReq((byte) 67);
        sendCursorMetadata(id);
        responseStream.send();
        break; }

      default:
        try {
          switch (requestBuf.request) {
            case 2:
              // Closes the database with true passed to the connection's close, acknowledges, and
              // ends the run loop.
              closeDatabase(true);
              acknowledge();
              running = false;
              break;

            case 4:
              closeState(requestBuf.readInt());
              break;

            case 6: {
              int id = requestBuf.readInt();
              if (states[id].getParameterInfo() != null)
                QueryEngine.setParameter(states[id], 0, null);
              states[id].paramEx = null;
              break; }

            case 9: {
              int id = requestBuf.readInt();
              int pos = requestBuf.readInt();
              // Row count arrives as one signed byte, so a fetch asks for at most 127 rows. A
              // negative value copies none and replies with count 0.
              byte nrows = requestBuf.read();
              boolean direct = requestBuf.readBoolean();

              responseStream.writeReq((byte) 69);
              sendRows(states[id].resultCursor, pos, nrows, direct);
              responseStream.send();
              break; }

            case 10: {
              int id = requestBuf.readInt();
              // A slot without a parsed statement is freed whole; otherwise only its cursor
              // closes, and the prepared statement stays reusable.
              if (states[id].ast == null)
                closeState(id);
              else
                closeResultCursor(id);
              break; }

            case 11: {
              int id = requestBuf.readInt();
              // The string in this request is read only to move past it.
              requestBuf.readString();

              Column[] col = states[id].resultCursor.getColumns();
              responseStream.writeReq((byte) 70);
              responseStream.writeInt(col.length);
              for (int i = 0; i < col.length; ++i)
                responseStream.writeString(requestBuf,col[i].getColumnName());
              responseStream.send();
              break; }

            case 12: {
              int id = requestBuf.readInt();
              Column[] col = states[id].resultCursor.getColumns();
              responseStream.writeReq((byte) 71);
              responseStream.writeInt(col.length);
              for (int i = 0; i < col.length; ++i) {
                Column column = col[i];
                int dataType = column.getDataType();
                // Each column entry is prefixed by a 2-byte length, filled in by putLength once
                // the entry is written, so the client can skip entries.
                int start = responseStream.reserve(2);
                responseStream.writeString(requestBuf,column.getColumnName());
                responseStream.writeInt(dataType);
                responseStream.writeInt(column.getPrecision());
                responseStream.writeInt(column.getScale());
                responseStream.writeInt(QueryEngine.getColumnFlags(states[id], i, dataType));
                // Object columns also carry their Java class name.
                if (dataType == 17)
                  responseStream.writeString(requestBuf,column.getJavaClass());
                else
                  responseStream.writeString(requestBuf,(String) null);
                responseStream.putLength(start);
              }
              responseStream.send();
              break; }

            case 13:
              sendConnectionInfo();
              break;

            case 14:
              queryEngine.setAutoCommit(requestBuf.readBoolean());
              break;

            case 15:
              responseStream.writeReq((byte) 73);
              responseStream.writeBoolean(queryEngine.isAutoCommit());
              responseStream.send();
              break;

            case 16:
              connection.setReadOnlyTx(requestBuf.readBoolean());
              break;

            case 17:
              responseStream.writeReq((byte) 74);
              responseStream.writeBoolean(connection.isReadOnlyTx());
              responseStream.send();
              break;

            case 18:
              queryEngine.commit();
              acknowledge();
              break;

            case 19:
              queryEngine.rollback(null);
              acknowledge();
              break;

            case 20: {
              int id = requestBuf.readInt();
              int skip = requestBuf.readInt();
              InputStream in;
              // A true flag continues the blob stream kept from an earlier request. Otherwise the
              // column's blob is opened and stored on the statement for later chunks.
              if (requestBuf.readBoolean())
                in = states[id].blob;
              else {
                int col = requestBuf.readInt();
                in = SqlHelp.getBlob(states[id].resultCursor,col,requestBuf.buf,requestBuf.pos);
                states[id].blob = in;
              }

              if (skip > 0)
                in.skip(skip);
              responseStream.writeReq((byte) 65);
              responseStream.readFromStream(in);
              responseStream.send();
              break; }

            case 21: {
              // Ends a blob transfer; the next read must open the column again.
              int id = requestBuf.readInt();
              states[id].blob.close();
              states[id].blob = null;
              break; }

            case 23:
              connection.setTxIsolation(requestBuf.readInt());
              break;

            case 24:
              responseStream.writeReq((byte) 75);
              responseStream.writeInt(connection.getTxIsolation());
              responseStream.send();
              break;

            case 26:
              JXAServer.handleRequest(this,responseStream,requestBuf);
              break;

            case 27:
              responseStream.writeReq((byte) 65);
              responseStream.writeString(requestBuf,connection.getFileName());
              responseStream.send();
              break;

            case 31: {
              // The client sends a 1-based position, converted here.
              int id = requestBuf.readInt();
              int p = requestBuf.readInt();
              byte dtype = requestBuf.read();
              int size = requestBuf.readInt();
              ensureQueryEngine();
              try {
                QueryEngine.registerOutputParameter(states[id], p - 1, dtype, size);
              }
              catch (Exception ex) {
                states[id].paramEx = ex;
              }
              break; }

            case 32: {
              int id = requestBuf.readInt();
              int p = requestBuf.readInt() - 1;
              ensureQueryEngine();
              // Assumes the parameter exists; its type code is written before its value.
              Variant v = QueryEngine.getParameterValue(states[id], p);

              responseStream.writeReq((byte) 65);
              responseStream.write(v.getType());
              responseStream.writeVariant(requestBuf,v);
              responseStream.send();
              break; }

            case 33: {
              int id = requestBuf.readInt();
              // Batches can hold raw SQL strings (33) or the statement's current parameter values
              // through the engine (34).
              states[id].addBatch(requestBuf.readString());
              break; }

            case 34: {
              int id = requestBuf.readInt();
              states[id].addBatch(queryEngine);
              break; }

            case 35: {
              int id = requestBuf.readInt();
              states[id].clearBatch();
              break; }

            case 36: {
              int id = requestBuf.readInt();
              try {
                sendBatchResult(id, states[id].executeBatch(queryEngine), null);
              }
              catch (BatchUpdateException ex) {
                sendBatchResult(id, ex.getUpdateCounts(),ex);
              }
              break; }

            case 37:
              responseStream.writeReq((byte) 65);
              // Hands the client an empty statement id without any SQL.
              responseStream.writeInt(allocateState());
              responseStream.send();
              break;

            case 38: {
              int id = requestBuf.readInt();
              states[id].rowLimit = requestBuf.readInt();
              break; }

            case 39: {
              int id = requestBuf.readInt();
              states[id].fieldLimit = requestBuf.readInt();
              break; }

            case 40: {
              int id = requestBuf.readInt();
              states[id].insert(readVariants());
              acknowledge();
              break; }

            case 41: {
              int id = requestBuf.readInt();
              states[id].update(readVariants());
              acknowledge();
              break; }

            case 42: {
              int id = requestBuf.readInt();
              states[id].delete(requestBuf.readLong());
              acknowledge();
              break; }

            case 43: {
              Savepoint savepoint = BSavepoint.create((String) null);
              queryEngine.setSavepoint(savepoint);

              responseStream.writeReq((byte) 65);
              responseStream.writeInt(savepoint.getConId());
              responseStream.writeInt(savepoint.getSequence());
              responseStream.writeLong(savepoint.getLsn());
              responseStream.send();
              break; }

            case 44: {
              Savepoint savepoint =
                  BSavepoint.restore(null,requestBuf.readInt(),
                                     requestBuf.readInt(),
                                     requestBuf.readLong());
              queryEngine.rollback(savepoint);
              acknowledge();
              break; }

            case 45:
              sendParameterInfo(requestBuf.readInt());
              break;

            default:
              sendInvalidRequest();
              break;
          }
        }
        catch (Exception ex) {
          runtimeError(ex);
        }
        break;
    }
  }

  /**
   * Each value starts with a type byte. Type 0 consumes one more byte and leaves that Variant as
   * constructed; any other type is read into it.
   */
  private final Variant[] readVariants() throws SQLException {
    int n = requestBuf.readInt();
    Variant[] iv = new Variant[n];

    for (int i = 0; i < n; ++i) {
      iv[i] = new Variant();
      byte dtype = requestBuf.read();
      if (dtype == 0)
        requestBuf.read();
      else
        requestBuf.readValue(dtype,iv[i],null);
    }
    return iv;
  }

  /**
   * A reply with code 65 and no payload.
   */
  public final void acknowledge() throws IOException {
    responseStream.writeReq((byte) 65);
    responseStream.send();
  }

  /**
   * Written on this connection's own stream before the loop starts. The order is signature, MAGIC
   * bytes, the fixed int 5, then the connection index.
   */
  private final void sendHandshake() throws IOException {
    stream.writeSignature();
    stream.write(Stream.MAGIC,0,Stream.MAGIC.length);
    stream.writeFixedInt(5);
    stream.writeFixedInt(connectionIndex);
    stream.send();
  }

  /**
   * Stops the loop, closes the stream, model and database, then waits for the thread. The counter
   * starts at 100 and is pre-decremented, giving at most 99 waits of 100 ms each. join(100L) here
   * is Thread.join, not the XA join above.
   */
  public final void close(boolean notify) {
    running = false;
    int i = 100;
    Stream s = stream;
    if (s != null)
      s.close();
    if (model != null)
      model.close();
    closeDatabase(notify);
    while (isAlive() && --i > 0) { // Wait until listener loop terminates.
      try {
        join(100L);
      }
      catch (Throwable e) {
        server.reportStatus(2, this, this, e);
      }
    }
  }

  public final void close() {
    close(false);
  }


  /**
   * Runs from run's finally. The flag is passed through to closeDatabase, and close failures are
   * ignored once the database is closed.
   */
  private final void shutdown(boolean storing) {
    closeDatabase(storing);
    try {
      stream.close();
      stream = null;
      inputBuf = null;
      if (server != null)
        server.removeConnection(this);
    }
    catch (Exception ex) {}
  }

  /**
   * Does nothing when no connection is open. The disconnect is reported first. Every remaining
   * statement, the model and the engine are then released, and the connection is closed with the
   * given flag. Any exception stops those steps, but the field is still cleared.
   */
  private final void closeDatabase(boolean nosave) {
    if (connection != null) {
      if (server != null)
        server.reportDisconnect(this);
      try {
        // the statements the client left open let go of their results and temp tables
        for (int i = 0; i < states.length; ++i)
          if (states[i] != null)
            closeState(i);
        if (model != null)
          model.close();
        queryEngine = null;
        if (BConnection.isLogging(2))
          SqlLog.close(connection);
        connection.close(nosave);
      }
      catch (Exception ex) {}
      connection = null;
    }
  }

  public final int getPort() {
    return stream.getPort();
  }

  public final InetAddress getInetAddress() {
    return stream.remoteAddress();
  }

  /**
   * Synchronized on the same monitor as dispatch, so it never reads the connection mid-request; it
   * returns null when not connected.
   */
  public final synchronized String getFileName() {
    if (connection == null)
      return null;
    return connection.getFileName();
  }

  public final synchronized String getUserName() {
    if (connection == null)
      return null;
    return connection.getUserName();
  }

  /**
   * Receives requests until the stream closes or a request clears running. An exception is
   * reported only while running is still true, so failures after a close request stay silent.
   * shutdown always runs on exit.
   */
  public void run() {
    if (server != null)
      server.addConnection(this);

    try {
      sendHandshake();
      running = true;
      while (running) {
        stream.receive(inputBuf);
        if (stream.isClosed())
          break;
        (server.connectionAt(inputBuf.pending)).dispatch(this);
      }
    }
    catch (Throwable ex) {
      if (running)
        server.reportStatus(2, this, this, ex);
    }
    finally {
      shutdown(false);
    }
  }

  /**
   * Both streams and both buffers start as this connection's own until dispatch repoints them.
   * states starts empty, so the first allocation grows it to 8. start() comes last so the thread
   * sees every field assigned.
   */
  ServerConnection(Stream conStream,DataStoreServer server,String hostName) {
    super("ServerConnection" + String.valueOf(++connectionCounter));
    stream = conStream;
    responseStream = conStream;
    inputBuf = new StreamBuf(conStream);
    requestBuf = inputBuf;
    name = hostName;
    this.server = server;
    states = new com.borland.datastore.query.State[0];
    xaOwner = this;
    start();
  }

}
