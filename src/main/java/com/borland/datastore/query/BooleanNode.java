/*
 * A statement node holding one flag: evaluating sets the session's auto-commit mode to it, and
 * writing emits two fixed codes, then 87 or 161 as chosen by the flag.
 */
package com.borland.datastore.query;

class BooleanNode extends QueryNode
{
  boolean value;

  void evaluate(EvalContext session)
  {
    session.setAutoCommitMode(value);
  }

  Expr compileWith(CompileContext ctx, int mode)
  {
    return this;
  }

  void writeTo(SqlWriter w, int level)
  {
    w.appendCode(106);
    w.appendCode(159);

    if (value)
      w.appendCode(87);
    else
      w.appendCode(161);
  }

  BooleanNode(int position, boolean value)
  {
    super(position);
    this.value = value;
  }
}
