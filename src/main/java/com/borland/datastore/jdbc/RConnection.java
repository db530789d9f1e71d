/*
 * Client-side JDBC connection that forwards each operation to a remote server over a socket.
 * applyUrlProperties parses the host and database name from the URL and reads the port, readonly,
 * shutdownServer and logging settings. It then calls connect to open the socket and handshake, and
 * sends the open request with every property. Later calls follow one pattern under a lock on
 * stream: write a request code and payload, send, and, when a reply is needed, request into the
 * shared buffer and read from it. The inherited closed flag, set from readonly, makes most state
 * and transaction calls return a fixed value or nothing without contacting the server.
 */
package com.borland.datastore.jdbc;

import java.io.IOException;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;

public class RConnection extends BConnection
{
  /**
   * Null until connect succeeds and again after closeConnection; isClosed treats null as closed.
   */
  private Stream stream;
  private StreamBuf buffer;
  private String url;

  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
  {
    if (isClosed())
      SqlState.connectionHasBeenClosed();
    return new RStatement(this, true, resultSetType, resultSetConcurrency);
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    RStatement stm = new RStatement(this, false, resultSetType, resultSetConcurrency);
    stm.prepareStatement(sql);
    return stm;
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    RStatement stm = new RStatement(this, false, resultSetType, resultSetConcurrency);
    stm.prepareStatement(sql);
    return stm;
  }

  final void connect(String host, int port) throws SQLException
  {
    Socket socket = null;

    try {
      socket = new Socket(host, port);
    }
    catch(IOException e) {
      final String message = e.getMessage();
      // A refused connection whose message begins with this text is reported as no server at host
      // and port; any other I/O failure becomes a general I/O error.
      if (message != null && message.startsWith("Connection refused: no fur"))
        SqlState.throwNoServerFound(host, port);
      else
        SqlState.throwIoError(e);
    }

    stream = null;
    try {
      stream = new Stream(socket);
      buffer = new StreamBuf(stream);
      socket.setSoTimeout(20000); //20 seconds timeout waiting for reply
      stream.handshake(buffer);
      // 0 restores reads with no timeout, so only the handshake is bounded.
      socket.setSoTimeout(0);
      // A new buffer is made after the handshake, so later requests use a different buffer from
      // the one the handshake used.
      buffer = new StreamBuf(stream);
    }
    catch(IOException e) {
      if (stream != null)
        stream.close();
      SqlState.throwIoError(e);
    }
  }

  final void applyUrlProperties(String url, Properties props) throws SQLException
  {
    String host = parseHost(url);
    int hostLen = host.length();
    // Skips the two leading separators, the host and the separator after it. For
    // //myhost/data.jds, hostLen is 6 and dbname starts at index 9, giving data.jds.
    String dbname = url.substring(2 + hostLen + 1);
    dbname = parseProperties(dbname, props);

    int port = getIntProperty("port", props, DataStoreServer.DEFAULT_PORT);
    // The inherited closed field is set from readonly, and the methods below test it to skip
    // server calls.
    super.closed = getBooleanProperty("readonly", props, false);
    boolean shutdownServer = getBooleanProperty("shutdownServer", props, false);
    setupLogging(props);

    connect(host, port);
    {
      stream.writeReq((byte) 1);
      stream.writeString(buffer, dbname);
      stream.writeInt(props.size());

      for (Enumeration e = props.keys(); e.hasMoreElements();) {
        String key = e.nextElement().toString();
        stream.writeString(buffer, key);
        stream.writeString(buffer, getProperty(key, props, null));
      }

      stream.send(buffer);

      // With shutdownServer the reply is not read, so no server version is recorded.
      if (!shutdownServer) {
        stream.request(buffer);
        int remoteConId = buffer.readInt();
        stream.setServerVersion(remoteConId);
      }
    }
  }

  private String parseHost(String initialUrl) throws SQLException
  {
    if (initialUrl.length() < 4)
      SqlState.throwBadUrl();

    char c1 = initialUrl.charAt(0);
    char c2 = initialUrl.charAt(1);

    // Rejects a URL whose second character is a separator when the first is not.
    if (c1 != '/' && c1 != '\\' && (c2 == '/' || c2 == '\\'))
      SqlState.throwBadUrl();

    // The host ends at the first separator from index 3 on; when both / and \ occur after the
    // host, the earlier one is used.
    int idx = initialUrl.indexOf('/', 3);
    int t2 = initialUrl.indexOf('\\', 3);

    if (t2 != -1 && t2 < idx)
      idx = t2;

    // The separator must exist and be followed by at least one character for the database name.
    if (idx < 0 || initialUrl.length() < idx + 2)
      SqlState.throwBadUrl();

    String host = initialUrl.substring(2, idx); //remove //

    return host;
  }

  public boolean isReadOnly() throws SQLException
  {
    if (super.closed)
      return true;

    synchronized (stream) {
      stream.writeReq((byte) 17);
      stream.send(buffer);
      stream.request(buffer);
    }
    return buffer.readBoolean();
  }

  public void setReadOnly(boolean readOnly) throws SQLException
  {
    if (super.closed)
      return;

    synchronized (stream) {
      stream.writeReq((byte) 16);
      stream.writeBoolean(readOnly);
      // One-way request: send() takes no buffer and no reply is awaited, unlike the getters, which
      // call request.
      stream.send();
    }
  }

  public int getTransactionIsolation() throws SQLException
  {
    synchronized (stream) {
      stream.writeReq((byte) 24);
      stream.send(buffer);
      stream.request(buffer);
    }
    return buffer.readInt();
  }

  public void setTransactionIsolation(int transactionIsolation) throws SQLException
  {
    synchronized (stream) {
      stream.writeReq((byte) 23);
      stream.writeInt(transactionIsolation);
      stream.send();
    }
  }

  public Stream getStream()
  {
    return stream;
  }

  public DatabaseMetaData getMetaData() throws SQLException
  {
    return new RDatabaseMetaData(this, stream);
  }

  public void close() throws SQLException
  {
    closeConnection(true);
  }

  public boolean isClosed()
  {
    return stream == null || stream.isClosed();
  }

  public boolean getAutoCommit() throws SQLException
  {
    if (super.closed)
      return false;

    synchronized (stream) {
      stream.writeReq((byte) 15);
      stream.send(buffer);
      stream.request(buffer);
    }
    return buffer.readBoolean();
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    if (super.closed)
      return;

    synchronized (stream) {
      stream.writeReq((byte) 14);
      stream.writeBoolean(autoCommit);
      stream.send();
    }
  }

  public void commit() throws SQLException
  {
    if (super.closed)
      return;

    synchronized (stream) {
      stream.writeReq((byte) 18);
      stream.send(buffer);
      stream.request(buffer);
    }
  }

  public void rollback() throws SQLException
  {
    if (super.closed)
      return;

    synchronized (stream) {
      stream.writeReq((byte) 19);
      stream.send(buffer);
      stream.request(buffer);
    }
  }

  void closeConnection(boolean failForAuto) throws SQLException
  {
    // The field is read once so that the lock and the close act on the same object after
    // this.stream is cleared below.
    Stream stream = this.stream;

    if (stream != null)
      synchronized (stream) {
        if (stream != null) {
          // With failForAuto false, pending work is rolled back first; this must run before the
          // field is cleared because rollback sends through this.stream.
          if (!failForAuto)
            rollback();
          // Clearing the field here makes isClosed report true while the close request is still
          // being exchanged.
          this.stream = null;
          stream.writeReq((byte) 2);
          stream.send(buffer);
          stream.request(buffer);
          stream.close();
        }
      }
  }

  public Savepoint setSavepoint() throws SQLException
  {
    return setSavepoint(null);
  }

  public Savepoint setSavepoint(String name) throws SQLException
  {
    if (super.closed)
      return null;
    synchronized (stream) {
      stream.writeReq((byte) 43);
      stream.send(buffer);
      stream.request(buffer);
    }
    // Java evaluates arguments left to right, so the reply is read as int, int, long. This is the
    // same order in which rollback(Savepoint) writes getConId, getSequence and getLsn.
    return BSavepoint.create(name, buffer.readInt(), buffer.readInt(), buffer.readLong());
  }

  public void rollback(Savepoint savepoint) throws SQLException
  {
    if (super.closed)
      return;
    synchronized (stream) {
      stream.writeReq((byte) 44);
      // Only the datastore Savepoint type is accepted; any other implementation fails this cast
      // with ClassCastException.
      com.borland.datastore.Savepoint s2 = (com.borland.datastore.Savepoint) savepoint;
      stream.writeInt(s2.getConId());
      stream.writeInt(s2.getSequence());
      stream.writeLong(s2.getLsn());
      stream.send(buffer);
      stream.request(buffer);
    }
  }
}
