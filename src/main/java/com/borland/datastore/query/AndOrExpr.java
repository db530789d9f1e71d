/*
 * Combines two conditions as SQL OR in three-valued logic. For planning, resolveAgainst asks both
 * operands whether they restrict one common column. If they do, the node is replaced by an InExpr
 * over the collected values; otherwise each side is handled on its own.
 */
package com.borland.datastore.query;

class AndOrExpr
    extends BinaryExpr {
  void writeTo(SqlWriter writer, int rank) {
    emitBinary(writer, rank, 6);
  }

  void evaluate(EvalContext ec) {
    left.evaluate(ec);
    boolean leftNull = ec.current.isNull();

    // Right decides only when left reads false; a false right after a null left gives null, so
    // NULL OR FALSE is NULL while NULL OR TRUE is TRUE.
    if (!ec.current.getBoolean()) {
      right.evaluate(ec);
      if (!ec.current.getBoolean() && leftNull)
        ec.current.setAssignedNull();
    }
  }

  ColumnExpr resolveAgainst(ColumnExpr correlator, ExprList list) {
    // The column found on the left becomes the correlator for the right, so a non-null result
    // means both sides restrict that same column.
    ColumnExpr result = left.resolveAgainst(correlator, list);
    if (result != null)
      result = right.resolveAgainst(result, list);
    return result;
  }

  void accept(PlanBuilder planner) {
    ExprList matches = ExprList.acquire();
    ColumnExpr restrictor = resolveAgainst(null, matches);
    if (restrictor != null) {
      InExpr in = new InExpr(0, restrictor, matches);
      in.compileWith(planner.context.evalContext, 11);
      in.accept(planner);
    }
    else {
      // The match list is owned by the InExpr when a restrictor is found, so it is released only
      // on this path.
      matches.release();
      super.accept(planner);
    }
  }

  void sendTo(CursorSink planner) {
    ColumnExpr restrictor = null;
    ExprList matches = null;
    if (TypeInfo.isIndexable(flags)) {
      matches = ExprList.acquire();
      restrictor = resolveAgainst(null, matches);
      if (restrictor == null)
        matches.release();
    }

    if (restrictor != null) {
      InExpr in = new InExpr(0, restrictor, matches);
      in.compileWith(planner.getContext().evalContext, 11);
      in.sendTo(planner);
    }
    else {
      left.sendTo(planner);
      right.sendTo(planner);
    }
  }

  Expr compileWith(CompileContext ctx, int context) {
    return compileBothAs(ctx, 11);
  }

  AndOrExpr(int position, Expr left, Expr right) {
    super(position, 22, left, right);
  }
}
