/*
 * A constant float: evaluation stores it, compilation reports type code 6, and both writing and
 * getText render it with String.valueOf.
 */
package com.borland.datastore.query;

class FloatLiteral
    extends Expr {
  void writeTo(SqlWriter writer, int rank) {
    writer.appendText(String.valueOf(value));
  }

  String getText() { return String.valueOf(value); }

  void evaluate(EvalContext ec) {
    ec.current.setFloat(value);
  }

  Expr compileWith(CompileContext ctx, int context) {
    ctx.current.setTypeCode(6, 0);
    return this;
  }

  FloatLiteral(int position, float value) {
    super(position);
    this.value = value;
  }

  private float value;
}
