package com.borland.datastore.query;

/**
 * String concatenation; a null on either side yields null.
 */
class ConcatExpr extends BinaryExpr {
  void writeTo(SqlWriter sw, int pI) {
    emitBinary(sw, pI, 13);
  }

  void evaluate(EvalContext c) {
    left.evaluate(c);
    if (c.current.isNull()) return;
    String s = c.current.getString();
    // The left string is captured first because evaluating the right side overwrites c.value.
    right.evaluate(c);
    if (c.current.isNull()) return;
    String t = c.current.getString();
    c.current.setString(s + t);
  }

  Expr compileWith(CompileContext c, int ht) {
    // both operands strings; they share one stack slot afterwards, the merged left type as 16
    return compileBothAs(c, 16);
  }

  ConcatExpr(int pos, Expr l, Expr r) {
    super(pos, 34, l, r);
  }

}
