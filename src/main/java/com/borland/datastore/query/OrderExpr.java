/*
 * Wraps a child expression and passes writing, evaluation, defaults and indexes straight through
 * to it.
 */
package com.borland.datastore.query;

class OrderExpr extends Expr {
  TypeInfo typeInfo;

  Expr child;

  OrderExpr asOrder() {
    return this;
  }

  void writeTo(SqlWriter pb, int opi) {
    child.writeTo(pb, 0);
  }

  void evaluate(EvalContext context) {
    child.evaluate(context);
  }

  Expr compileWith(CompileContext context, int opi) {
    // After the child compiles, its resolved type is kept in typeInfo and its type word in flags.
    child = child.compileWith(context, opi);
    // Save resolved information
    typeInfo.copyFrom(context.current);
    flags = context.current.typeWord;
    return this;
  }

  void applyDefault(ColumnVar cv, boolean order) {
    child.applyDefault(cv, order);
  }

  void setIndex(int index) {
    child.setIndex(index);
  }

  OrderExpr(int pv, Expr child) {
    super(pv);
    this.child = child;
    typeInfo = new TypeInfo();
  }
}
