/*
 * A placeholder statement node that writes a single SQL code, compiles to itself and, when
 * evaluated, only commits the context.
 */
package com.borland.datastore.query;

class EmptyExpr extends QueryNode {
  void writeTo(SqlWriter writer, int contextPrecedence) {
    writer.appendCode(157);
  }

  void evaluate(EvalContext context) {
    context.commit();
  }

  Expr compileWith(CompileContext ctx, int side) {
    return this;
  }

  EmptyExpr(int pos) {
    super(pos);
  }
}
