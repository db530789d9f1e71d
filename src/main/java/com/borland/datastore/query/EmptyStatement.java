/*
 * Statement node that does nothing when run; it writes only code 12 and compiles to itself.
 */
package com.borland.datastore.query;

class EmptyStatement
    extends QueryNode {

  EmptyStatement() {
    super(0);
  }

  void writeTo(SqlWriter P, int flags) {
    P.appendCode(12);
  }

  void evaluate(EvalContext ev) {

  }

  Expr compileWith(CompileContext cx, int gs) {
    return this;
  }
}
