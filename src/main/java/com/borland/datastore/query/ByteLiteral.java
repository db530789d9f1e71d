/*
 * Constant byte node: it writes its value as decimal text, stores it into the current evaluation
 * variant, and puts type code 2 into the current compile slot.
 */
package com.borland.datastore.query;

class ByteLiteral
    extends Expr {

  private byte value;

  ByteLiteral(int op, byte i) {
    super(op);
    value = i;
  }

  void writeTo(SqlWriter P, int flags) {
    P.appendText(String.valueOf(value));
  }

  String getText() {
    return String.valueOf(value);
  }

  void evaluate(EvalContext ev) {
    ev.current.setByte(value);
  }

  Expr compileWith(CompileContext cx, int gs) {
    cx.current.setTypeCode(2, 0);
    return this;
  }

}
