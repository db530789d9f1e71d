/*
 * A double literal: evaluating stores it in the current variant, compiling records type code 7,
 * and its text comes from String.valueOf, so 1.0 reads "1.0".
 */
package com.borland.datastore.query;

class DoubleExpr extends Expr
{
  private double value;

  void evaluate(EvalContext p)
  {
    p.current.setDouble(value);
  }

  Expr compileWith(CompileContext ctx, int flags)
  {
    ctx.current.setTypeCode(7, 0);
    return this;
  }

  String getText()
  {
    return String.valueOf(value);
  }

  void writeTo(SqlWriter w, int level)
  {
    w.appendText(String.valueOf(value));
  }

  DoubleExpr(int position, double value)
  {
    super(position);
    this.value = value;
  }
}
