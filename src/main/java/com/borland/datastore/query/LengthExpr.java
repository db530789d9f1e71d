/*
 * Returns the character count of the operand's string value as an int, or leaves null when the
 * operand is null; compileWith requires the operand to match 16 and sets result type 4.
 */
package com.borland.datastore.query;

class LengthExpr
    extends UnaryExpr {
  void evaluate(EvalContext ec) {
    operand.evaluate(ec);
    if (!ec.current.isNull())
      ec.current.setInt(ec.current.getString().length());
  }

  Expr compileWith(CompileContext ctx, int context) {
    operand = operand.compileWith(ctx, 16);
    if (!ctx.matchOne(16))
      QueryError.throwWrongOperatorType(position, opcode, ctx.slotAt(0));

    ctx.current.setType(4);
    flags = ctx.current.typeWord;
    return this;
  }

  LengthExpr(int position, Expr operand) {
    super(position, 69, operand);
  }
}
