/*
 * Returns the first non-null value among its arguments, evaluated left to right, and writes itself
 * as COALESCE followed by the comma-separated arguments in parentheses.
 */
package com.borland.datastore.query;

class CoalesceExpr
    extends Expr {
  void writeTo(SqlWriter writer, int rank) {
    writer.appendText("COALESCE");
    writer.appendCode(13);
    for (int ii = 0; ii < args.length; ii++) {
      if (ii > 0)
        writer.appendCode(11);
      args[ii].writeTo(writer, 0);
    }
    writer.appendCode(14);
  }

  void evaluate(EvalContext ec) {
    // With no arguments the result is null; if every argument is null, the last one's null value
    // is left in ec.current.
    if (args.length == 0) {
      ec.current.setAssignedNull();
    }
    else {
      for (int ii = 0; ii < args.length; ii++) {
        args[ii].evaluate(ec);
        // Arguments after the first non-null one are never evaluated.
        if (!ec.current.isNull())
          break;
      }
    }
  }

  /**
   * Every argument is compiled here; the result type and flags come from the first alone.
   */
  Expr compileWith(CompileContext ctx, int context) {
    for (int ii = 0; ii < args.length; ii++) {
      args[ii].compileWith(ctx, context);
      if (ii == 0)
        flags = ctx.current.typeWord;
    }
    return this;
  }

  @Override
  Expr childAt(int ordinal)  {
    return (ordinal < args.length) ? args[ordinal] : null;
  }

  @Override
  int childCount() { return args.length; }

  CoalesceExpr(int position, ExprList args) {
    super(position);
    this.args = ExprList.toExprArray(args);
  }

  private Expr[] args;
}
