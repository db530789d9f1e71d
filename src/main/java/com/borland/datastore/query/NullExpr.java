/*
 * Null literal node: it sets the current variant to an assigned null and gives its compile slot
 * type code 1.
 */
package com.borland.datastore.query;

class NullExpr extends Expr {

  NullExpr(int op) {
    super(op);
  }

  void writeTo(SqlWriter P, int flags) {
    P.appendCode(52);
  }

  void evaluate(EvalContext ev) {
    ev.current.setAssignedNull();
  }

  Expr compileWith(CompileContext cx, int gs) {
    cx.current.setTypeCode(1, 0);
    return this;
  }
}
