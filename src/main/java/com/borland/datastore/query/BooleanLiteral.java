/*
 * Constant boolean node in the query expression tree: it writes its value as text, stores it into
 * the current evaluation variant, and puts type code 11 into the current compile slot.
 */
package com.borland.datastore.query;

class BooleanLiteral
    extends Expr {

  boolean value;

  BooleanLiteral(int op, boolean i) {
    super(op);
    value = i;
  }

  BooleanLiteral asConst() {
    return this;
  }

  void writeTo(SqlWriter P, int flags) {
    P.appendText(String.valueOf(value));
  }

  String getText() {
    return String.valueOf(value);
  }

  void evaluate(EvalContext ev) {
    ev.current.setBoolean(value);
  }

  Expr compileWith(CompileContext cx, int gs) {
    cx.current.setTypeCode(11, 0);
    return this;
  }

  boolean isConstant() {
    return true;
  }

  boolean isParameter() {
    return false;
  }
}
