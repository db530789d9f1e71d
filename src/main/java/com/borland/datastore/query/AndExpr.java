package com.borland.datastore.query;

/**
 * Logical AND with three-valued logic: false wins over null, null over true.
 */
class AndExpr extends BinaryExpr {
  BinaryExpr asFunction() {
    return this;
  }

  void writeTo(SqlWriter writer, int rank) {
    emitBinary(writer, rank, 7);
  }

  /**
   * Right is skipped when left is false.
   */
  void evaluate(EvalContext ec) {
    left.evaluate(ec);
    boolean leftNull = ec.current.isNull();
    // Right is needed only when left is true or null; a false left stays in current as the result.
    if (leftNull || ec.current.getBoolean()) {
      right.evaluate(ec);
      // null AND true and null AND null give null; null AND false keeps the false from the right.
      if (leftNull && (ec.current.isNull() || ec.current.getBoolean()))
        ec.current.setAssignedNull();
    }
  }

  /**
   * Each conjunct is classified on its own.
   */
  void accept(PlanBuilder builder) {
    left.accept(builder);
    right.accept(builder);
  }

  Expr compileWith(CompileContext ctx, int context) {
    return compileBothAs(ctx, 11);
  }

  AndExpr(int position, Expr left, Expr right) {
    super(position, 23, left, right);
  }
}
