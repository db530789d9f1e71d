/*
 * Square root node: evaluates the operand, reads it as a double and replaces the current variant
 * with its root, passing nulls through unchanged.
 */
package com.borland.datastore.query;

class SqrtExpr
    extends UnaryExpr {

  SqrtExpr(int op, Expr a) {
    super(op, 152, a);
  }

  void evaluate(EvalContext ev) {
    operand.evaluate(ev);
    if (!ev.current.isNull()) {
      double i = ev.current.getAsDouble();
      // Without this check Math.sqrt would return NaN for a negative input.
      if (i < 0.0) {
        QueryError.throwNegativeSqrtArgument(position);
      }
      ev.current.setDouble(Math.sqrt(i));
    }
  }

  Expr compileWith(CompileContext cx, int gs) {
    operand = operand.compileWith(cx, -4);
    if (!cx.matchOne(-4)) {
      QueryError.throwWrongOperatorType(position, opcode, cx.slotAt(0));
    }
    cx.current.setType(7);
    flags = cx.current.typeWord;
    return this;
  }
}
