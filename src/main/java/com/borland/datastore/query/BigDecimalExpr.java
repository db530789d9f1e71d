/*
 * A BigDecimal literal in a query: evaluating puts it in the current variant, compiling records
 * type 10 with its scale, and writing emits its text.
 */
package com.borland.datastore.query;

import java.math.BigDecimal;

class BigDecimalExpr extends Expr
{
  private BigDecimal value;

  void evaluate(EvalContext p)
  {
    p.current.setBigDecimal(value);
  }

  Expr compileWith(CompileContext ctx, int flags)
  {
    // The scale is the literal's own, so 1.50 records scale 2.
    ctx.current.setTypeInfo(10, 0, value.scale());
    return this;
  }

  String getText()
  {
    return value.toString();
  }

  void writeTo(SqlWriter w, int level)
  {
    w.appendText(value.toString());
  }

  BigDecimalExpr(int position, BigDecimal value)
  {
    super(position);
    this.value = value;
  }
}
