/*
 * Extracts one component, chosen by the part code, from a date, time or timestamp operand and
 * returns it as an int; a null operand leaves the null result in place.
 */
package com.borland.datastore.query;

import java.util.Date;

class DatePartExpr
    extends Expr {
  void writeTo(SqlWriter writer, int rank) {
    writer.appendCode(113);
    writer.appendCode(13);
    writer.appendCode(part);
    writer.appendCode(56);
    operand.writeTo(writer, 0);
    writer.appendCode(14);
  }

  void evaluate(EvalContext ec) {
    operand.evaluate(ec);
    if (ec.current.isNull())
      return;

    Date date = null;
    int result = 0;
    // Type codes 13, 14 and 15 are read with getDate, getTime and getTimestamp; any other type
    // raises an internal error.
    switch (ec.current.getType()) {
      case 13:
        date = ec.current.getDate();
        break;
      case 14:
        date = ec.current.getTime();
        break;
      case 15:
        date = ec.current.getTimestamp();
        break;
      default:
        QueryError.throwInternalError();
        break;
    }

    // The java.util.Date accessors return years since 1900 and months counted from 0, hence the
    // +1900 and +1. getDate gives the day of the month, and codes 117/120 and 118/121 share the
    // hour and minute results.
    switch (part) {
      case 114:
        result = date.getYear() + 1900;
        break;
      case 115:
        result = date.getMonth() + 1;
        break;
      case 116:
        result = date.getDate();
        break;
      case 117:
      case 120:
        result = date.getHours();
        break;
      case 118:
      case 121:
        result = date.getMinutes();
        break;
      case 119:
        result = date.getSeconds();
        break;
      default:
        QueryError.throwInternalError();
        break;
    }

    ec.current.setInt(result);
  }

  Expr compileWith(CompileContext ctx, int context) {
    // The operand is compiled with context -5 and must then match -5; the result type is set to
    // code 4.
    operand = operand.compileWith(ctx, -5);
    if (!ctx.matchOne(-5))
      QueryError.throwWrongOperatorType(position, 113, ctx.slotAt(0));
    ctx.current.setType(4);
    flags = ctx.current.typeWord;
    return this;
  }

  void setIndex(int index) {
    operand.setIndex(index);
  }

  @Override
  Expr childAt(int ordinal)  { return (ordinal == 0) ? operand : null; }

  @Override
  int childCount() { return 1; }

  DatePartExpr(int position, int part, Expr operand) {
    super(position);
    this.part = part;
    this.operand = operand;
  }

  private int part;
  private Expr operand;
}
