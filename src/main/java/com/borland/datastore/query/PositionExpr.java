/*
 * Finds the 1-based position of pattern in source, searching from an optional 1-based start; 0
 * means not found. A null source or pattern gives null. compileWith requires two strings and a
 * start of kind -2, and types the result as 4.
 */
package com.borland.datastore.query;

class PositionExpr extends Expr {
  private Expr start, source, pattern;

  void writeTo(SqlWriter sw, int pI) {
    sw.appendCode(35);
    sw.appendCode(13);
    source.writeTo(sw, 0);
    sw.appendCode(11);
    pattern.writeTo(sw, 0);
    sw.appendCode(14);
  }

  void evaluate(EvalContext c) {
    source.evaluate(c);
    if (c.current.isNull()) return;
    String src = c.current.getString();
    pattern.evaluate(c);
    if (c.current.isNull()) return;
    String pat = c.current.getString();
    int st = 0;
    if (start != null) {
      start.evaluate(c);
      // The start is clamped to the string; e.g. source abcabc, pattern c and start 4 give st 3,
      // indexOf 5, result 6. An absent pattern gives -1 + 1 = 0.
      st = c.current.getAsInt()-1;
      if (st < 0) st = 0;
      else if (st > src.length()) st = src.length();
    }
    c.current.setInt(1 + src.indexOf(pat, st));
  }

  Expr compileWith(CompileContext c, int ht) {
    TypeInfo r, l, s = null;
    source = source.compileWith(c, 16);
    pattern = pattern.compileWith(c.pushSlot(), 16);
    l = c.slotAt(1);
    r = c.slotAt(0);
    if (start != null) {
      start = start.compileWith(c.pushSlot(), -2);
      s = c.current;
      if (!c.matchThree(16, 16, -2))
        QueryError.throwWrongOperatorTypes3(position, 35, l, r, s);
      c.popSlots(2);
    } else {
      if (!c.matchTwo(16, 16))
        QueryError.throwWrongOperatorTypes2(position, 35, l, r);
      c.popSlots(1);
    }
    c.current.mergeInto(r);
    if (s != null)
      c.current.mergeInto(s);
    c.current.setType(4);
    flags = c.current.typeWord;
    return this;
  }

  void setIndex(int level) {
    source.setIndex(level);
    pattern.setIndex(level);
    if (start != null) {
      start.setIndex(level);
    }
  }

  Expr getOperand(int nth) {
    switch (nth) {
      case 0: return source;
      case 1: return pattern;
      case 2: return start;
      default: return null;
    }
  }

  int arity() {
    return 3;
  }

  /**
   * The pattern comes before the source in the argument list.
   */
  PositionExpr(int pos, Expr pterm, Expr src, Expr startPos) {
    super(pos);
    source = src;
    pattern = pterm;
    start = startPos;
  }

}
