package com.borland.javax.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.javax.sql.XAXid;
import com.borland.datastore.jdbc.DataStoreServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XADelegateTest {
  @TempDir
  Path dir;

  private static Xid xid(int n) {
    // Tests call xid(n) again instead of keeping the object, so the resource must match branches
    // by format id and bytes, not by identity.
    return new XAXid(1, new byte[] {(byte) n}, new byte[] {7, (byte) n});
  }

  private static int count(Statement s) throws SQLException {
    try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /** The data source's XAConnection, got the standard way. */
  private static XAConnection enlist(DataStoreDataSource ds) throws SQLException {
    // This sets the user on the data source itself, so every later connection from it uses
    // "tester".
    ds.setUser("tester");
    return ds.getXAConnection();
  }

  /**
   * One committed and one rolled-back branch; commit on the connection is refused inside a branch;
   * closing the handle tells the listener, and the closed handle hands out no cached statement;
   * closing the handle or the XAConnection while a branch is active.
   */
  private static void branches(DataStoreDataSource ds) throws Exception {
    XAConnection xc = enlist(ds);
    XAResource res = xc.getXAResource();
    Connection dc = xc.getConnection();
    int[] closed = {0};
    xc.addConnectionEventListener(new ConnectionEventListener() {
      public void connectionClosed(ConnectionEvent e) { closed[0]++; }
      public void connectionErrorOccurred(ConnectionEvent e) {}
    });
    Statement s = dc.createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    PreparedStatement ps = dc.prepareStatement("INSERT INTO t VALUES (?)");
    // The same SQL on the same handle returns the cached statement object.
    assertSame(ps, dc.prepareStatement("INSERT INTO t VALUES (?)"));
    Xid one = xid(1);
    // a null xid is refused before anything is sent, and the connection goes on
    assertThrows(XAException.class, () -> res.start(null, XAResource.TMNOFLAGS));
    res.start(one, XAResource.TMNOFLAGS);
    ps.setInt(1, 1);
    ps.executeUpdate();
    // A branch owns the transaction, so a local commit is refused while it is active.
    assertThrows(SQLException.class, dc::commit);
    res.end(one, XAResource.TMSUCCESS);
    assertEquals(XAResource.XA_OK, res.prepare(one));
    // Start and end flags together ask for the whole scan in one call; only the prepared branch is
    // listed.
    assertEquals(1, res.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
    res.commit(one, false);
    assertEquals(1, count(s));
    Xid two = xid(2);
    res.start(two, XAResource.TMNOFLAGS);
    ps.setInt(1, 2);
    ps.executeUpdate();
    res.end(two, XAResource.TMSUCCESS);
    res.rollback(two);
    assertEquals(1, count(s));
    // After rollback the branch is forgotten, so committing it fails.
    assertThrows(XAException.class, () -> res.commit(two, true));
    res.start(xid(3), XAResource.TMNOFLAGS);
    ps.setInt(1, 3);
    ps.executeUpdate();
    dc.close();
    // Closing the handle fires connectionClosed once, and the closed handle refuses further use.
    assertEquals(1, closed[0]);
    assertThrows(SQLException.class, () -> dc.prepareStatement("INSERT INTO t VALUES (?)"));
    // the branch goes on after its handle's close; its end gives the next handle auto-commit back
    res.end(xid(3), XAResource.TMSUCCESS);
    res.commit(xid(3), true);
    s = xc.getConnection().createStatement();
    // This runs in auto-commit, outside any branch, so the 4 stays.
    s.executeUpdate("INSERT INTO t VALUES (4)");
    res.start(xid(4), XAResource.TMNOFLAGS);
    s.executeUpdate("INSERT INTO t VALUES (5)");
    xc.close(); // a branch still active fails and rolls back
    // Rows left are 1, 3 and 4: branch two was rolled back, and 5 went with the branch the close
    // failed.
    assertEquals(3, count(enlist(ds).getConnection().createStatement()));
  }

  private DataStoreDataSource local(String name) {
    DataStoreDataSource ds = new DataStoreDataSource();
    ds.setDatabaseName(dir.resolve(name + ".jds").toString());
    ds.setCreate(true);
    return ds;
  }

  /** Closes the XA connection, then shuts the store down cleanly. */
  private static void shutdown(XAConnection xc, DataStoreDataSource ds) throws SQLException {
    xc.close();
    DataStoreDataSourceUtil.shutDownDataStore(ds);
  }

  /** Copies the files of the open store name, as a crash leaves them; returns the copy's path. */
  private Path crashCopy(String name) throws Exception {
    // The copy is taken while the store is still open; it takes the files named name.* or name_*.
    Path copy = Files.createDirectories(dir.resolve("copy"));
    for (File f : dir.toFile().listFiles((d, n) -> n.startsWith(name + ".") || n.startsWith(name + "_")))
      Files.copy(f.toPath(), copy.resolve(f.getName()));
    return copy.resolve(name + ".jds");
  }

  /** A third connection's statement, which waits 100 ms at most for a lock. */
  private static Statement third(DataSourceProperties props) throws SQLException {
    Properties p = new Properties();
    p.setProperty("user", "third");
    p.setProperty("lockWaitTime", "100");
    // The short lock wait makes an update blocked by another transaction's lock fail quickly
    // instead of hanging.
    return DriverManager.getConnection(props.buildUrl(), p).createStatement();
  }

  private static int recovered(XAConnection xc) throws XAException, SQLException {
    return xc.getXAResource().recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length;
  }

  /** Branch n inserts n into t, and ends. */
  private static void insertBranch(XAResource res, Statement s, int n) throws Exception {
    res.start(xid(n), XAResource.TMNOFLAGS);
    s.executeUpdate("INSERT INTO t VALUES (" + n + ")");
    res.end(xid(n), XAResource.TMSUCCESS);
  }

  /** A clean shutdown rolls back an ended branch and keeps a prepared one, every time. */
  @Test
  void shutdownKeepsPreparedBranch() throws Exception {
    DataStoreDataSource ds = local("s");
    XAConnection xc = enlist(ds);
    XAResource res = xc.getXAResource();
    Statement s = xc.getConnection().createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    // Branch 50 is prepared below; branch 51 is only ended.
    for (int n = 50; n <= 51; n++) {
      insertBranch(res, s, n);
    }
    res.prepare(xid(50));
    // Each of three restarts must still find just the prepared branch and count 1 row: the
    // prepared 50, with the ended 51 gone.
    for (int i = 0; i < 3; i++) {
      shutdown(xc, ds);
      xc = enlist(ds);
      assertEquals(1, recovered(xc));
      assertEquals(1, count(xc.getConnection().createStatement()));
    }
    shutdown(xc, ds);
  }

  /** A prepared branch that was rolled back is not restored by recovery. */
  @Test
  void rolledBackBranchStaysRolledBack() throws Exception {
    DataStoreDataSource ds = local("c");
    XAConnection xc = enlist(ds);
    XAResource res = xc.getXAResource();
    Statement s = xc.getConnection().createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    for (int n = 52; n <= 53; n++) {
      insertBranch(res, s, n);
      res.prepare(xid(n));
    }
    res.rollback(xid(52));
    res.commit(xid(53), false);
    // The copy is taken after both outcomes are final, so its recovery finds no branch in doubt
    // and only 53's row.
    ds.setDatabaseName(crashCopy("c").toString());
    xc = enlist(ds);
    assertEquals(0, recovered(xc));
    assertEquals(1, count(xc.getConnection().createStatement()));
  }

  /** A branch ended on one resource and committed on another frees the first's locks. */
  @Test
  void otherResourceFreesBranchLocks() throws Exception {
    DataStoreDataSource ds = local("f");
    XAConnection xc = enlist(ds);
    Statement s = xc.getConnection().createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    s.executeUpdate("INSERT INTO t VALUES (1)");
    xc.getXAResource().start(xid(54), XAResource.TMNOFLAGS);
    s.executeUpdate("UPDATE t SET k = 2");
    xc.getXAResource().end(xid(54), XAResource.TMSUCCESS);
    // A second XAConnection commits in one phase a branch the first one ended.
    enlist(ds).getXAResource().commit(xid(54), true);
    // The third connection's update succeeds within its 100 ms wait only if the first resource
    // released the row lock.
    assertEquals(1, third(ds).executeUpdate("UPDATE t SET k = 3"));
  }

  /** With heuristicCompletion=none a prepared branch keeps its row locks. */
  @Test
  void preparedBranchKeepsLocks() throws Exception {
    DataStoreDataSource ds = local("n");
    ds.setProperties(new Properties());
    ds.getProperties().setProperty("heuristicCompletion", "none");
    XAConnection xc = enlist(ds);
    XAResource res = xc.getXAResource();
    Statement s = xc.getConnection().createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    s.executeUpdate("INSERT INTO t VALUES (1)");
    res.start(xid(55), XAResource.TMNOFLAGS);
    s.executeUpdate("UPDATE t SET k = 2");
    res.end(xid(55), XAResource.TMSUCCESS);
    res.prepare(xid(55));
    Statement other = third(ds);
    // The prepared branch still holds the row, so the third connection's update times out.
    assertThrows(SQLException.class, () -> other.executeUpdate("UPDATE t SET k = 9"));
  }

  /** A branch one resource ended with TMFAIL votes rollback at prepare. */
  @Test
  void failedBranchVotesRollback() throws Exception {
    XAConnection xc = enlist(local("b"));
    XAResource res = xc.getXAResource();
    Statement s = xc.getConnection().createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    res.start(xid(56), XAResource.TMNOFLAGS);
    s.executeUpdate("INSERT INTO t VALUES (1)");
    res.end(xid(56), XAResource.TMFAIL);
    // Prepare refuses a branch ended with TMFAIL with XA_RBROLLBACK instead of voting.
    assertEquals(XAException.XA_RBROLLBACK, assertThrows(XAException.class, () -> res.prepare(xid(56))).errorCode);
  }

  /** A suspended branch is ended with TMSUCCESS without a resume, then committed. */
  @Test
  void suspendedBranchEnds() throws Exception {
    XAConnection xc = enlist(local("e"));
    XAResource res = xc.getXAResource();
    Statement s = xc.getConnection().createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    res.start(xid(57), XAResource.TMNOFLAGS);
    s.executeUpdate("INSERT INTO t VALUES (1)");
    res.end(xid(57), XAResource.TMSUSPEND);
    // There is no TMRESUME between the suspend and this end.
    res.end(xid(57), XAResource.TMSUCCESS);
    res.commit(xid(57), true);
    assertEquals(1, count(s));
  }

  /** The data source's URL and driver, a local XA branch, the delegate's cache and guard. */
  @Test
  void localBranches() throws Exception {
    DataStoreDataSource props = new DataStoreDataSource();
    props.setDatabaseName(dir.resolve("x.jds").toString());
    props.setCreate(true);
    // The URL is the dslocal prefix, the file path, then ";create=true".
    assertEquals("jdbc:borland:dslocal:" + dir.resolve("x.jds") + ";create=true", props.buildUrl());
    branches(props);
    // a prepared branch keeps its row locks through recovery (of a copy of the open store's files)
    props.setDatabaseName(dir.resolve("r.jds").toString());
    props.getProperties().setProperty("heuristicCompletion", "none");
    XAConnection xc = enlist(props);
    XAResource res = xc.getXAResource();
    Statement s = xc.getConnection().createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    s.executeUpdate("INSERT INTO t VALUES (1)");
    s.executeUpdate("INSERT INTO t VALUES (2)");
    res.start(xid(3), XAResource.TMNOFLAGS);
    s.executeUpdate("UPDATE t SET k = 3 WHERE k = 1");
    res.end(xid(3), XAResource.TMSUCCESS);
    res.prepare(xid(3));
    Path copy = crashCopy("r");
    Properties p = new Properties();
    p.setProperty("user", "other");
    p.setProperty("lockWaitTime", "100");
    try (Connection o = DriverManager.getConnection("jdbc:borland:dslocal:" + copy, p);
         Statement os = o.createStatement()) {
      // Opening the copy recovers the prepared branch: the row it did not touch (k 2) can be
      // updated.
      assertEquals(1, os.executeUpdate("UPDATE t SET k = 5 WHERE k = 2"));
      // The row the prepared branch changed, now k 3, stays locked after recovery.
      assertThrows(SQLException.class, () -> os.executeUpdate("DELETE FROM t WHERE k = 3"));
    }
  }

  /** Batch rows of a cached statement closed without executing do not reach its next user. */
  @Test
  void closedStatementDropsBatch() throws Exception {
    Connection dc = enlist(local("g")).getConnection();
    Statement s = dc.createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    PreparedStatement ps = dc.prepareStatement("INSERT INTO t VALUES (?)");
    ps.setInt(1, 1);
    ps.addBatch();
    ps.close();
    // The same SQL hands back the cached statement; the row batched before close must not come
    // with it.
    ps = dc.prepareStatement("INSERT INTO t VALUES (?)");
    ps.setInt(1, 2);
    ps.addBatch();
    // Only the row batched after reuse runs.
    assertEquals(1, ps.executeBatch().length);
    assertEquals(1, count(s));
  }

  /** Replaced properties keep the credentials; read-only can be turned off again. */
  @Test
  void dataSourceSettings() throws Exception {
    DataStoreDataSource ds = new DataStoreDataSource();
    ds.setDatabaseName(dir.resolve("p.jds").toString());
    ds.setCreate(true);
    ds.setUser("tester");
    ds.getConnection().close();
    // Replacing the properties must not drop the user set earlier.
    ds.setProperties(new Properties());
    ds.getConnection().close();
    // The store is shut down before read-only changes, so the next connection opens it anew with
    // the new setting.
    DataStoreDataSourceUtil.shutDownDataStore(ds);
    ds.setReadOnly(true);
    ds.getConnection().close();
    DataStoreDataSourceUtil.shutDownDataStore(ds);
    ds.setReadOnly(false);
    try (Connection c = ds.getConnection()) {
      assertFalse(c.isReadOnly());
    }
  }

  /** The helpers open a protected store with the data source's user and password. */
  @Test
  void helpersOpenProtectedStore() throws Exception {
    DataStoreDataSource ds = local("u");
    ds.setUser("admin");
    ds.setPassword("secret");
    ds.getConnection().close();
    DataStoreConnection dc = DataStoreDataSourceUtil.getDataStoreConnection(ds);
    // Adding a user protects the store; after the shutdown, the helper has to log in with the data
    // source's user and password.
    dc.addUser(null, "admin", "secret", 123);
    dc.close();
    DataStoreDataSourceUtil.shutDownDataStore(ds);
    DataStoreDataSourceUtil.getDataStoreConnection(ds).close();
  }

  /** deleteDataStoreFile shuts a store open here down, so a new one is made; with create off none is. */
  @Test
  void deleteShutsOpenStoreDown() throws Exception {
    DataStoreDataSource ds = local("d");
    ds.setUser("tester");
    for (int i = 0; i < 2; i++) {
      try (Connection c = ds.getConnection()) {
        // The second pass can create t again only because the delete removed the first store and a
        // new one was made.
        c.createStatement().executeUpdate("CREATE TABLE t (k INT)");
      }
      DataStoreDataSourceUtil.deleteDataStoreFile(ds);
    }
    // Deleting removes every file the store made in the directory.
    assertEquals(0, dir.toFile().list().length);
    ds.setCreate(false);
    assertThrows(SQLException.class, ds::getConnection);
  }

  /** Over the network: the same branches through a DataStoreServer on a loopback port. */
  @Test
  void remoteBranches() throws Exception {
    int port;
    // Port 0 lets the system pick a free port; the socket is closed so the server can bind it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    DataStoreServer server = new DataStoreServer();
    server.setPort(port);
    server.start();
    try {
      DataStoreDataSource props = new DataStoreDataSource();
      props.setNetworkProtocol("tcp");
      props.setDatabaseName(dir.resolve("y.jds").toString());
      props.setPortNumber(port);
      props.setCreate(true);
      branches(props);
    } finally {
      server.shutdown();
    }
  }
}
