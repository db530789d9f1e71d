/*
 * Represents a statement that names a Java method and gives a body expression. It writes itself
 * back as SQL text, and on evaluation registers the method on the connection, using the body's
 * evaluated value as a string.
 */
package com.borland.datastore.query;

class AddMethodStatement extends QueryNode
{
  InternedString methodName;
  Expr body;

  void writeTo(SqlWriter buf, int outerPrec)
  {
    buf.appendCode(83);
    buf.appendToken(InternedString.JAVA_METHOD);
    buf.appendToken(methodName);
    buf.appendCode(59);
    body.writeTo(buf, 0);
  }

  void evaluate(EvalContext context)
  {
    // The body must run first, because addMethod reads its text from context.current, where the
    // evaluation leaves its result.
    body.evaluate(context);
    context.sqlHelp.addMethod(context.connection, methodName.toString(), context.current.getString());
  }

  Expr compileWith(CompileContext context, int hint)
  {
    body = body.compileWith(context, -6);
    context.matchOne(16);
    return this;
  }

  AddMethodStatement(int position, InternedString methodName, Expr body)
  {
    super(position);
    this.methodName = methodName;
    this.body = body;
  }
}
