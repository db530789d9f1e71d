/*
 * A constant string: evaluation stores the value, compilation reports type code 16, and it is
 * written quoted but returned unquoted by getText.
 */
package com.borland.datastore.query;

class StringLiteral
    extends Expr {
  void writeTo(SqlWriter writer, int rank) {
    writer.appendQuoted(value);
  }

  String getText() { return value; }

  void evaluate(EvalContext ec) {
    ec.current.setString(value);
  }

  Expr compileWith(CompileContext ctx, int context) {
    ctx.current.setTypeCode(16, 0);
    return this;
  }

  StringLiteral(int position, String value) {
    super(position);
    this.value = value;
  }

  private String value;
}
