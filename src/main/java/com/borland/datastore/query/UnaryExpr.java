package com.borland.datastore.query;

/**
 * Base class for expressions with one operand and an operator code.
 */
abstract class UnaryExpr extends Expr {
  /**
   * The one operand; childAt returns it as index 0.
   */
  Expr operand;
  int opcode;

  /**
   * Writes {@code opcode operand}, bracketed when the caller binds tighter than this operator.
   */
  void emitUnary(SqlWriter w, int prec, int myPrec) {
    writeCastIfGreater(w, prec, myPrec);
    w.appendCode(opcode);
    // Written at this operator's own precedence, so an operand that binds looser than this
    // operator gets its own brackets.
    operand.writeTo(w, myPrec);
    writeNotIfGreater(w, prec, myPrec);
  }

  /**
   * The function form: {@code opcode ( operand )}.
   */
  void writeTo(SqlWriter w, int prec) {
    w.appendCode(opcode);
    w.appendCode(13);
    // Precedence 0 because the codes written on either side already enclose the operand.
    operand.writeTo(w, 0);
    w.appendCode(14);
  }

  void setIndex(int index) {
    operand.setIndex(index);
  }

  /**
   * Any index other than 0 gives null rather than throwing.
   */
  Expr childAt(int i) {
    return (i == 0) ? operand : null;
  }

  int childCount() {
    return 1;
  }

  UnaryExpr(int pos, int opcode, Expr operand) {
    super(pos);
    this.opcode = opcode;
    this.operand = operand;
  }
}
