/*
 * Compiles and evaluates one column assignment: a target column on the left and a value expression
 * on the right. The target is resolved only once. The internal row column and autoincrement
 * columns are refused as targets. A missing right side is replaced by the column's default value.
 * Otherwise the right side is compiled in its own type slot, checked against the target's type,
 * coerced to it, and then the slot is popped. evaluate only computes the value.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class ColumnAssignExpr extends ResultColumn {
  Expr left;
  Expr right;

  TypeInfo getType() {
    return tableRef.type;
  }

  String getName(int i) {
    return tableRef.column.getColumnName();
  }

  ColumnAssignExpr(int position, Expr left, Expr right) {
    super(position);
    this.left = left;
    this.right = right;
  }

  Expr getSource() {
    return right;
  }

  ColumnAssignExpr asResult() {
  	return this;
  }

  void writeTo(SqlWriter out, int priorityIgnored) {
    left.writeTo(out, 0);
    out.appendCode(27);
    right.writeTo(out, 0);
  }

  void evaluate(EvalContext context) {
    right.evaluate(context);
  }

  ColumnVar tableRef;

  Expr compileWith(CompileContext context, int contextType) {
    left = left.compileWith(context, -6);

    // Resolved on the first compile only, so recompiling keeps the same target and skips the
    // checks.
    if (tableRef == null) {
    	ColumnExpr result = left.getResultSpec();
      tableRef = result.tableRef;
      if (result.isResolvedFromCursor()) {
        QueryError.throwCannotUseInternalRow(result.position);
      }
      if (result.isAutoIncrement()) {
        QueryError.throwCannotUseAutoincrement(result.position);
      }
    }

    if (right == null) {
      right = Expr.fromColumnDefault(context.context, tableRef);
      right = right.compileWith(context, tableRef.type.category);
    }
    else {
      TypeInfo leftType = context.current;
      // The left's type stays in the current slot, and the value is compiled into a fresh slot.
      // popSlots(1) later restores the left slot as current.
      right = right.compileWith(context.pushSlot(), leftType.typeCode);
      if (!leftType.comparableTo(context.current))
        QueryError.throwWrongOperatorTypes2(position, 27, leftType, context.current);
      right = right.coerceRange(context, context.current, leftType);
      context.popSlots(1);
    }
    return this;
  }

  Column getColumn() {
    return tableRef.column;
  }
}
