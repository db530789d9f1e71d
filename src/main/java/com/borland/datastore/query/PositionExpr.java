package com.borland.datastore.query;

/**
 * The 1-based position of pattern in source, or 0 when absent; a null source or pattern leaves
 * null.
 */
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
    if (c.value.isNull()) return;
    String src = c.value.getString();
    pattern.evaluate(c);
    if (c.value.isNull()) return;
    String pat = c.value.getString();
    int st = 0;
    if (start != null) {
      start.evaluate(c);
      // Start is 1-based and clamped into the string: with start 0 or less the search starts at
      // the beginning, and past the end it searches only at the end.
      st = c.value.getAsInt()-1;
      if (st < 0) st = 0;
      else if (st > src.length()) st = src.length();
    }
    c.value.setInt(1 + src.indexOf(pat, st));
  }

  Expr plan(CompileContext c, int ht) {
    TypeInfo r, l, s = null;
    source = source.plan(c, 16);
    pattern = pattern.plan(c.push(), 16);
    l = c.peek(1);
    r = c.peek(0);
    if (start != null) {
      // When a start is given, the three operands sit on the stack and two slots are popped, not
      // one.
      start = start.plan(c.push(), -2);
      s = c.top;
      if (!c.topThreeAre(16, 16, -2))
        QueryError.invalidOperandTriple(position, 35, l, r, s);
      c.pop(2);
    } else {
      if (!c.topTwoAre(16, 16))
        QueryError.invalidOperands(position, 35, l, r);
      c.pop(1);
    }
    c.top.mergeFrom(r);
    if (s != null)
      c.top.mergeFrom(s);
    c.top.setBaseType(4);
    type = c.top.exprType;
    return this;
  }

  void propagateLevel(int level) {
    source.propagateLevel(level);
    pattern.propagateLevel(level);
    if (start != null) {
      start.propagateLevel(level);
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

  /**
   * The arity is always 3, and operand 2 may be null when no start was given.
   */
  int arity() {
    return 3;
  }

  PositionExpr(int pos, Expr pterm, Expr src, Expr startPos) {
    super(pos);
    source = src;
    pattern = pterm;
    start = startPos;
  }

}
