/*
 * Extracts part of a string from a 1-based start position, optionally limited to a length,
 * clamping both to the string's bounds. A null in any argument leaves that null as the result, and
 * a negative length is an error. compileWith stacks the argument types in slots to check them
 * together, then merges their type words into the result.
 */
package com.borland.datastore.query;

class SubstringExpr
    extends Expr {
  void writeTo(SqlWriter writer, int rank) {
    writer.appendCode(60);
    writer.appendCode(13);
    source.writeTo(writer, 0);
    writer.appendCode(11);
    start.writeTo(writer, 0);
    if (length != null) {
      writer.appendCode(11);
      length.writeTo(writer, 0);
    }
    writer.appendCode(14);
  }

  void evaluate(EvalContext ec) {
    source.evaluate(ec);
    if (ec.current.isNull())
      return;
    String text = ec.current.getString();

    start.evaluate(ec);
    if (ec.current.isNull())
      return;
    int from = ec.current.getAsInt();
    // The 1-based start becomes a 0-based index clamped to 0..length; for "hello", start 0 gives
    // index 0 and start 9 gives 5, an empty result.
    --from;
    if (from < 0)
      from = 0;
    else if (from > text.length())
      from = text.length();

    String value;
    if (length == null)
      value = text.substring(from);
    else {
      length.evaluate(ec);
      if (ec.current.isNull())
        return;

      int count = ec.current.getAsInt();
      if (count < 0)
        QueryError.throwNegativeSubstringLength(position);
      // The count is cut to the characters remaining: "hello" with start 4 and length 10 gives
      // index 3 and count 2, so "lo".
      if (from + count > text.length())
        count = text.length() - from;
      value = text.substring(from, from + count);
    }
    ec.current.setString(value);
  }

  Expr compileWith(CompileContext ctx, int context) {
    source = source.compileWith(ctx, 16);
    // Each later argument gets its own pushed slot, so slot 1 holds the source type and slot 0 the
    // start type when they are matched; both pushed slots are popped before the result type is
    // set.
    start = start.compileWith(ctx.pushSlot(), -2);

    TypeInfo src = ctx.slotAt(1), s1 = ctx.slotAt(0), s2 = null;
    if (length == null) {
      if (!ctx.matchTwo(16, -2))
        QueryError.throwWrongOperatorTypes2(position, 60, src, s1);
    }
    else {
      length = length.compileWith(ctx.pushSlot(), -2);
      s2 = ctx.slotAt(0);
      if (!ctx.matchThree(16, -2, -2))
        QueryError.throwWrongOperatorTypes3(position, 60, src, s1, s2);
      ctx.popSlots(1);
    }
    ctx.popSlots(1);

    // The start and length type words are merged into the current slot, which holds the source
    // type, so their flags carry into the result.
    ctx.current.mergeInto(s1);
    if (s2 != null)
      ctx.current.mergeInto(s2);
    ctx.current.setType(16);
    flags = ctx.current.typeWord;
    return this;
  }

  void setIndex(int index) {
    source.setIndex(index);
    start.setIndex(index);
    if (length != null)
      length.setIndex(index);
  }

  Expr childAt(int ordinal) {
    switch (ordinal) {
      case 0:
        return source;
      case 1:
        return start;
      case 2:
        return length;
      default:
        return null;
    }
  }

  int childCount() { return 3; }

  SubstringExpr(int position, Expr source, Expr start, Expr length) {
    super(position);
    this.source = source;
    this.start = start;
    this.length = length;
  }

  private Expr source, start, length;
}
