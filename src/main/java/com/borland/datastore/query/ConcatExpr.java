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
    left = left.compileWith(c, 16);
    right = right.compileWith(c.pushSlot(), 16);
    TypeInfo r = c.slotAt(1);
    TypeInfo l = c.slotAt(0);
    if (!c.matchTwo(16, 16)) {
      QueryError.throwWrongOperatorTypes2(position, opcode, r, l);
    }
    // Both operands share one stack slot afterwards, which holds the merged left type forced to
    // base type 16.
    c.popSlots(1);
    c.current.mergeInto(l);
    c.current.setType(16);
    flags = c.current.typeWord;
    return this;
  }

  ConcatExpr(int pos, Expr l, Expr r) {
    super(pos, 34, l, r);
  }

}
