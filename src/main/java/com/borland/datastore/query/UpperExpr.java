/*
 * Uppercases a string operand with the evaluation locale and leaves a null result null; compiling
 * requires and yields type 16, with opcode 68.
 */
package com.borland.datastore.query;

class UpperExpr extends UnaryExpr
{
  void evaluate(EvalContext p)
  {
    operand.evaluate(p);

    if (!p.current.isNull())
      p.current.setString(p.current.getString().toUpperCase(p.locale));
  }

  Expr compileWith(CompileContext ctx, int flags)
  {
    operand = operand.compileWith(ctx, 16);

    // The operand's slot must match 16 after compiling, or a type error names that slot's type.
    if (!ctx.matchOne(16))
      QueryError.throwWrongOperatorType(position, opcode, ctx.slotAt(0));

    ctx.current.setType(16);
    this.flags = ctx.current.typeWord;
    return this;
  }

  UpperExpr(int position, Expr operand)
  {
    super(position, 68, operand);
  }
}
