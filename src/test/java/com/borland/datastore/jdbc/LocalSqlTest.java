package com.borland.datastore.jdbc;

import static com.borland.datastore.jdbc.LocalDriverTest.column;
import static com.borland.datastore.jdbc.LocalDriverTest.open;
import static com.borland.datastore.jdbc.LocalDriverTest.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL through the local driver: DDL, DML and queries. */
class LocalSqlTest {
  @TempDir
  Path dir;

  /** DDL with keys, defaults and autoincrement; DML with update counts; constraint errors. */
  @Test
  void ddlAndDml() throws SQLException {
    try (Connection c = open(dir, "b", true); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(20) UNIQUE)");
      s.executeUpdate("CREATE TABLE emp (id INT AUTOINCREMENT, name VARCHAR(20) NOT NULL,"
          + " dept INT REFERENCES dept, pay INT DEFAULT 10, PRIMARY KEY (id))");
      s.executeUpdate("CREATE INDEX emp_name ON emp (name DESC)");
      s.executeUpdate("INSERT INTO dept VALUES (1, 'a')");
      s.executeUpdate("INSERT INTO dept VALUES (2, 'b')");
      // The primary key 1 is already taken.
      assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO dept VALUES (1, 'c')"));
      // 21 characters do not fit VARCHAR(20).
      assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO dept VALUES (3, '" + "c".repeat(21) + "')"));
      // dept 9 refers to no row in dept.
      assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO emp (name, dept) VALUES ('x', 9)"));
      s.executeUpdate("INSERT INTO emp (name, dept) VALUES ('ann', 1)");
      s.executeUpdate("INSERT INTO emp (name, dept) VALUES ('bob', 2)");
      // ann still refers to dept 1.
      assertThrows(SQLException.class, () -> s.executeUpdate("DELETE FROM dept WHERE id = 1"));
      assertEquals(List.of("1", "2"), column(s, "SELECT id FROM emp ORDER BY id"));
      // a prepared lookup on the autoincrement key (the internal row) runs again
      var byId = c.prepareStatement("SELECT name FROM emp WHERE id = 2");
      // The first run is closed at once, so the second run shows that the prepared statement can
      // be run again.
      byId.executeQuery().close();
      try (ResultSet rs = byId.executeQuery()) {
        assertEquals("bob", rs.next() ? rs.getString(1) : null);
      }
      assertEquals(List.of("10"), column(s, "SELECT DISTINCT pay FROM emp"));
      s.executeUpdate("CREATE TABLE copy (name VARCHAR(20))");
      assertEquals(2, s.executeUpdate("INSERT INTO copy SELECT name FROM emp"));
      assertEquals(1, s.executeUpdate("UPDATE emp SET pay = pay + 5 WHERE name = 'bob'"));
      assertEquals(2, s.executeUpdate("DELETE FROM copy"));
      s.executeUpdate("ALTER TABLE copy ADD COLUMN n INT");
      s.executeUpdate("INSERT INTO copy VALUES ('z', 1)");
      // The UNION removes duplicates: 1 and 2 from emp, and 1 from dept, give 2 rows.
      assertEquals(2, s.executeUpdate("INSERT INTO copy (n) SELECT id FROM emp UNION SELECT 1 FROM dept"));
      s.executeUpdate("CREATE TABLE pair (x INT, y INT)"); // two source columns named ID, each read for its own
      // ann is in dept 1 and pairs with dept 2, and bob the other way round; y takes e.id and x
      // takes d.id, and the UNION removes the duplicate of each pair.
      s.executeUpdate("INSERT INTO pair (y, x) SELECT e.id, d.id FROM emp e, dept d WHERE e.dept <> d.id"
          + " UNION SELECT e.id, d.id FROM emp e, dept d WHERE e.dept <> d.id");
      assertEquals(List.of("1,2", "2,1"), rows(s, 2, "SELECT x, y FROM pair ORDER BY x"));
      assertTrue(assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO copy (n) VALUES (1, 2)"))
          .getMessage().contains("[line 1, col 1]")); // the statement's place, not its token code
      s.executeUpdate("DROP INDEX emp_name ON emp");
      s.executeUpdate("DROP TABLE copy");
      assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM copy"));
      s.executeUpdate("CREATE TABLE copy (n INT)"); // a new table under a dropped name starts empty
      assertEquals(List.of("0"), column(s, "SELECT COUNT(*) FROM copy"));
      s.executeUpdate("CREATE TABLE word (w VARCHAR(9))");
      s.executeUpdate("CREATE UNIQUE CASEINSENSITIVE INDEX word_w ON word (w)");
      s.executeUpdate("INSERT INTO word VALUES ('apple')");
      s.executeUpdate("INSERT INTO word VALUES ('B')");
      // the index finds 'B' for 'b' but the comparison keeps its case; a range reads the table
      assertEquals(List.of(), column(s, "SELECT w FROM word WHERE w = 'b'"));
      // 'apple' sorts after 'B' in a comparison that keeps case.
      assertEquals(List.of("apple"), column(s, "SELECT w FROM word WHERE w > 'B'"));
    }
  }

  /** ALTER COLUMN defaults, DROP CONSTRAINT of a unique key, no own AUTOINCREMENT value. */
  @Test
  void alterAndAutoincrement() throws SQLException {
    try (Connection c = open(dir, "g", true); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE item (id INT AUTOINCREMENT, tag VARCHAR(5), pay INT DEFAULT 1,"
          + " PRIMARY KEY (id), CONSTRAINT item_tag UNIQUE (tag))");
      // the key is the internal row number its lookup uses, so a value of one's own is refused
      assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO item (id, tag) VALUES (500, 'b')"));
      // The new row takes the default 2.
      s.executeUpdate("ALTER TABLE item ALTER COLUMN pay SET DEFAULT 2");
      s.executeUpdate("INSERT INTO item (tag) VALUES ('a')");
      s.executeUpdate("ALTER TABLE item ALTER COLUMN pay DROP DEFAULT");
      s.executeUpdate("ALTER TABLE item DROP CONSTRAINT item_tag");
      // With the unique constraint gone, a second 'a' is accepted.
      s.executeUpdate("INSERT INTO item (tag) VALUES ('a')");
      // the rollback of a failing statement reopens no closed data set, so the index stays dropped
      assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO item (tag, pay) VALUES ('a', 'x')"));
      // A third 'a' is accepted as well, which shows that the unique index is still dropped after
      // the failed statement.
      s.executeUpdate("INSERT INTO item (tag) VALUES ('a')");
      // Only the first row got a default; the rows after the DROP DEFAULT hold null.
      assertEquals(List.of("1,2", "2,null", "3,null"), rows(s, 2, "SELECT id, pay FROM item ORDER BY id"));
      s.executeUpdate("ALTER TABLE item ADD COLUMN n INT DEFAULT 4"); // the rows there take the default
      assertEquals(List.of("4", "4", "4"), column(s, "SELECT n FROM item"));
    }
  }

  /** A table read through a non-unique index of six keys after another through a smaller one. */
  @Test
  void sixKeyIndexAfterASmallerOne() throws SQLException {
    try (Connection c = open(dir, "i", true); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE s (id INT)");
      s.executeUpdate("CREATE TABLE t (a INT, b INT, c INT, d INT, e INT, f INT)");
      s.executeUpdate("CREATE INDEX s1 ON s (id)");
      s.executeUpdate("CREATE INDEX t6 ON t (a, b, c, d, e, f)");
      s.executeUpdate("INSERT INTO s VALUES (1)");
      s.executeUpdate("INSERT INTO t VALUES (1, 1, 1, 1, 1, 2)");
      assertEquals(List.of("1,2"), rows(s, 2, "SELECT s.id, f FROM s, t WHERE s.id = 1"
          + " AND a = 1 AND b = 1 AND c = 1 AND d = 1 AND e = 1 AND f = 2"));
    }
  }

  /** Joins, grouping, set operations, subqueries and scalar functions. */
  @Test
  void queries() throws SQLException {
    try (Connection c = open(dir, "c", true); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE a (k INT, v VARCHAR(10))");
      s.executeUpdate("CREATE TABLE b (k INT, w INT)");
      s.executeUpdate("INSERT INTO a VALUES (1, 'x')");
      s.executeUpdate("INSERT INTO a VALUES (2, 'y')");
      s.executeUpdate("INSERT INTO a VALUES (3, NULL)");
      s.executeUpdate("INSERT INTO b VALUES (1, 5)");
      s.executeUpdate("INSERT INTO b VALUES (1, 7)");
      // x joins b's rows 5 and 7, giving 12; y has no match, so its SUM is null; the row whose v
      // is null is filtered out.
      assertEquals(List.of("x,12", "y,null"), rows(s, 2,
          "SELECT a.v, SUM(b.w) FROM a LEFT OUTER JOIN b ON a.k = b.k"
          + " WHERE a.v IS NOT NULL GROUP BY a.v ORDER BY a.v"));
      // WHERE on the null-supplying side filters the joined rows, not the table before the join
      assertEquals(List.of("2", "3"), column(s, "SELECT a.k FROM a LEFT OUTER JOIN b ON a.k = b.k"
          + " WHERE b.w IS NULL ORDER BY 1"));
      // k = 1 and k = 3 each match one row.
      assertEquals(List.of("2"), column(s, "SELECT COUNT(*) FROM a WHERE k = 1 OR k = 3"));
      // Only x has more than one joined row; MIN(w) is 5.
      assertEquals(List.of("x5"), column(s, "SELECT a.v || CAST(MIN(b.w) AS VARCHAR(5)) FROM a, b"
          + " WHERE a.k = b.k GROUP BY a.v HAVING COUNT(*) > 1"));
      assertEquals(List.of("1"), column(s, "SELECT k FROM a WHERE k IN (SELECT k FROM b)"
          + " AND EXISTS (SELECT * FROM b WHERE w > 6)"));
      assertEquals(List.of("2", "3"), column(s, "SELECT k FROM a EXCEPT SELECT k FROM b ORDER BY 1"));
      assertEquals(List.of("y"), column(s, "SELECT v FROM (SELECT k, v FROM a) WHERE k = 2")); // a query in FROM
      // The INTERSECT gives 1, and w + 1 adds 6 and 8.
      assertEquals(List.of("1", "6", "8"), column(s, "SELECT k FROM a INTERSECT SELECT k FROM b"
          + " UNION SELECT w + 1 FROM b ORDER BY 1"));
      // Only 2 and 3 are greater than every k in b, and neither has a match in b.
      assertEquals(List.of("2,0", "3,0"), rows(s, 2, "SELECT k, (SELECT COUNT(*) FROM b WHERE b.k = a.k)"
          + " FROM a WHERE k > ALL (SELECT k FROM b) ORDER BY 1"));
      // subqueries in a join: the outer columns they read get slots
      assertEquals(List.of("x"), column(s, "SELECT a.v FROM a JOIN b ON a.k = b.k"
          + " WHERE b.w = ANY (SELECT w FROM b WHERE w > 6)"));
      // Only the joined row with d.w = 7 has a w below it in b, so x comes out once.
      assertEquals(List.of("x"), column(s, "SELECT a.v FROM a JOIN b d ON a.k = d.k"
          + " WHERE a.k IN (SELECT k FROM b WHERE w < d.w)"));
      assertEquals(List.of("0", "1"), column(s, "SELECT (SELECT COUNT(*) FROM b WHERE w < d.w)"
          + " FROM a JOIN b d ON a.k = d.k ORDER BY 1"));
      // a correlated scalar subquery keeps its value while the rows after it are filtered out
      assertEquals(List.of("x", "x"), column(s, "SELECT (SELECT v FROM a WHERE a.k = b.k) FROM b"));
      // 1.25 * 1.25 = 1.5625: the two scales of 2 add up to 4.
      assertEquals(List.of("1.5625"), column(s, "SELECT (k + 0.25) * (k + 0.25) FROM a WHERE k = 1")); // scales add
      assertEquals(List.of("3"), column(s, "SELECT COUNT(*) FROM a WHERE v LIKE '%' OR v IS NULL"));
      assertEquals(List.of("X"), column(s, "SELECT UPPER(v) FROM a WHERE k BETWEEN 1 AND 1"));
      var p = c.prepareStatement("SELECT k FROM a WHERE k IN (?, ?) AND k BETWEEN ? AND ?"); // longs on INT
      for (int i = 1; i <= 4; i++)
        p.setLong(i, i / 2 + 1);
      try (ResultSet rs = p.executeQuery()) {
        assertEquals(2, rs.next() ? rs.getInt(1) : 0);
      }
      // a marker read again after the parenthesis failed as a value is counted once
      var u = c.prepareStatement("SELECT k FROM a WHERE k IN ((SELECT k FROM a WHERE k = ?) UNION (SELECT k FROM b))"
          + " AND k > ?");
      // The first marker gives (2) UNION (1), and k > 1 leaves 2.
      u.setInt(1, 2);
      u.setInt(2, 1);
      try (ResultSet rs = u.executeQuery()) {
        assertEquals(2, rs.next() ? rs.getInt(1) : 0);
      }
      // For k = 2, v is 'y'; USER is the connection's user, tester.
      assertEquals(List.of("1,1,y,a,2,2.0,2020,2,2z,tester"), rows(s, 10, "SELECT CHAR_LENGTH(v), POSITION('y' IN v),"
          + " LOWER(SUBSTRING(UPPER(v) FROM 1 FOR 1)), TRIM(BOTH ' ' FROM ' a '), ABS(-k), SQRT(4), EXTRACT(YEAR"
          + " FROM DATE '2020-03-04'), {fn ABS(-2)}, CAST(k AS VARCHAR(5)) || 'z', USER FROM a WHERE k = 2"));
      // The two timestamps differ by a quarter of a second, which compares equal to 250.
      assertEquals(List.of("true,true"), rows(s, 2, "SELECT CAST(TIMESTAMP '2020-01-02 03:04:05' AS DATE) = DATE"
          + " '2020-01-02', TIMESTAMP '2020-01-02 00:00:00.5' - TIMESTAMP '2020-01-02 00:00:00.25' = 250 FROM a WHERE k = 1"));
      // k = 1 matches both rows of b; 2 and 3 from a have no match.
      assertEquals(List.of("1", "1", "2", "3"), column(s, "SELECT k FROM b NATURAL FULL JOIN a ORDER BY 1"));
      // outer joins on other conditions than column = column; FULL keeps the unmatched right rows
      assertEquals(List.of("1,null", "2,5", "2,7", "3,null"), rows(s, 2,
          "SELECT a.k, b.w FROM b RIGHT OUTER JOIN a ON b.k = a.k - 1 ORDER BY 1, 2"));
      // w = 5 would need a.k < 1, so it has no match; w = 7 matches a.k 1 and 2; a.k 3 has no
      // match; nulls sort after the values.
      assertEquals(List.of("null,5", "1,7", "2,7", "3,null"), rows(s, 2,
          "SELECT a.k, b.w FROM a FULL OUTER JOIN b ON b.w > a.k + 4 ORDER BY 2, 1"));
      // two DISTINCT aggregates in groups; GROUP BY a position
      assertEquals(List.of("1,2,12"), rows(s, 3, "SELECT k, COUNT(DISTINCT w), SUM(DISTINCT w) FROM b GROUP BY k"));
      // The distinct w values are 5 and 7, so the count is 2 and the sum is 12.
      assertEquals(List.of("1,2"), rows(s, 2, "SELECT k, COUNT(*) FROM b GROUP BY 1"));
      assertEquals(List.of(), column(s, "SELECT k, COUNT(*) FROM b WHERE w > 9 GROUP BY k")); // no groups, no row
      // The sums are 1 for x, 2 for y and 3 for null, so ordering by 0 - SUM(k) puts null first.
      assertEquals(List.of("null,1", "y,1", "x,1"), rows(s, 2, "SELECT v, COUNT(*) FROM a GROUP BY v ORDER BY 0 - SUM(k)"));
      try (ResultSet rs = s.executeQuery("SELECT v, COUNT(*) FROM a GROUP BY v")) {
        assertEquals("V", rs.getMetaData().getColumnName(1));
        assertEquals(java.sql.Types.INTEGER, rs.getMetaData().getColumnType(2));
      }
      // v is not in GROUP BY, so the query is refused.
      assertThrows(SQLException.class, () -> s.executeQuery("SELECT v FROM a GROUP BY k"));
      assertTrue(assertThrows(SQLException.class, () -> s.executeQuery("SELECT UPPER(k) FROM a")).getMessage()
          .contains("UPPER")); // the error names the function used
      assertThrows(SQLException.class, () -> column(s, "SELECT CAST(1e300 AS REAL) FROM a")); // no Infinity
      // 34 column names in one join share 32 name buckets; each must still be found.
      StringBuilder where = new StringBuilder();
      // The columns x0 to x16 and y0 to y16 make 34 names.
      for (String t : new String[] {"x", "y"}) {
        StringBuilder cols = new StringBuilder(t + "0 INT");
        for (int i = 1; i < 17; i++) {
          cols.append(", ").append(t).append(i).append(" INT");
          where.append(" AND ").append(t).append(i).append(" IS NULL");
        }
        s.executeUpdate("CREATE TABLE " + t + " (" + cols + ")");
        s.executeUpdate("INSERT INTO " + t + " (" + t + "0) VALUES (1)");
      }
      assertEquals(List.of("1"), column(s, "SELECT COUNT(*) FROM x JOIN y ON x0 = y0 WHERE x0 = 1" + where));
      // Both rows of b have k = 1; 9 matches none.
      s.executeUpdate("UPDATE b SET w = w + 1 WHERE k IN (1, 9)");
      assertEquals(List.of("6", "8"), column(s, "SELECT w FROM b ORDER BY 1"));
    }
  }

  /** Long values set through parameters (kept by the computing cursor in its blob store), read back whole. */
  @Test
  void longValues() throws SQLException {
    try (Connection c = open(dir, "d", true); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE big (k INT, b LONGVARBINARY, t LONGVARCHAR)");
      s.executeUpdate("INSERT INTO big VALUES (1, X'01', 'a')");
      s.executeUpdate("INSERT INTO big VALUES (2, X'02', NULL)");
      // Only the row with X'02' matches.
      assertEquals(1, s.executeUpdate("DELETE FROM big WHERE b = X'02'")); // the literal is read anew for each row
      byte[] b = new byte[150000];
      // With the last byte set, a read that stops short of the whole value fails the comparison
      // below.
      b[149999] = 7;
      var u = c.prepareStatement("UPDATE big SET b = ?, t = ? WHERE k = 1");
      u.setBytes(1, b);
      u.setString(2, "x".repeat(5000));
      assertEquals(1, u.executeUpdate());
      assertEquals(List.of("x".repeat(5000) + "y"), column(s, "SELECT t || 'y' FROM big"));
      try (ResultSet rs = s.executeQuery("SELECT b FROM big")) {
        assertArrayEquals(b, rs.next() ? rs.getBytes(1) : null);
      }
    }
  }

  /** A negative DECIMAL whose two's complement leads with 0xff, such as -256, reads back whole. */
  @Test
  void negativeDecimalsReadBack() throws SQLException {
    try (Connection c = open(dir, "e", true); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE n (d DECIMAL(10,0))");
      // -256 and -65536 are the values whose two's complement leads with 0xff.
      s.executeUpdate("INSERT INTO n VALUES (-256)");
      s.executeUpdate("INSERT INTO n VALUES (-65536)");
      assertEquals(List.of("-256", "-65536"), column(s, "SELECT d FROM n"));
    }
  }

  /** A default holding ',', ';' and '%' is read back whole after the store is reopened. */
  @Test
  void defaultWithSeparatorsSurvivesReopen() throws SQLException {
    try (Connection c = open(dir, "f", true); Statement s = c.createStatement()) {
      s.executeUpdate("CREATE TABLE w (a INT, s VARCHAR(20) DEFAULT 'x,y;z%')");
    }
    try (Connection c = open(dir, "f", false); Statement s = c.createStatement()) {
      s.executeUpdate("INSERT INTO w (a) VALUES (1)");
      assertEquals(List.of("x,y;z%"), column(s, "SELECT s FROM w"));
    }
  }
}
