package com.borland.datastore.query;

/**
 * Null input stays null; case mapping uses the session locale, not the platform default.
 */
class LowerExpr extends UnaryExpr
{
  void evaluate(EvalContext p)
  {
    operand.evaluate(p);

    if (!p.result.isNull())
      p.result.setString(p.result.getString().toLowerCase(p.locale));
  }

  Expr plan(CompileContext ctx, int flags)
  {
    operand = operand.plan(ctx, 16);

    if (!ctx.accepts(16))
      QueryError.throwWrongOperatorType(position, opcode, ctx.typeAt(0));

    ctx.codegen.emitOpcode(16);
    this.flags = ctx.codegen.result;
    return this;
  }

  LowerExpr(int position, Expr operand)
  {
    super(position, 67, operand);
  }
}
