/*
 * A statement naming a Java method: compiling leaves it unchanged, evaluating asks the session's
 * SQL helper to drop that method by name on the session's connection, and writing emits its
 * tokens.
 */
package com.borland.datastore.query;

class DropMethodNode extends QueryNode
{
  InternedString name;

  Expr compileWith(CompileContext ctx, int level)
  {
    return this;
  }

  void evaluate(EvalContext session)
  {
    session.sqlHelp.dropMethod(session.connection, name.toString());
  }

  void writeTo(SqlWriter w, int level)
  {
    w.appendCode(88);
    w.appendToken(InternedString.JAVA_METHOD);
    w.appendToken(name);
  }

  DropMethodNode(int position, InternedString name)
  {
    super(position);
    this.name = name;
  }
}
