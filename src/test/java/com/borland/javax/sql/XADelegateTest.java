package com.borland.javax.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.borland.datastore.javax.sql.JXAResource;
import com.borland.datastore.javax.sql.XAXid;
import com.borland.datastore.jdbc.BConnection;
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
    Path copy = Files.createDirectory(dir.resolve("copy"));
    for (File f : dir.toFile().listFiles((d, n) -> n.startsWith("r.") || n.startsWith("r_")))
      Files.copy(f.toPath(), copy.resolve(f.getName()));
    Properties p = new Properties();
    p.setProperty("user", "other");
    p.setProperty("lockWaitTime", "100");
    try (Connection o = DriverManager.getConnection("jdbc:borland:dslocal:" + copy.resolve("r.jds"), p);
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
