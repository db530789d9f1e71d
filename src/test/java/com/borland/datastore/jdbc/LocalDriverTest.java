/*
 * Drives the local driver end to end through DriverManager, as a JDBC client would. Each test
 * opens a store file under its own temp directory with open, which builds a dslocal URL and can
 * add create=true, then runs SQL and checks what it reads back. rows and column turn a result into
 * strings so it can be compared with List.of(...). Several tests open a second connection to the
 * same file, some of them on another thread, to check row locks, waits, isolation and read-only
 * refresh. Others cover parameters, batches, updatable and scrollable results, catalog calls and
 * Java methods registered in SQL.
 */
package com.borland.datastore.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import com.borland.datastore.DataStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The local driver as a JDBC client uses it: jdbc:borland:dslocal:<file>. */
class LocalDriverTest {
  /**
   * JUnit injects a fresh directory for each test method, so two tests that use the same store
   * name, such as "u", never share a file.
   */
  @TempDir
  Path dir;

  /**
   * Every connection made here is user "tester". Without create a missing file is refused, as the
   * test at 284 checks, so each test's first open must pass create=true.
   */
  static Connection open(Path dir, String name, boolean create) throws SQLException {
    Properties p = new Properties();
    p.setProperty("user", "tester");
    // For example, name "a" with create gives jdbc:borland:dslocal:<dir>/a.jds;create=true. The
    // property goes after the file path, separated by ';'.
    String url = "jdbc:borland:dslocal:" + dir.resolve(name + ".jds") + (create ? ";create=true" : "");
    return DriverManager.getConnection(url, p);
  }

  /** The rows of a query, each as the values of its first n columns joined by ','. */
  static List<String> rows(Statement s, int n, String sql) throws SQLException {
    // n must not exceed the result's column count, or getString throws. Rows come back in the
    // order the result returns them, so callers that compare lists use ORDER BY or a single row.
    List<String> values = new ArrayList<>();
    // try-with-resources closes the result even when a getString throws part way through a row.
    try (ResultSet rs = s.executeQuery(sql)) {
      while (rs.next()) {
        // String.valueOf is needed because StringBuilder's constructor throws on a null String. A
        // NULL in a later column is appended as "null", so a row (1, NULL) becomes "1,null".
        StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
        for (int i = 2; i <= n; i++)
          row.append(',').append(rs.getString(i));
        values.add(row.toString());
      }
    }
    return values;
  }

  /**
   * The single-column form of rows. The query may select more columns, as at 304, but only the
   * first is read.
   */
  static List<String> column(Statement s, String sql) throws SQLException {
    return rows(s, 1, sql);
  }

  /** create=true makes the store; what was committed is there after close and reopen. */
  @Test
  void createCloseAndReopen() throws SQLException {
    // Auto-commit is on by default, so each statement below commits alone. That is why the reopen
    // at 276 sees the rows without any commit call.
    try (Connection c = open(dir, "a", true); Statement s = c.createStatement()) {
      assertTrue(c.getAutoCommit());
      s.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(20))");
      assertEquals(1, s.executeUpdate("INSERT INTO t VALUES (1, 'one')"));
      // a directory row too long for its page keeps its properties in the directory's blobs
      StringBuilder wide = new StringBuilder("CREATE TABLE w (c0 INT");
      // This builds columns c0 to c39, 40 in all. c39 is therefore column 40 of SELECT *, as read
      // at 279.
      for (int i = 1; i < 40; i++)
        wide.append(", c").append(i).append(" INT");
      s.executeUpdate(wide + ")");
      s.executeUpdate("INSERT INTO w (c0, c39) VALUES (3, 4)");
    }
    // This connection is opened without create=true, so it must find the file the block above
    // made.
    try (Connection c = open(dir, "a", false); Statement s = c.createStatement()) {
      assertEquals(List.of("one"), column(s, "SELECT name FROM t"));
      try (ResultSet rs = s.executeQuery("SELECT * FROM w ORDER BY c0")) {
        assertTrue(rs.next() && rs.getInt(40) == 4);
        assertFalse(rs.next()); // read to its end, a forward-only result closes itself
        // The result closed itself when next returned false, so a later call on it fails.
        assertThrows(SQLException.class, rs::getMetaData);
      }
    }
    assertThrows(SQLException.class, () -> open(dir, "missing", false));
    // tempDir: sorted results go to a store file of their own there (no log), deleted at shutdown
    java.io.File tmp = dir.resolve("tmp").toFile();
    tmp.mkdir();
    Properties p = new Properties();
    p.setProperty("user", "tester");
    // tempDir is a connection property passed in the Properties next to user, not in the URL.
    p.setProperty("tempDir", tmp.getPath());
    try (Connection c = DriverManager.getConnection("jdbc:borland:dslocal:" + dir.resolve("b.jds") + ";create=true", p);
         Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE t (k INT, b LONGVARBINARY)");
      PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
      // Rows go in with k = 2 and then k = 1, so the expected "1", "2" at 304 shows that ORDER BY
      // sorted them. Each row carries a 100000-byte blob, so each sorted result holds about 200
      // KB.
      for (int k = 2; k > 0; k--) {
        ps.setInt(1, k);
        ps.setBytes(2, new byte[100000]);
        ps.executeUpdate();
      }
      // a result's temp table and its blobs go when it is read again or closed: 20 results of
      // 200 KB (read again by s, or closed with their statement) leave the temp file small
      for (int i = 0; i < 20; i++)
        try (Statement n = c.createStatement()) {
          // Even passes run the query again on s, which replaces s's previous result. Odd passes
          // use the new statement n, which try-with-resources closes after each pass.
          assertEquals(List.of("1", "2"), column(i % 2 == 0 ? s : n, "SELECT k, b FROM t ORDER BY k"));
        }
      // The bound is 1 << 20, which is 1 MiB. The 20 results hold about 4 MB in all, so the file
      // stays under the bound only if each result's space is given back. Index 0 relies on the
      // store file being the only file in tmp.
      assertTrue(tmp.listFiles()[0].length() < 1 << 20);
    }
    // Closing the connection leaves the temp store file in place.
    assertEquals(1, tmp.list().length);
    DataStore store = new DataStore();
    store.setFileName(dir.resolve("b.jds").toString());
    store.setUserName("tester");
    // Opening the same store file through DataStore as the same user and shutting it down is what
    // removes the temp file, which 314 checks.
    store.open();
    store.shutdown();
    assertEquals(0, tmp.list().length);
  }

  /** Auto-commit off, rollback, savepoints; a second connection waits for or is refused a locked row. */
  @Test
  void transactions() throws SQLException {
    try (Connection c = open(dir, "d", true); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE t (k INT PRIMARY KEY)");
      // With auto-commit off, the statements that follow stay in one transaction until commit or
      // rollback.
      c.setAutoCommit(false);
      s.executeUpdate("INSERT INTO t VALUES (1)");
      Savepoint sp = c.setSavepoint("one");
      s.executeUpdate("INSERT INTO t VALUES (2)");
      // This undoes only the insert of 2. The insert of 1 came before the savepoint and stays.
      c.rollback(sp);
      c.releaseSavepoint(sp);
      // Once it is released, the savepoint can no longer be a rollback target.
      assertThrows(SQLException.class, () -> c.rollback(sp));
      c.commit();
      s.executeUpdate("INSERT INTO t VALUES (3)");
      // Only the insert of 3 is undone here, because 1 was committed at 329.
      c.rollback();
      assertEquals(List.of("1"), column(s, "SELECT k FROM t"));
      c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
      // This row stays locked until c commits at 344.
      s.executeUpdate("UPDATE t SET k = 4");
      Properties p = new Properties();
      p.setProperty("user", "other");
      // lockWaitTime bounds how long a blocked statement of this connection waits before it fails.
      // The same Properties object is reused by every later connection in this test.
      p.setProperty("lockWaitTime", "100");
      String url = "jdbc:borland:dslocal:" + dir.resolve("d.jds");
      try (Connection other = DriverManager.getConnection(url, p);
           Statement os = other.createStatement()) {
        // other is in auto-commit, and its update needs the row c holds, so it waits for
        // lockWaitTime and then fails.
        assertThrows(SQLException.class, () -> os.executeUpdate("UPDATE t SET k = 5"));
      }
      c.commit();
      // UPDATE and DELETE lock the rows they take (READ_COMMITTED): two connections change
      // different rows at once; a row the other holds waits for lockWaitTime, then fails
      s.executeUpdate("INSERT INTO t VALUES (6)");
      // The table now holds committed rows 4 and 6.
      c.commit();
      try (Connection one = DriverManager.getConnection(url, p);
           Connection two = DriverManager.getConnection(url, p)) {
        one.setAutoCommit(false);
        // one keeps row 6 locked because its auto-commit is off. two is in auto-commit, so its
        // change of row 4 to 14 commits at once without waiting.
        assertEquals(1, one.createStatement().executeUpdate("UPDATE t SET k = 16 WHERE k = 6"));
        assertEquals(1, two.createStatement().executeUpdate("UPDATE t SET k = 14 WHERE k = 4"));
        // With rows 14 and 6, k > 5 takes both, and row 6 is held by one, so two waits for
        // lockWaitTime and then fails. The message check pins the cause to the lock timeout.
        assertTrue(assertThrows(SQLException.class, () -> two.createStatement()
            .executeUpdate("UPDATE t SET k = k + 100 WHERE k > 5")).getMessage().contains("lock timeout"));
        one.commit();
        // After one commits, the rows are 14 and 16. Both match k > 5, so the delete returns 2 and
        // leaves the table empty, as 359 checks.
        assertEquals(2, two.createStatement().executeUpdate("DELETE FROM t WHERE k > 5"));
      }
      assertEquals(List.of(), column(s, "SELECT k FROM t"));
      // a read-only connection reads the store as of its last refresh
      try (Connection ro = DriverManager.getConnection(url, p);
           Statement rs = ro.createStatement()) {
        ro.setReadOnly(true);
        assertEquals(List.of(), column(rs, "SELECT k FROM t"));
        s.executeUpdate("INSERT INTO t VALUES (7)");
        c.commit();
        // c committed row 7, yet ro still sees the empty table because nothing in between made it
        // refresh.
        assertEquals(List.of(), column(rs, "SELECT k FROM t"));
        // A read-only connection refuses writes.
        assertThrows(SQLException.class, () -> rs.executeUpdate("INSERT INTO t VALUES (8)"));
      }
      // its refresh waits for a moment with no uncommitted changes of others; none within
      // lockWaitTime fails the statement with 6033 as an SQLException
      p.setProperty("readOnlyTxDelay", "0");
      try (Connection ro = DriverManager.getConnection(url, p);
           Statement rs = ro.createStatement()) {
        ro.setReadOnly(true);
        // c still has auto-commit off, so this insert of 9 stays uncommitted. ro's refresh then
        // finds no moment without uncommitted changes of others.
        s.executeUpdate("INSERT INTO t VALUES (9)");
        assertTrue(assertThrows(SQLException.class, () -> column(rs, "SELECT k FROM t"))
            .getMessage().contains("has not commited for"));
      }
    }
  }

  /**
   * Reads see no uncommitted change of others and keep their rows from REPEATABLE_READ on;
   * readers share a table; a lock timeout waits once and leaves the statement usable.
   */
  @Test
  void isolationBetweenConnections() throws Exception {
    try (Connection a = open(dir, "i", true); Statement s = a.createStatement()) {
      s.executeUpdate("CREATE TABLE t (k INT PRIMARY KEY, v VARCHAR(9))");
      s.executeUpdate("CREATE TABLE u (k INT)");
      s.executeUpdate("INSERT INTO t VALUES (1, 'one')");
      s.executeUpdate("INSERT INTO t VALUES (2, 'two')");
      Properties p = new Properties();
      p.setProperty("user", "b");
      // b waits at most 500 for a row lock. The check at 406 allows under 900, so a read that
      // waited twice would fail it.
      p.setProperty("lockWaitTime", "500");
      try (Connection b = DriverManager.getConnection("jdbc:borland:dslocal:" + dir.resolve("i.jds"), p);
           Statement bs = b.createStatement()) {
        a.setAutoCommit(false);
        b.setAutoCommit(false);
        assertEquals(List.of("one", "two"), column(s, "SELECT v FROM t"));
        assertEquals(List.of("one", "two"), column(bs, "SELECT v FROM t"));
        // a's auto-commit is off, so this uncommitted change holds row 1 until a rolls back at
        // 409.
        s.executeUpdate("UPDATE t SET v = 'dirty' WHERE k = 1");
        long start = System.currentTimeMillis();
        assertThrows(SQLException.class, () -> column(bs, "SELECT v FROM t WHERE k = 1"));
        assertTrue(System.currentTimeMillis() - start < 900);
        // Row 2 is not locked, and bs can still be used after its timeout.
        assertEquals(List.of("two"), column(bs, "SELECT v FROM t WHERE k = 2"));
        // a read that waited for a change reads the row as its rollback left it
        Thread undo = new Thread(() -> { try { Thread.sleep(100); a.rollback(); } catch (Exception e) { } });
        undo.start();
        assertEquals(List.of("one", "two"), column(bs, "SELECT v FROM t"));
        undo.join();
        // a's uncommitted delete of row 2 blocks b's read of that row as well, until a rolls back
        // at 415.
        s.executeUpdate("DELETE FROM t WHERE k = 2");
        assertThrows(SQLException.class, () -> column(bs, "SELECT v FROM t WHERE k = 2"));
        a.rollback();
        // a full-scan UPDATE that changes no row keeps no lock on the rows it read
        assertEquals(0, s.executeUpdate("UPDATE t SET v = 'x' WHERE k * 2 = 18"));
        assertEquals(1, bs.executeUpdate("UPDATE t SET v = 'b' WHERE k = 1"));
        b.rollback();
        // Under REPEATABLE_READ, the row a reads at 421 stays locked, so b's update at 422 times
        // out. The commits at 423 and 424 release it.
        a.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        assertEquals(List.of("one"), column(s, "SELECT v FROM t WHERE k = 1"));
        assertThrows(SQLException.class, () -> bs.executeUpdate("UPDATE t SET v = 'b' WHERE k = 1"));
        a.commit();
        b.commit();
        // a's auto-commit is still off, so the table lock lasts. b is refused an insert into t but
        // can still write to the unlocked table u.
        s.executeUpdate("LOCK t");
        assertThrows(SQLException.class, () -> bs.executeUpdate("INSERT INTO t VALUES (3, 'x')"));
        assertEquals(1, bs.executeUpdate("INSERT INTO u VALUES (1)"));
      }
    }
  }

  /** An UPDATE holds the row it reads to change, so two waiting for the same row lose no update. */
  @Test
  void waitingUpdatesLoseNothing() throws Exception {
    try (Connection a = open(dir, "u", true); Statement s = a.createStatement()) {
      s.executeUpdate("CREATE TABLE t (k INT PRIMARY KEY, v INT)");
      s.executeUpdate("INSERT INTO t VALUES (1, 0)");
      a.setAutoCommit(false);
      // a holds row 1 with v = 1, uncommitted.
      s.executeUpdate("UPDATE t SET v = v + 1 WHERE k = 1");
      List<Thread> waiting = new ArrayList<>();
      for (int i = 0; i < 2; i++) {
        // Each connection is opened on the test thread and closed by try (b) inside its own
        // thread, in auto-commit.
        Connection b = open(dir, "u", false);
        waiting.add(new Thread(() -> {
          try (b) {
            b.createStatement().executeUpdate("UPDATE t SET v = v + 1 WHERE k = 1");
          } catch (SQLException e) {
            throw new RuntimeException(e);
          }
        }));
        waiting.get(i).start();
      }
      // The sleep gives both threads time to block on row 1 before a commits. Each then reads v
      // anew under the lock, so 1 + 1 + 1 gives 3. A failed update surfaces only as a count below
      // 3 at 456, because join does not rethrow.
      Thread.sleep(300);
      a.commit();
      for (Thread t : waiting)
        t.join();
      assertEquals(List.of("3"), column(s, "SELECT v FROM t"));
    }
  }

  /** A prepared UPDATE run again after a rollback (a deadlock victim's) works from the row as its holder left it. */
  @Test
  void updateAfterRollbackReadsRowAgain() throws Exception {
    // The resources open in order, so a creates the file before b opens it without create=true.
    try (Connection a = open(dir, "u", true); Statement s = a.createStatement();
         Connection b = open(dir, "u", false)) {
      s.executeUpdate("CREATE TABLE t (k INT PRIMARY KEY, v INT)");
      s.executeUpdate("INSERT INTO t VALUES (1, 0)");
      b.setAutoCommit(false);
      PreparedStatement p = b.prepareStatement("UPDATE t SET v = v + 1 WHERE k = 1");
      // p runs once and is rolled back, so v stays 0 but p has executed before.
      p.executeUpdate();
      b.rollback();
      a.setAutoCommit(false);
      // a's uncommitted change sets v to 10 and holds the row, so p blocks when it runs again.
      s.executeUpdate("UPDATE t SET v = v + 10 WHERE k = 1");
      Thread waiting = new Thread(() -> {
        try {
          // After a rolls back at 483, p must read v = 0 again and commit 1. Working from a's
          // undone 10 would give 11.
          p.executeUpdate();
          b.commit();
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }
      });
      waiting.start();
      Thread.sleep(300);
      a.rollback();
      waiting.join();
      assertEquals(List.of("1"), column(s, "SELECT v FROM t"));
    }
  }

  /** Parameters of the mapped types, batches, scrolling, updatable results, metadata, streams. */
  @Test
  void statements() throws SQLException, java.io.IOException {
    try (Connection c = open(dir, "e", true); Statement s = c.createStatement()) {
      // The inserts supply no id, so AUTOINCREMENT numbers the rows 1, 2 and 3, and 512 expects 3
      // as the key read first.
      s.executeUpdate("CREATE TABLE t (id INT AUTOINCREMENT PRIMARY KEY, n BIGINT, d DATE,"
          + " m DECIMAL(10,2), txt VARCHAR(40), bin LONGVARBINARY)");
      PreparedStatement ps = c.prepareStatement("INSERT INTO t (n, d, m, txt, bin) VALUES (?, ?, ?, ?, ?)");
      assertEquals(Types.BIGINT, ps.getParameterMetaData().getParameterType(1));
      assertEquals(2, ps.getParameterMetaData().getScale(3)); // from the target column m
      byte[] bytes = new byte[40000];
      // The bytes run 0 to 255 and then wrap round, so the round trip at 526 checks order as well
      // as length.
      for (int i = 0; i < bytes.length; i++)
        bytes[i] = (byte) i;
      for (int i = 1; i <= 3; i++) {
        ps.setLong(1, 10_000_000_000L + i);
        ps.setDate(2, Date.valueOf("2001-02-0" + i));
        ps.setBigDecimal(3, new BigDecimal("1.2" + i));
        // Row 2 gets a NULL txt, which 521 and 522 read back and 528 later replaces.
        ps.setString(4, i == 2 ? null : "row" + i);
        // Each row gets a new stream over the same array, because a stream is used up once it is
        // read.
        ps.setBinaryStream(5, new ByteArrayInputStream(bytes), bytes.length);
        ps.addBatch();
      }
      // executeBatch gives one update count per batched row, in order.
      assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
      try (ResultSet keys = ps.getGeneratedKeys()) {
        assertTrue(keys.next());
        assertEquals(3, keys.getLong(1));
      }
      try (Statement sc = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
           ResultSet rs = sc.executeQuery("SELECT id, n, d, m, txt, bin FROM t ORDER BY id")) {
        assertEquals(6, rs.getMetaData().getColumnCount());
        assertEquals("TXT", rs.getMetaData().getColumnName(5).toUpperCase());
        assertTrue(rs.last());
        // last moved to the third row, so getRow reports 3.
        assertEquals(3, rs.getRow());
        assertTrue(rs.absolute(2));
        assertNull(rs.getString(5));
        assertTrue(rs.wasNull());
        assertEquals(Date.valueOf("2001-02-02"), rs.getDate(3));
        assertEquals(new BigDecimal("1.22"), rs.getBigDecimal(4));
        try (InputStream in = rs.getBinaryStream(6)) {
          assertArrayEquals(bytes, in.readAllBytes());
        }
        rs.updateString(5, "two");
        rs.updateRow();
        // previous from row 2 lands on id 1, so the updateRow above left the cursor on its row.
        assertTrue(rs.previous() && rs.getInt(1) == 1);
      }
      assertEquals(List.of("row1", "two", "row3"), column(s, "SELECT txt FROM t ORDER BY id"));
      // For id 3, id / 2 gives 1.5 with fifteen fractional digits, not a truncated integer 1.
      assertEquals(List.of("1.500000000000000"), column(s, "SELECT id / 2 FROM t WHERE id = 3"));
      // The statement has five parameters, so index 9 is refused.
      assertThrows(SQLException.class, () -> ps.setString(9, "no such parameter"));
      s.executeUpdate("UPDATE t SET n = NULL WHERE id = 1");
      PreparedStatement q = c.prepareStatement("SELECT n FROM t WHERE txt = ?");
      q.setString(1, "row1");
      try (ResultSet rs = q.executeQuery()) {
        assertTrue(rs.next());
        // n is NULL for row1, and getLong returns 0 for an SQL NULL.
        assertEquals(0, rs.getLong(1));
      }
      q.clearParameters();
      // After clearParameters the parameter is unset, so execution fails.
      assertThrows(SQLException.class, q::executeQuery);
      PreparedStatement set = c.prepareStatement("UPDATE t SET n = n + ? WHERE id = ?");
      set.setLong(1, 1);
      set.setInt(2, 2);
      assertEquals(1, set.executeUpdate());
      PreparedStatement in = c.prepareStatement("UPDATE t SET m = ? WHERE id IN (?, ?)");
      in.setInt(1, 0);
      in.setInt(2, 1);
      in.setInt(3, 5);
      // With values 1 and 5, only id 1 exists, so the count is 1. Changing the third value to 2
      // then takes ids 1 and 2, giving 2 at 554.
      assertEquals(1, in.executeUpdate());
      in.setInt(3, 2);
      assertEquals(2, in.executeUpdate());
      PreparedStatement sub = c.prepareStatement("UPDATE t SET m = ? WHERE id IN (SELECT id FROM t WHERE id > ?)");
      sub.setInt(1, 1);
      sub.setInt(2, 2);
      // Its first run, with id > 2, takes row 3 only. Setting 1 then takes rows 2 and 3, so the
      // count is 2.
      sub.executeUpdate();
      sub.setInt(2, 1);
      assertEquals(2, sub.executeUpdate());
      // one binary value goes to every row the UPDATE takes, not to the first only
      PreparedStatement bin = c.prepareStatement("UPDATE t SET bin = ? WHERE id < 3");
      bin.setBytes(1, new byte[] {1, 2});
      assertEquals(2, bin.executeUpdate());
      try (ResultSet rs = s.executeQuery("SELECT bin FROM t WHERE id < 3")) {
        assertTrue(rs.next() && rs.getBytes(1).length == 2 && rs.next() && rs.getBytes(1).length == 2);
      }
      // no parameters, so no recompile: the subqueries and the union still read the rows anew
      PreparedStatement add = c.prepareStatement("INSERT INTO t (n) VALUES (4)");
      PreparedStatement again = c.prepareStatement("SELECT id FROM t WHERE id IN (SELECT id FROM t WHERE id < 2)"
          + " UNION SELECT id FROM t WHERE id = (SELECT MAX(id) FROM t)");
      // This runs once before the insert, so the second run at 574 must see row 4. The first
      // branch gives 1, and MAX(id) is now 4.
      again.executeQuery().close();
      add.executeUpdate();
      try (ResultSet rs = again.executeQuery()) {
        assertTrue(rs.next() && rs.getInt(1) == 1 && rs.next() && rs.getInt(1) == 4 && !rs.next());
      }
      // a statement without parameters goes into a batch as well
      add.addBatch();
      // The two batched runs each insert one row, giving counts of 1 and 1.
      add.addBatch();
      assertArrayEquals(new int[] {1, 1}, add.executeBatch());
    }
  }

  /** An updatable result of a prepared statement with parameters, compiled again at execute. */
  @Test
  void updatablePreparedResult() throws SQLException {
    try (Connection c = open(dir, "h", true); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE t (k INT, v VARCHAR(10))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'a')");
      PreparedStatement ps = c.prepareStatement("SELECT v FROM t WHERE k = ?",
          ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      // The one row has k = 1, so the result holds that row, and updateRow writes 'b' into it.
      ps.setInt(1, 1);
      try (ResultSet rs = ps.executeQuery()) {
        assertTrue(rs.next());
        rs.updateString(1, "b");
        rs.updateRow();
      }
      assertEquals(List.of("b"), column(s, "SELECT v FROM t"));
    }
  }

  /** Reading the insert row's time and date with a calendar in another zone leaves them as set. */
  @Test
  void calendarReadsKeepInsertRow() throws SQLException {
    try (Connection c = open(dir, "k", true); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE t (k INT, t TIME, d DATE)");
      // The calendar only affects the values these getters return. The stored time and date stay
      // as the update calls set them.
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:00"));
      try (Statement u = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
           ResultSet rs = u.executeQuery("SELECT k, t, d FROM t")) {
        rs.moveToInsertRow();
        rs.updateInt(1, 1);
        rs.updateTime(2, Time.valueOf("11:00:00"));
        rs.updateDate(3, Date.valueOf("2021-03-04"));
        // Each getter is called twice and the results compared. A first call that changed the
        // pending insert row would make the second call differ. 618 confirms that insertRow stored
        // the values as set.
        assertEquals(rs.getTime(2, cal), rs.getTime(2, cal));
        assertEquals(rs.getDate(3, cal), rs.getDate(3, cal));
        rs.insertRow();
      }
      assertEquals(List.of("11:00:00,2021-03-04"), rows(s, 2, "SELECT t, d FROM t"));
    }
  }

  /** Catalog calls. */
  @Test
  void databaseMetaData() throws SQLException {
    try (Connection c = open(dir, "f", true); Statement s = c.createStatement()) {
      // The DEFAULT 'none' on the second column comes back as COLUMN_DEF at 641.
      s.executeUpdate("CREATE TABLE parent (id INT PRIMARY KEY, name VARCHAR(10) DEFAULT 'none')");
      s.executeUpdate("CREATE TABLE child (id INT, pid INT REFERENCES parent)");
      DatabaseMetaData md = c.getMetaData();
      // This compares the store's version, read as major.minor.
      assertEquals("6.0", md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion());
      List<String> tables = new ArrayList<>();
      try (ResultSet rs = md.getTables(null, null, "%", null)) {
        while (rs.next())
          tables.add(rs.getString("TABLE_NAME").toUpperCase());
      }
      assertTrue(tables.containsAll(List.of("PARENT", "CHILD")), tables.toString());
      try (ResultSet rs = md.getColumns(null, null, "PARENT", "%")) {
        assertTrue(rs.next());
        assertEquals("ID", rs.getString("COLUMN_NAME").toUpperCase());
        assertEquals(1, rs.getInt("ORDINAL_POSITION"));
        assertTrue(rs.next());
        assertEquals("none", rs.getString("COLUMN_DEF"));
      }
      try (ResultSet rs = md.getPrimaryKeys(null, null, "PARENT")) {
        assertTrue(rs.next());
        assertEquals("ID", rs.getString("COLUMN_NAME").toUpperCase());
      }
      try (ResultSet rs = md.getImportedKeys(null, null, "CHILD")) {
        assertTrue(rs.next());
        assertEquals("PARENT", rs.getString("PKTABLE_NAME").toUpperCase());
      }
      try (ResultSet rs = md.getExportedKeys(null, null, "PARENT")) {
        assertTrue(rs.next());
        assertEquals("CHILD", rs.getString("FKTABLE_NAME").toUpperCase());
      }
      // The key refers to one column, so the first pair of the cross reference has KEY_SEQ 1.
      try (ResultSet rs = md.getCrossReference(null, null, "PARENT", null, null, "CHILD")) {
        assertTrue(rs.next());
        assertEquals(1, rs.getInt("KEY_SEQ"));
      }
      try (ResultSet rs = md.getTypeInfo()) {
        assertTrue(rs.next());
      }
    }
  }

  /**
   * It is public and static so SQL can reach it by class and method name at 688. Its result goes
   * into out[0], so for in = 3, out[0] becomes 6. That array parameter is why the catalog at 691
   * lists PARAMETER2 as in/out.
   */
  public static void twice(int in, int[] out) {
    out[0] = 2 * in;
  }

  /** A Java method registered in SQL, used in a query and through the CALL escape. */
  @Test
  void javaMethods() throws SQLException {
    try (Connection c = open(dir, "g", true); Statement s = c.createStatement()) {
      // BITS maps to Integer.toBinaryString, so 5 gives "101" at 680 and 6 gives "110" at 685.
      s.executeUpdate("CREATE JAVA_METHOD BITS AS 'java.lang.Integer.toBinaryString'");
      try (ResultSet rs = c.getMetaData().getProcedures(null, null, "BITS")) {
        assertTrue(rs.next());
        // getObject must return a Short for the comparison to hold, hence the cast.
        assertEquals((short) DatabaseMetaData.procedureResultUnknown, rs.getObject("PROCEDURE_TYPE"));
      }
      s.executeUpdate("CREATE TABLE t (k INT)");
      s.executeUpdate("INSERT INTO t VALUES (5)");
      assertEquals(List.of("101"), column(s, "SELECT BITS(k) FROM t"));
      try (CallableStatement cs = c.prepareCall("{? = CALL BITS(?)}")) {
        cs.registerOutParameter(1, Types.VARCHAR);
        cs.setInt(2, 6);
        cs.execute();
        assertEquals("110", cs.getString(1));
      }
      // an array parameter is in/out: its type name is the element's, as its DATA_TYPE is
      s.executeUpdate("CREATE JAVA_METHOD TWICE AS 'com.borland.datastore.jdbc.LocalDriverTest.twice'");
      try (ResultSet rs = c.getMetaData().getProcedureColumns(null, null, "TWICE", "PARAMETER2")) {
        assertTrue(rs.next());
        assertEquals(DatabaseMetaData.procedureColumnInOut, rs.getShort("COLUMN_TYPE"));
        assertEquals("INTEGER", rs.getString("TYPE_NAME"));
      }
      // Once dropped, BITS can no longer be called. The failed query does not close the
      // connection, which 696 checks.
      s.executeUpdate("DROP JAVA_METHOD BITS");
      assertThrows(SQLException.class, () -> s.executeQuery("SELECT BITS(k) FROM t"));
      assertFalse(c.isClosed());
    }
  }
}
