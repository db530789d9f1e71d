/*
 * Evaluating passes name and value to the session model's dropIndex; compiling leaves the node
 * unchanged, and writing it as SQL raises an internal error.
 */
package com.borland.datastore.query;

class SetVariableNode extends QueryNode
{
  private InternedString value;
  private InternedString name;

  Expr compileWith(CompileContext ctx, int level)
  {
    return this;
  }

  void evaluate(EvalContext session)
  {
    session.model.dropIndex(name, value);
  }

  void writeTo(SqlWriter w, int level)
  {
    QueryError.throwInternalError();
  }

  /**
   * Takes value before name, the reverse of their order in the dropIndex call.
   */
  SetVariableNode(int position, InternedString value, InternedString name)
  {
    super(position);

    this.value = value;
    this.name = name;
  }
}
