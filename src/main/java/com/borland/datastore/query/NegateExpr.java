/*
 * Evaluates its operand and negates the value in place in ec.current; compiling rejects an operand
 * that fails matchOne(-4) and keeps the resulting type word in flags.
 */
package com.borland.datastore.query;

/**
 * Unary minus; null stays null.
 */
class NegateExpr extends UnaryExpr {
  void writeTo(SqlWriter w, int prec) {
    emitUnary(w, prec, 13);
  }

  void evaluate(EvalContext ec) {
    operand.evaluate(ec);
    if (!ec.current.isNull())
      VariantArithmetic.negate(ec.current);
  }

  Expr compileWith(CompileContext ctx, int advice) {
    operand = operand.compileWith(ctx, -4);
    if (!ctx.matchOne(-4))
      QueryError.throwWrongOperatorType(position, opcode, ctx.slotAt(0));
    // An operand of the null type is given range -4.
    if (ctx.current.isNullType())
      operand.setRange(-4);
    flags = ctx.current.typeWord;
    return this;
  }

  NegateExpr(int position, Expr operand) {
    super(position, 31, operand);
  }
}
