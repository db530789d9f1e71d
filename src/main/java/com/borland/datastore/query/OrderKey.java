/*
 * One sort key, given either as an expression or, when expr is null, by column number, plus a
 * descending flag. Compiling copies the expression's type into info, which getType then returns.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class OrderKey
    extends ResultColumn {
  @Override
  OrderKey asAggregate() { return this; }

  /**
   * A key with no expression is written as its ordinal number, columnNumber.
   */
  void writeTo(SqlWriter writer, int rank) {
    if (expr != null)
      expr.writeTo(writer, 0);
    else
      writer.appendText(String.valueOf(columnNumber));
    if (descending)
      writer.appendCode(90);
  }

  void evaluate(EvalContext ec) {
    // A key given only by column number cannot be evaluated; evaluation needs an expression.
    if (expr == null)
      QueryError.throwInternalError();
    expr.evaluate(ec);
  }

  Expr compileWith(CompileContext ctx, int context) {
    if (expr != null) {
      // ctx.aborted is set only while this expression compiles, and only when it has a result
      // spec, then reset so the flag does not leak to later compiles.
      ctx.aborted = expr.getResultSpec() != null;
      expr = expr.compileWith(ctx, -6);
      ctx.aborted = false;
      info.copyFrom(ctx.current);
      flags = ctx.current.typeWord;
    }
    return this;
  }

  @Override
  Column getColumn() { return null; }

  @Override
  TypeInfo getType() { return info; }

  /**
   * The synthetic name depends only on columnNumber; the ordinal argument is ignored.
   */
  @Override
  String getName(int ordinal) { return "$$oRdEr$$" + String.valueOf(columnNumber); }

  Expr getSource() { return expr; }

  OrderKey(int position, Expr expr, int columnNumber, boolean descending) {
    super(position);
    this.expr = expr;
    this.columnNumber = columnNumber;
    this.descending = descending;
    this.info = new TypeInfo();
  }

  boolean descending;
  Expr expr;
  int columnNumber;
  TypeInfo info;
}
