/*
 * Logical negation node: evaluates the operand, then inverts the current variant in place;
 * compiling rejects an operand whose slot does not match code 11.
 */
package com.borland.datastore.query;

class NotExpr
    extends UnaryExpr {

  NotExpr(int op, Expr b) {
    super(op, 58, b);
  }

  void writeTo(SqlWriter P, int flags) {
    emitUnary(P, flags, 7);
  }

  void evaluate(EvalContext ev) {
    operand.evaluate(ev);
    // A null operand stays null instead of being inverted.
    if (!ev.current.isNull()) {
      ev.current.setBoolean(!ev.current.getBoolean());
    }
  }

  Expr compileWith(CompileContext cx, int gs) {
    operand = operand.compileWith(cx, 11);
    if (!cx.matchOne(11)) {
      QueryError.throwWrongOperatorType(position, opcode, cx.slotAt(0));
    }
    flags = cx.current.typeWord;
    return this;
  }
}
