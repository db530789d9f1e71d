package com.borland.javax.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.borland.datastore.DataStore;
import com.borland.datastore.javax.sql.JXAResource;
import com.borland.datastore.javax.sql.XAXid;
import com.borland.datastore.jdbc.BConnection;
import com.borland.datastore.jdbc.DataStoreServer;
import com.borland.datastore.jdbc.LConnection;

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

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XADelegateTest {
  @TempDir
  Path dir;

  private static Xid xid(int n) {
    return new XAXid(1, new byte[] {(byte) n}, new byte[] {7, (byte) n});
  }

  private static int count(Statement s) throws SQLException {
    try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /** Opens the data source's connection behind a DelegateConnection enlisted with its XAResource. */
  private static DelegateConnection enlist(DataSourceProperties props) throws SQLException {
    props.loadDriver();
    props.setCredentials("tester", "");
    Connection physical = DriverManager.getConnection(props.buildUrl(), props.getProperties());
    DelegateConnection dc = new DelegateConnection(physical, null, Connection.TRANSACTION_READ_COMMITTED);
    dc.xaResource = JXAResource.create((BConnection) physical, dc, props);
    return dc;
  }

  /** One committed and one rolled-back branch; commit on the connection is refused inside a branch. */
  private static void branches(DelegateConnection dc) throws Exception {
    XAResource res = dc.xaResource;
    Statement s = dc.createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    PreparedStatement ps = dc.prepareStatement("INSERT INTO t VALUES (?)");
    assertSame(ps, dc.prepareStatement("INSERT INTO t VALUES (?)"));
    Xid one = xid(1);
    // issue 14: a null xid is refused before anything is sent, and the connection goes on
    assertThrows(XAException.class, () -> res.start(null, XAResource.TMNOFLAGS));
    res.start(one, XAResource.TMNOFLAGS);
    ps.setInt(1, 1);
    ps.executeUpdate();
    assertThrows(SQLException.class, dc::commit);
    res.end(one, XAResource.TMSUCCESS);
    assertEquals(XAResource.XA_OK, res.prepare(one));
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
    assertThrows(XAException.class, () -> res.commit(two, true));
    Connection physical = dc.connection;
    dc.close();
    physical.close();
  }

  private DataSourceProperties local(String name) {
    DataSourceProperties props = new DataSourceProperties();
    props.setDatabaseName(dir.resolve(name + ".jds").toString());
    props.setCreate(true);
    return props;
  }

  /** Closes the delegate and its connection, then shuts the store down cleanly. */
  private static void shutdown(DelegateConnection dc) throws SQLException {
    Connection physical = dc.connection;
    DataStore store = ((LConnection) physical).xaInit().getDataStore();
    dc.close();
    physical.close();
    store.shutdown();
  }

  /** Copies the files of the open store name, as a crash leaves them; returns the copy's path. */
  private Path crashCopy(String name) throws Exception {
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
    return DriverManager.getConnection(props.buildUrl(), p).createStatement();
  }

  private static int recovered(DelegateConnection dc) throws XAException {
    return dc.xaResource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length;
  }

  /** Issue 14: a clean shutdown rolls back an ended branch and keeps a prepared one, every time. */
  @Test
  void shutdownKeepsPreparedBranch() throws Exception {
    DataSourceProperties props = local("s");
    DelegateConnection dc = enlist(props);
    dc.createStatement().executeUpdate("CREATE TABLE t (k INT)");
    for (int n = 50; n <= 51; n++) {
      dc.xaResource.start(xid(n), XAResource.TMNOFLAGS);
      dc.createStatement().executeUpdate("INSERT INTO t VALUES (" + n + ")");
      dc.xaResource.end(xid(n), XAResource.TMSUCCESS);
    }
    dc.xaResource.prepare(xid(50));
    for (int i = 0; i < 3; i++) {
      shutdown(dc);
      dc = enlist(props);
      assertEquals(1, recovered(dc));
      assertEquals(1, count(dc.createStatement()));
    }
    shutdown(dc);
  }

  /** Issue 14: a prepared branch that was rolled back is not restored by recovery. */
  @Test
  void rolledBackBranchStaysRolledBack() throws Exception {
    DataSourceProperties props = local("c");
    DelegateConnection dc = enlist(props);
    dc.createStatement().executeUpdate("CREATE TABLE t (k INT)");
    for (int n = 52; n <= 53; n++) {
      dc.xaResource.start(xid(n), XAResource.TMNOFLAGS);
      dc.createStatement().executeUpdate("INSERT INTO t VALUES (" + n + ")");
      dc.xaResource.end(xid(n), XAResource.TMSUCCESS);
      dc.xaResource.prepare(xid(n));
    }
    dc.xaResource.rollback(xid(52));
    dc.xaResource.commit(xid(53), false);
    props.setDatabaseName(crashCopy("c").toString());
    dc = enlist(props);
    assertEquals(0, recovered(dc));
    assertEquals(1, count(dc.createStatement()));
  }

  /** Issue 14: a branch ended on one resource and committed on another frees the first's locks. */
  @Test
  void otherResourceFreesBranchLocks() throws Exception {
    DataSourceProperties props = local("f");
    DelegateConnection dc = enlist(props);
    dc.createStatement().executeUpdate("CREATE TABLE t (k INT)");
    dc.createStatement().executeUpdate("INSERT INTO t VALUES (1)");
    dc.xaResource.start(xid(54), XAResource.TMNOFLAGS);
    dc.createStatement().executeUpdate("UPDATE t SET k = 2");
    dc.xaResource.end(xid(54), XAResource.TMSUCCESS);
    enlist(props).xaResource.commit(xid(54), true);
    assertEquals(1, third(props).executeUpdate("UPDATE t SET k = 3"));
  }

  /** Issue 14: with heuristicCompletion=none a prepared branch keeps its row locks. */
  @Test
  void preparedBranchKeepsLocks() throws Exception {
    DataSourceProperties props = local("n");
    props.setProperties(new Properties());
    props.getProperties().setProperty("heuristicCompletion", "none");
    DelegateConnection dc = enlist(props);
    dc.createStatement().executeUpdate("CREATE TABLE t (k INT)");
    dc.createStatement().executeUpdate("INSERT INTO t VALUES (1)");
    dc.xaResource.start(xid(55), XAResource.TMNOFLAGS);
    dc.createStatement().executeUpdate("UPDATE t SET k = 2");
    dc.xaResource.end(xid(55), XAResource.TMSUCCESS);
    dc.xaResource.prepare(xid(55));
    Statement other = third(props);
    assertThrows(SQLException.class, () -> other.executeUpdate("UPDATE t SET k = 9"));
  }

  /** J11, J12: the data source's URL and driver, a local XA branch, the delegate's cache and guard. */
  @Test
  void localBranches() throws Exception {
    DataSourceProperties props = new DataSourceProperties();
    props.setDatabaseName(dir.resolve("x.jds").toString());
    props.setCreate(true);
    assertEquals("jdbc:borland:dslocal:" + dir.resolve("x.jds") + ";create=true", props.buildUrl());
    branches(enlist(props));
    // a prepared branch keeps its row locks through recovery (of a copy of the open store's files)
    props.setDatabaseName(dir.resolve("r.jds").toString());
    props.getProperties().setProperty("heuristicCompletion", "none");
    DelegateConnection dc = enlist(props);
    Statement s = dc.createStatement();
    s.executeUpdate("CREATE TABLE t (k INT)");
    s.executeUpdate("INSERT INTO t VALUES (1)");
    s.executeUpdate("INSERT INTO t VALUES (2)");
    dc.xaResource.start(xid(3), XAResource.TMNOFLAGS);
    s.executeUpdate("UPDATE t SET k = 3 WHERE k = 1");
    dc.xaResource.end(xid(3), XAResource.TMSUCCESS);
    dc.xaResource.prepare(xid(3));
    Path copy = crashCopy("r");
    Properties p = new Properties();
    p.setProperty("user", "other");
    p.setProperty("lockWaitTime", "100");
    try (Connection o = DriverManager.getConnection("jdbc:borland:dslocal:" + copy, p);
         Statement os = o.createStatement()) {
      assertEquals(1, os.executeUpdate("UPDATE t SET k = 5 WHERE k = 2"));
      assertThrows(SQLException.class, () -> os.executeUpdate("DELETE FROM t WHERE k = 3"));
    }
  }

  /** J11 over the network: the same branches through a DataStoreServer on a loopback port. */
  @Test
  void remoteBranches() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    DataStoreServer server = new DataStoreServer();
    server.setPort(port);
    server.start();
    try {
      DataSourceProperties props = new DataSourceProperties();
      props.setNetworkProtocol("tcp");
      props.setDatabaseName(dir.resolve("y.jds").toString());
      props.setPortNumber(port);
      props.setCreate(true);
      branches(enlist(props));
    } finally {
      server.shutdown();
    }
  }
}
