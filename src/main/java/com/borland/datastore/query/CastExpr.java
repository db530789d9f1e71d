/*
 * Converts its operand's value to the type described by targetType, and checks at compile time
 * that the source type is assignable to it; a null operand passes through unconverted.
 */
package com.borland.datastore.query;

class CastExpr
    extends Expr {
  @Override
  CastExpr getWrapper() { return this; }

  void writeTo(SqlWriter writer, int rank) {
    writer.appendCode(122);
    writer.appendCode(13);
    operand.writeTo(writer, 0);
    writer.appendCode(59);
    targetType.writeTo(writer, 0);
    writer.appendCode(14);
  }

  void evaluate(EvalContext ec) {
    operand.evaluate(ec);
    if (ec.current.isNull())
      return;

    ConvertVariant.convertVariant(ec.current, targetType.typeCode, targetType.length, position);
  }

  Expr compileWith(CompileContext ctx, int context) {
    // The operand is compiled with the target type code as context, and the type it leaves in
    // ctx.current is then checked against the target.
    operand = operand.compileWith(ctx, targetType.typeCode);

    int source = ctx.current.typeCode, dest = targetType.typeCode;
    if (!TypeInfo.isAssignable(source, dest))
      QueryError.throwCannotCast(targetType.position, source, dest);

    ctx.current.setType(dest);
    // subType carries targetType.length only for code 10; any other target clears it to 0.
    ctx.current.subType = (dest == 10) ? targetType.length : 0;
    flags = ctx.current.typeWord;
    return this;
  }

  void setIndex(int index) {
    operand.setIndex(index);
  }

  @Override
  Expr childAt(int ordinal)  {
    switch (ordinal) {
      case 0:
        return operand;
      case 1:
        return targetType;
      default:
        return null;
    }
  }

  @Override
  int childCount() { return 2; }

  CastExpr(int position, Expr operand, ColumnSpec targetType) {
    super(position);
    this.operand = operand;
    this.targetType = targetType;
    // flags starts as the operand's and is replaced by the compiled type word in compileWith.
    this.flags = operand.flags;
  }

  private Expr operand;
  ColumnSpec targetType;
}
