/*
 * Starts a DataStoreServer on a free loopback port and drives it through the remote JDBC driver,
 * checking that SQL, large streamed values, paged fetches, updatable cursors, transactions and
 * metadata all work across the wire. The server must be started before the first connection,
 * because the URL carries the port it listens on. Each connection goes through DriverManager with
 * a dsremote URL that names a .jds file in the temporary directory and creates it if absent. The
 * server is shut down only after the connection block has closed.
 */
package com.borland.datastore.jdbc;

import static com.borland.datastore.jdbc.LocalDriverTest.column;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A DataStoreServer on a loopback port and the remote driver jdbc:borland:dsremote://host/<file>. */
class RemoteDriverTest {
  @TempDir
  Path dir;

  /**
   * Binding port 0 lets the system pick an unused port; the socket is closed on return, so only
   * the number is handed to the server.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * Each key gets its own text, 59 characters for key 300 ("text 300 " plus 50 x's), which fits
   * the VARCHAR(100) column.
   */
  private static String text(int k) {
    return "text " + k + " " + "x".repeat(50);
  }

  /**
   * The user "tester" is sent as a property, and the file path is the absolute temp path, so the
   * server opens the same directory the test owns.
   */
  private Connection open(int port, String name) throws SQLException {
    Properties p = new Properties();
    p.setProperty("user", "tester");
    return DriverManager.getConnection("jdbc:borland:dsremote://localhost/" + dir.resolve(name + ".jds")
                                       + ";create=true;port=" + port, p);
  }

  /** Statements, row paging, streamed parameters and errors over the wire. */
  @Test
  void serveAndShutDown() throws Exception {
    int port = freePort();
    DataStoreServer server = new DataStoreServer();
    server.setPort(port);
    server.start();
    try (Connection c = open(port, "r"); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE t (k INT PRIMARY KEY, txt VARCHAR(100), bin LONGVARBINARY)");
      byte[] big = new byte[200000]; // over 64 KB: rows carry its blob header, read with request 20
      // Varying bytes make a misplaced or repeated chunk fail the comparison; for example, index
      // 37 gives 259, which is stored as byte 3.
      for (int i = 0; i < big.length; i++)
        big[i] = (byte) (i * 7);
      PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?, ?)");
      for (int k = 1; k <= 300; k++) {
        ps.setInt(1, k);
        ps.setString(2, text(k));
        // Only key 7 carries the 200000-byte value; every other row gets one byte equal to its
        // key, and the declared length always matches the array.
        ps.setBinaryStream(3, new ByteArrayInputStream(k == 7 ? big : new byte[] {(byte) k}), k == 7 ? big.length : 1);
        assertEquals(1, ps.executeUpdate());
      }
      // Key 1 already exists, so the primary key refuses the row; the later statements show the
      // same connection still works.
      assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO t VALUES (1, 'dup', NULL)"));
      // a batch's streams of 32 KB and more are pulled by the server during executeBatch
      s.executeUpdate("CREATE TABLE b (k INT, bin LONGVARBINARY)");
      PreparedStatement pb = c.prepareStatement("INSERT INTO b VALUES (?, ?)");
      for (int k = 1; k <= 2; k++) {
        pb.setInt(1, k);
        pb.setBinaryStream(2, new ByteArrayInputStream(big), big.length);
        pb.addBatch();
      }
      assertArrayEquals(new int[] {1, 1}, pb.executeBatch());
      assertEquals(List.of("1", "2"), column(s, "SELECT k FROM b ORDER BY k"));
      // after a small stream, one of 32 KB or more on the same UPDATE is the value the server takes
      PreparedStatement pu = c.prepareStatement("UPDATE b SET bin = ? WHERE k = ?");
      // The first execution sends a 10-byte stream, so the second must replace it with the large
      // one rather than reuse the earlier value.
      pu.setBinaryStream(1, new ByteArrayInputStream(new byte[10]), 10);
      pu.setInt(2, 1);
      pu.executeUpdate();
      pu.setBinaryStream(1, new ByteArrayInputStream(big), big.length);
      pu.setInt(2, 2);
      pu.executeUpdate();
      try (ResultSet rs = s.executeQuery("SELECT bin FROM b WHERE k = 2")) {
        assertTrue(rs.next());
        assertArrayEquals(big, rs.getBytes(1));
      }
      // such a stream into a LONGVARCHAR column is converted when the statement executes
      s.executeUpdate("CREATE TABLE lc (v LONGVARCHAR)");
      // 25600 repeats of four characters make a 102400-character value, sent as bytes with the
      // character count as its length.
      String chars = "abcd".repeat(25600);
      PreparedStatement pl = c.prepareStatement("INSERT INTO lc VALUES (?)");
      pl.setBinaryStream(1, new ByteArrayInputStream(chars.getBytes()), chars.length());
      pl.executeUpdate();
      assertEquals(List.of(chars), column(s, "SELECT v FROM lc"));
      // Asks for rows 50 at a time, so the 300 ordered rows below are read across several fetches
      // and each text is checked against its key.
      s.setFetchSize(50);
      List<Integer> keys = new ArrayList<>();
      try (ResultSet rs = s.executeQuery("SELECT k, txt FROM t ORDER BY k")) {
        while (rs.next()) {
          keys.add(rs.getInt(1));
          assertEquals(text(rs.getInt(1)), rs.getString(2));
        }
      }
      assertEquals(300, keys.size());
      try (ResultSet rs = s.executeQuery("SELECT bin FROM t WHERE k = 7")) {
        assertTrue(rs.next());
        try (InputStream in = rs.getBinaryStream(1)) {
          assertArrayEquals(big, in.readAllBytes());
        }
      }
      // The updatable cursor rewrites row 7's blob with its first 90000 bytes; the insert reuses
      // key 1, so insertRow must fail.
      try (Statement u = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
           ResultSet rs = u.executeQuery("SELECT k, bin FROM t")) {
        assertTrue(rs.last());
        assertEquals(300, rs.getInt(1));
        assertTrue(rs.absolute(7));
        assertArrayEquals(big, rs.getBytes(2));
        rs.updateBytes(2, Arrays.copyOf(big, 90000));
        rs.updateRow();
        rs.moveToInsertRow();
        rs.updateInt(1, 1);
        assertThrows(SQLException.class, rs::insertRow); // the server replies with the error and serves on
      }
      // A fresh query confirms that updateRow stored the shortened value on the server.
      try (ResultSet rs = s.executeQuery("SELECT bin FROM t WHERE k = 7")) {
        assertTrue(rs.next());
        assertArrayEquals(Arrays.copyOf(big, 90000), rs.getBytes(1));
      }
      s.executeUpdate("CREATE TABLE o (x OBJECT)");
      PreparedStatement po = c.prepareStatement("INSERT INTO o VALUES (?)");
      // An OBJECT column takes a Java list, and getObject must return an equal list.
      po.setObject(1, Arrays.asList("a", "b"));
      po.executeUpdate();
      try (ResultSet rs = s.executeQuery("SELECT x FROM o")) {
        assertTrue(rs.next());
        assertEquals(Arrays.asList("a", "b"), rs.getObject(1));
      }
      c.prepareStatement("SELECT x FROM o").clearParameters(); // no parameters: the server must not reply
      assertEquals(List.of("1"), column(s, "SELECT COUNT(*) FROM o"));
      // With auto-commit off, the DELETE of all 300 rows stays pending until rollback undoes it.
      c.setAutoCommit(false);
      s.executeUpdate("DELETE FROM t");
      c.rollback();
      assertEquals(List.of("300"), column(s, "SELECT COUNT(*) FROM t"));
      // Metadata lookups use the upper-case names the store gives unquoted identifiers.
      try (ResultSet rs = c.getMetaData().getColumns(null, null, "T", "TXT")) {
        assertTrue(rs.next());
      }
      // The reference from c to t is what makes getCrossReference return a row.
      s.executeUpdate("CREATE TABLE c (k INT REFERENCES t)");
      try (ResultSet rs = c.getMetaData().getCrossReference(null, null, "T", null, null, "C")) {
        assertTrue(rs.next());
      }
      c.close(); // its statements are closed with it
      // The statement was closed along with its connection, so using it must throw.
      assertThrows(SQLException.class, () -> s.executeQuery("SELECT k FROM t"));
    }
    server.shutdown();
  }
}
