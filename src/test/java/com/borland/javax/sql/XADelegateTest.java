package com.borland.javax.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.borland.datastore.javax.sql.JXAResource;
import com.borland.datastore.javax.sql.XAXid;
import com.borland.datastore.jdbc.BConnection;
import com.borland.datastore.jdbc.DataStoreServer;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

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
