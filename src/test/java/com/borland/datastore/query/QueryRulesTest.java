/*
 * Compiles and evaluates literal-only WHERE conditions against a real store to check the type
 * rules for arithmetic and the results of BETWEEN, LIKE and IN. Each test gets a new store,
 * builder and pair of contexts, and the connection is closed after the test. The compile and
 * evaluation contexts point at each other, and that link must be made before eval runs.
 */
package com.borland.datastore.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.Stores;
import com.borland.datastore.TxManager;
import com.borland.dx.dataset.Variant;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Type rules and the evaluation of comparisons, BETWEEN, LIKE and IN on values.
 */
class QueryRulesTest {
  @TempDir
  Path dir;

  private DataStoreConnection con;
  private ExprBuilder builder;
  private CompileContext cc;
  private EvalContext ec;

  @BeforeEach
  void open() {
    con = Stores.open(Stores.create(dir.resolve("rules.jds").toString(), new TxManager()), null);
    builder = new ExprBuilder();
    cc = new CompileContext(builder);
    ec = new EvalContext(null, new DataStoreModel(con), builder, 16);
    ec.evalContext = cc;
    cc.context = ec;
  }

  @AfterEach
  void close() {
    con.close();
  }

  /** Compiles and evaluates a condition made of literals. */
  private Variant eval(String condition) {
    SelectExpr s = (SelectExpr) new QueryParser(builder).parse("SELECT * FROM t WHERE " + condition, null);
    Expr e = ((SelectQuery) s.source).where.compileWith(cc, 11);
    // evaluate returns nothing useful here; the result is left in ec.current, which the next
    // evaluation overwrites.
    e.evaluate(ec);
    return ec.current;
  }

  private boolean isTrue(String condition) {
    Variant v = eval(condition);
    // A NULL result counts as false, so unknown conditions do not pass.
    return !v.isNull() && v.getBoolean();
  }

  @Test
  void betweenLikeAndIn() {
    assertTrue(isTrue("2 BETWEEN 1 AND 3"));
    // The bounds are not reordered, so a range whose low bound is above its high bound matches
    // nothing.
    assertTrue(!isTrue("2 BETWEEN 3 AND 1"));
    // LIKE is case-sensitive: 'A%' does not match 'abc'.
    assertTrue(isTrue("'abc' LIKE 'a_c' AND NOT 'abc' LIKE 'A%'"));
    assertTrue(isTrue("'a%c' LIKE 'a!%c' ESCAPE '!' AND NOT 'abc' LIKE 'a!%c' ESCAPE '!'"));
    // 2.0 matches the integer 2, so IN compares by numeric value across types.
    assertTrue(isTrue("3 IN (1, 2, 3) AND NOT 4 IN (1, 2) AND 2.0 IN (1, 2)"));
  }

  @Test
  void numericTypes() {
    // Integer division keeps its fraction, and INT overflow widens instead of wrapping: 2147483647
    // + 1 gives 2147483648.
    assertTrue(isTrue("7 / 2 = 3.5 AND 1 + 2.5 = 3.5 AND 2147483647 + 1 = 2147483648"));
    assertTrue(isTrue("-(3) < -2 AND 10 - 12 = -2"));
    Variant v = eval("1 + 2 = 3");
    assertEquals(Variant.BOOLEAN, v.getType());
    // Adding a string to a number is rejected with a QueryError.
    assertThrows(QueryError.class, () -> eval("'a' + 1 = 2"));
  }
}
