/*
 * Parses SQL text into statement trees and checks how conditions are printed back and where errors
 * are reported. The parse helper builds a new parser for each call, and where pulls the WHERE
 * expression out of a plain SELECT.
 */
package com.borland.datastore.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The lexer, parser and factory build the statement tree, and SqlWriter writes it back.
 */
class QueryParserTest {
  private static QueryNode parse(String sql) {
    return new QueryParser(new ExprBuilder()).parse(sql, null);
  }

  /**
   * The casts hold only for a simple SELECT whose source is a SelectQuery.
   */
  private static Expr where(String condition) {
    SelectExpr s = (SelectExpr) parse("SELECT * FROM t WHERE " + condition);
    return ((SelectQuery) s.source).where;
  }

  @Test
  void conditionsKeepPrecedenceAndOperands() {
    // Identifiers come back upper-case and literals keep their case; parentheses appear only where
    // OR sits inside AND.
    assertEquals("A BETWEEN 1 AND 10 AND (B='x' OR NOT C LIKE 'y%')",
                 where("a between 1 and 10 and (b='x' or not c like 'y%')").toString());
    // childAt(0) is the left side of "= 0"; unary minus binds tighter than the multiplication.
    assertEquals("A+2*-B-3", where("a + 2*-b - 3 = 0").childAt(0).toString());
    assertEquals("X IN (1, 2, 3)", where("x in (1,2,3)").toString());
  }

  @Test
  void statementsAndTrailingInput() {
    // Trailing semicolons are accepted after a complete statement.
    assertTrue(parse("DELETE FROM t WHERE a = ?;;") instanceof DeleteStatement);
    assertTrue(parse("INSERT INTO t (a, b) VALUES (1, 'it''s')") instanceof InsertStatement);
    assertTrue(parse("create table t (a int default -5, b varchar(10) not null, primary key (a))")
               instanceof ColumnListNode);
    // Column 20 is the extra "x" after the alias t2.
    QueryError e = assertThrows(QueryError.class, () -> parse("SELECT a FROM t t2 x"));
    assertTrue(e.getMessage().contains("[line 1, col 20]"), e.getMessage());
    e = assertThrows(QueryError.class, () -> parse("SELECT a FROM t\nWHERE b = 'open"));
    assertTrue(e.getMessage().contains("[line 2, col 11]"), e.getMessage());
  }
}
