/*
 * A long literal: evaluating stores it in the current variant, compiling records type code 5, and
 * getText and writeTo both use String.valueOf.
 */
package com.borland.datastore.query;

class LongExpr extends Expr
{
  private long value;

  void evaluate(EvalContext p)
  {
    p.current.setLong(value);
  }

  Expr compileWith(CompileContext ctx, int flags)
  {
    ctx.current.setTypeCode(5, 0);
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

  LongExpr(int position, long value)
  {
    super(position);
    this.value = value;
  }
}
