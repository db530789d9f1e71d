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
    if (c.value.isNull()) return;
    String s = c.value.getString();
    // The left string is captured first because evaluating the right side overwrites c.value.
    right.evaluate(c);
    if (c.value.isNull()) return;
    String t = c.value.getString();
    c.value.setString(s + t);
  }

  Expr plan(CompileContext c, int ht) {
    left = left.plan(c, 16);
    right = right.plan(c.push(), 16);
    TypeInfo r = c.peek(1);
    TypeInfo l = c.peek(0);
    if (!c.topTwoAre(16, 16)) {
      QueryError.invalidOperands(position, opcode, r, l);
    }
    // Both operands share one stack slot afterwards, which holds the merged left type forced to
    // base type 16.
    c.pop(1);
    c.top.mergeFrom(l);
    c.top.setBaseType(16);
    type = c.top.exprType;
    return this;
  }

  ConcatExpr(int pos, Expr l, Expr r) {
    super(pos, 34, l, r);
  }

}
