/*
 * Evaluating asks the context's model to create an index named by alias from a sort descriptor;
 * compiling returns the node unchanged, and writing it as SQL raises an internal error.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.SortDescriptor;

class SortNode extends QueryNode {
  private InternedString alias;
  private SortDescriptor descriptor;

  void writeTo(SqlWriter pb, int opi) {
    QueryError.throwInternalError();
  }

  Expr compileWith(CompileContext context, int opi) {
    return this;
  }

  void evaluate(EvalContext context) {
    context.model.createIndex(alias, descriptor);
  }

  SortNode(int pv, InternedString alias, SortDescriptor descriptor) {
    super(pv);
    this.alias = alias;
    this.descriptor = descriptor;
  }
}
