package com.borland.datastore.query;

import com.borland.jb.util.PatternMatch;

/**
 * Compiled representation of a LIKE operator applied to a
 * pattern expression, with an optional escape character.
 */
class LikeExpr extends Expr {
  private boolean canFastPath;
  Expr subject, pattern, escapeChar;

  LikeExpr(int position, Expr subject, Expr pattern, Expr escape) {
   super(position);
   this.subject = subject;
   this.pattern = pattern;
   this.escapeChar = escape;
  }

  int childCount() {
    return 3;
  }

  Expr childAt(int n) {
    switch (n) {
      case 0: return subject;
      case 1: return pattern;
      case 2: return escapeChar;
      default: return null;
    }
  }

  void setIndex(int index) {
    subject.setIndex(index);
    pattern.setIndex(index);
    if (escapeChar != null)
      escapeChar.setIndex(index);
  }

  void writeTo(SqlWriter out, int priority) {
    writeCastIfGreater(out, priority, 9);
    subject.writeTo(out, 9);
    out.appendCode(100);
    pattern.writeTo(out, 9);
    if (escapeChar != null) {
      out.appendCode(101);
      escapeChar.writeTo(out, 9);
    }
    writeNotIfGreater(out, priority, 9);
  }

  void evaluate(EvalContext context) {
    char escape = '\u0000';
    if (escapeChar != null) {
      escapeChar.evaluate(context);
      if (context.current.isNull()) return;
      String escapeStr = context.current.getString();

      if (escapeStr.length() != 1) {
        QueryError.throwInvalidLikeEscape(position);
      }

      escape = escapeStr.charAt(0);
    }

    pattern.evaluate(context);
    if (context.current.isNull()) return;
    String patternStr = context.current.getString();

    subject.evaluate(context);
    if (context.current.isNull())
      return;

    PatternMatch match = QueryEngine.createPatternMatch(position, patternStr, escape);
    context.current.setBoolean(match.match(context.current.getString()));
  }

  void visitFirst(PlanBuilder visitor) {
    if (canFastPath) {
    	String patternStr = null;
    	String escapeStr = null;
    	pattern.evaluate(visitor.context);
    	patternStr = visitor.context.current.toString();

    	if (escapeChar != null) {
    		escapeChar.evaluate(visitor.context);
    		escapeStr = visitor.context.current.toString();
    	}

      char escape = (escapeStr == null) ? '\u0000' : escapeStr.charAt(0);

      // a pattern with a fixed prefix is also checked as a range
      PatternMatch match = QueryEngine.createPatternMatch(position, patternStr, escape);
      String[] expanded = new String[2];
      boolean exact = match.getSimplePattern(expanded);
      if (expanded[0] != null) {
      	Expr lower = visitor.context.owner.stringLiteral(0, expanded[0]);
      	Expr upper = visitor.context.owner.stringLiteral(0, expanded[1]);
      	Expr ge = visitor.context.owner.between(0, subject, lower, upper);
        ge.setFlags(super.flags);
        visitor.addCondition(ge);
      	if (exact) {
      	  return;
      	}
      }
    }
    // fall through to super branch if we can't fast path it.
    super.visitFirst(visitor);
  }

  Expr compileWith(CompileContext context, int contextType) {

    subject = subject.compileWith(context, 16);
    pattern = pattern.compileWith(context.pushSlot(), 16);

    TypeInfo leftItem = context.slotAt(1);
    TypeInfo rightItem = context.slotAt(0);
    TypeInfo escapeItem = null;

    if (escapeChar == null) {
      if (!context.matchTwo(16, 16)) {
        QueryError.throwWrongOperatorTypes2(position, 100, leftItem, rightItem);
      }
    }
    else {
      escapeChar = escapeChar.compileWith(context.pushSlot(), 16);
      escapeItem = context.slotAt(0);

      if (!context.matchThree(16, 16, 16)) {
        QueryError.throwWrongOperatorTypes3(position, 100, leftItem, rightItem, escapeItem);
      }
      context.popSlots(1);
    }

    context.popSlots(1);

    canFastPath = subject.getResultSpec() != null &&
                  rightItem.isZeroData() &&
                  ((escapeItem == null) || escapeItem.isZeroData());
    context.current.mergeInto(rightItem);
    if (escapeItem != null)
      context.current.mergeInto(escapeItem);
    context.current.setType(11);
    flags = context.current.typeWord;

    return this;
  }
}
