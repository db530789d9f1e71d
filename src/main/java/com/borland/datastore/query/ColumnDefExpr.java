/*
 * Describes one column in a table definition: its name, type spec, optional default expression and
 * the required and auto-increment options. compileWith checks the default against the declared
 * type, and toColumn turns the definition into a dataset Column. Evaluating the definition as a
 * value is an internal error.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

class ColumnDefExpr
    extends Expr {
  @Override
  ColumnDefExpr asUnary() {  return this; }

  void writeTo(SqlWriter writer, int rank) {
    writer.appendToken(columnName);
    typeSpec.writeTo(writer, 0);
    if (defaultExpr != null) {
      writer.appendCode(108);
      defaultExpr.writeTo(writer, 0);
    }
    if (required) {
      writer.appendCode(58);
      writer.appendCode(52);
    }
    if (autoIncrement) {
      writer.appendCode(148);
    }
  }

  void evaluate(EvalContext ec) {
    QueryError.throwInternalError();
  }

  final Column toColumn() {
    Column it = DataStoreModel.makeColumn(columnName.toString(), typeSpec);
    // The default is stored as the expression's text, not as a computed value.
    String def = (defaultExpr == null) ? null : defaultExpr.getText();
    try {
      if (required)
        it.setRequired(true);
      if (autoIncrement)
        it.setAutoIncrement(true);
      if (def != null)
        it.setDefault(def);
    }
    catch (DataSetException ex) {}
    return it;
  }

  Expr compileWith(CompileContext ctx, int context) {
    typeSpec.compileWith(ctx, -6);
    if (defaultExpr != null) {
      // The compiled type spec is read from slot 0 before a new slot is pushed for the default, so
      // declared and actual types sit in separate slots; popping afterwards leaves the slot stack
      // as it was.
      TypeInfo spec = ctx.slotAt(0);
      defaultExpr.compileWith(ctx.pushSlot(), spec.typeCode);
      TypeInfo actual = ctx.slotAt(0);
      if (!spec.isAssignableFrom(actual))
        QueryError.throwCannotCast(position, actual.typeCode, spec.typeCode);
      ctx.popSlots(1);
    }
    return this;
  }

  ColumnDefExpr(int position, InternedString columnName, ColumnSpec typeSpec, Expr defaultExpr,
                boolean required, boolean autoIncrement) {
    super(position);
    this.columnName = columnName;
    this.typeSpec = typeSpec;
    this.defaultExpr = defaultExpr;
    this.required = required;
    this.autoIncrement = autoIncrement;
  }

  boolean autoIncrement, required;
  InternedString columnName;
  Expr defaultExpr;
  ColumnSpec typeSpec;
}
