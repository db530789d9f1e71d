/*
 * Evaluates an IN predicate: a left operand tested against either one subquery, handled by
 * PredicateExpr, or a list of value expressions. compileWith picks the form and types the list.
 * visitFirst may rewrite a list on a plain column into a SelectColumns query, after which
 * evaluation goes through the base class. The list form follows SQL three-valued logic: a null
 * operand gives null, a match gives true, no match with a null in the list gives null, and false
 * otherwise.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class InExpr extends PredicateExpr {
  private int typeCode;
  private Expr[] operands;

  InExpr(int pos, Expr expr, ExprList operands) {
    super(pos, false, 27, expr, null);
    this.operands = ExprList.toExprArray(operands);
  }

  void writeTo(SqlWriter writer, int contextPrecedence) {
    int myCode = 9;
    writeCastIfGreater(writer, contextPrecedence, myCode);
    operand.writeTo(writer, 9);
    writer.appendCode(62);
    writer.appendCode(13);
    for (int i = 0; i < operands.length; i++) {
      if (i > 0)
        writer.appendCode(11);
      operands[i].writeTo(writer, 9);
    }
    writer.appendCode(14);
    writeNotIfGreater(writer, contextPrecedence, myCode);
  }

  void evaluate(EvalContext ctx) {
    if (super.query != null)
      super.evaluate(ctx);
    else {
      operand.evaluate(ctx);

      // A null operand leaves current null, so the predicate is unknown without looking at the
      // list.
      if (ctx.current.isNull()) {
        return;
      }
      evaluateOperands(ctx);
    }
  }

  private void evaluateOperands(EvalContext ctx) {
    // left refers to the operand's value; each list value is evaluated after pushVariant, and
    // dropVariants(1) runs before every result is set.
    Variant left = ctx.current;
    ctx.pushVariant();
    boolean nullVal = false;
    for (int i = 0; i < operands.length; ++i) {
      operands[i].evaluate(ctx);
      // A null list value does not end the search; it is only remembered, so 3 IN (1, NULL) gives
      // null while 3 IN (3, NULL) gives true.
      if (ctx.current.isNull()) {
        nullVal = true;
        continue;
      }

      if (VariantArithmetic.compare(27, left, ctx.current)) {
        ctx.dropVariants(1);
        ctx.current.setBoolean(true);
        return;
      }
    }
    ctx.dropVariants(1);
    if (nullVal) {
      ctx.current.setAssignedNull();
    } else
      ctx.current.setBoolean(false);
  }

  void setIndex(int index) {
    operand.setIndex(index);
    if (operands != null)
      Expr.releaseAll(operands, index);
  }

  // a value list on a plain column becomes a value subquery on that column
  void visitFirst(PlanBuilder builder) {
    ColumnExpr cx = operand.getResultSpec();
    // Rewrites only when no subquery is set, the operand is a column and typeCode passes
    // isZeroData.
    if (super.query == null && cx != null && TypeInfo.isZeroData(typeCode)) {
      int n = -1;
      Expr op2;
      for (int i = 0; i < operands.length; ++i) {
        // Each value is converted to the column's type; values returned as FALSE_EXPR are dropped
        // and the rest packed to the front, e.g. four values with one dropped leave n at 3 and a
        // three-element array.
        op2 = convertTo(builder.context, operands[i], 27, cx);
        if (op2 != FALSE_EXPR)
          operands[++n] = op2;
      }
      ++n;
      if (n < operands.length) {
        Expr newBlk[] = new Expr[n];
        System.arraycopy(operands, 0, newBlk, 0, n);
        operands = newBlk;
      }
      ColumnVar referentColumn = cx.tableRef;
      // The new query lists the surviving values against the referent column and takes its type
      // and subtype from that column.
      super.query = new SelectColumns(0, referentColumn.column, operands);
      super.typeCode = referentColumn.type.typeCode;
      super.subType = referentColumn.type.subType;
    }

    super.visitFirst(builder);
  }


  Expr compileWith(CompileContext ctx, int side) {
    // a single query operand is compiled as a subquery predicate; a recompile drops the value
    // query that visitFirst built from the list
    super.query = (operands.length == 1) ? operands[0].asParam() : null;

    if (super.query != null)
      return super.compileWith(ctx, side);

    // The operand is compiled first, then each list value in its own pushed slot, and those slots
    // are popped after unifyArgs checks all 1 + n arguments.
    operand = operand.compileWith(ctx, -6);
    typeCode = planOperands(operands, ctx, -6);
    int n = 1 + operands.length;
    unifyArgs(ctx, n);
    ctx.popSlots(operands.length);
    ctx.current.setType(11);
    // The result's type word merges the current type word with the merged type of the list values.
    flags = TypeInfo.mergeTypes(ctx.current.typeWord, typeCode);
    ctx.current.typeWord = flags;
    return this;
  }

  void reportMismatch(TypeInfo ti1, TypeInfo ti2) {
    QueryError.throwIncompatibleTypesForIn(position, ti1.typeCode, ti2.typeCode);
  }

  boolean rangesMatch(TypeInfo ti1, TypeInfo ti2) {
    return CompareExpr.comparableTypes(27, ti1, ti2);
  }

  /**
   * Returns 0 for a null array; otherwise the type words of all compiled values merged in order.
   */
  final int planOperands(Expr[] expr, CompileContext ctx, int side) {
    int typeCode = 0;
    if (expr != null) {
      for (int i = 0; i < expr.length; ++i) {
        expr[i] = expr[i].compileWith(ctx.pushSlot(), side);
        typeCode = TypeInfo.mergeTypes(typeCode, ctx.current.typeWord);
      }
    }
    return typeCode;
  }

  /**
   * Ordinal 0 is the left operand, 1 to n the list values, and anything beyond gives null.
   */
  Expr childAt(int ordinal) {
    if (ordinal == 0)
      return operand;
    if (ordinal <= operands.length)
      return operands[ordinal - 1];
    return null;
  }

  int childCount() {
    return 1 + operands.length;
  }

}
