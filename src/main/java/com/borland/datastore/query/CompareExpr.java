/*
 * Comparison node between two operands. compileWith merges both operand types and may rewrite one
 * side against a column or fold the test to a constant. During planning, column tests under opcode
 * 27 become filters or are split into cast columns. splitWith turns the operator into low/high
 * bounds, which bindTo reduces back to one comparison when only one bound survives.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * Node type for binary comparison expressions.
 */
class CompareExpr extends BinaryExpr {
  CompareExpr asOperandAlt() {
    return this;
  }

  /**
   * Only opcode 27, which splitWith maps to both bounds, qualifies; every other opcode gets null.
   */
  CompareExpr asOperand() {
    if (opcode == 27)
      return this;
    else
      return null;
  }

  void writeTo(SqlWriter sw, int pI) {
    emitBinary(sw, pI, 9);
  }

  boolean includesEqualsLow() {
    return ((opcode == 27) || (opcode == 26));
  }

  /**
   * As an index range, whether the lower bound includes its value (all but &gt;).
   */
  boolean isResolved() {
    return opcode != 29;
  }

  /**
   * As an index range, whether the upper bound includes its value (all but &lt;).
   */
  boolean isSortable() {
    return opcode != 25;
  }

  boolean includesEqualsHigh() {
    return ((opcode == 27) || (opcode == 28));
  }

  /**
   * A null left leaves the current null as it is; a null right becomes an unassigned null once its
   * slot is dropped. Otherwise slot 1 holds left and slot 0 right, so compare sees them in source
   * order.
   */
  void evaluate(EvalContext c) {
    left.evaluate(c);
    if (c.current.isNull()) return;
    right.evaluate(c.pushVariant());
    if (c.current.isNull()) {
      c.dropVariants(1);
      c.current.setUnassignedNull();
      return;
    }
    boolean result;
    result = VariantArithmetic.compare(opcode, c.getVariantAt(1), c.getVariantAt(0));
    c.dropVariants(1);
    c.current.setBoolean(result);
  }

  int precision;
  boolean negated;
  int resultType;
  /**
   * Set once rewriteSide converts a side; visitFirst then sends the test to the residual list
   * unless the opcode is 24.
   */
  boolean needsRewrite;

  /**
   * Each operand compiles in its own slot, and the slots collapse to one of type 11. A zero merged
   * type word goes to compileOrSelf. The rewrite check fires when one side is a column and the
   * other is zero-data.
   */
  Expr compileWith(CompileContext c, int it) {
    left = left.compileWith(c, -6);
    right = right.compileWith(c.pushSlot(), -6);
    unifyArgs(c, 2);
    TypeInfo l = c.slotAt(1);
    TypeInfo r = c.slotAt(0);
    flags = TypeInfo.mergeTypes(l.typeWord, r.typeWord);
    resultType = TypeInfo.maxType(l.typeCode, r.typeCode);
    precision = Math.max(l.subType, r.subType);
    c.popSlots(1);
    c.current.setType(11);
    c.current.typeWord = flags;
    if (flags == 0)
      return compileOrSelf(c);
    if (!needsRewrite || ((TypeInfo.isNegative(flags)))) {
      needsRewrite = (left.getResultSpec() != null) && r.isZeroData();
      needsRewrite = (needsRewrite || (((right.getResultSpec() != null) && TypeInfo.isZeroData(l.typeWord))));
      if (needsRewrite)
        return rewriteSide(c);
    }
    return this;
  }

  void reportMismatch(TypeInfo l, TypeInfo r) {
    QueryError.throwWrongOperatorTypes2(position, opcode, l, r);
  }

  boolean rangesMatch(TypeInfo l, TypeInfo r) {
    return comparableTypes(opcode, l, r);
  }

  /**
   * Two null types always match, and incomparable codes pass only if one side is a null type. For
   * opcodes other than 27 and 24, the non-null side's type code must not be 11, 12, 17 or 18.
   */
  static boolean comparableTypes(int opcode, TypeInfo l, TypeInfo r) {

    if (l.isNullType() && r.isNullType())
      return true;

    if (!TypeInfo.isComparable(l.typeCode, r.typeCode)) {
      if (!l.isNullType() &&
          !r.isNullType())
        return false;
    }

    // Opcodes other than 27 and 24 reject these data types
    if ((opcode != 27) &&
        (opcode != 24)) {
      int t = (l.isNullType()) ? r.typeCode : l.typeCode;
      switch (t) {
        case 11:
        case 12:
        case 17:
        case 18:
          return false;
      }
    }
    return true;
  }

  /**
   * Casts the operand to resultType and precision unless it is already a column of exactly that
   * type. It then publishes the operand as a plan column and returns a fresh reference bound to
   * it.
   */
  private final Expr wrapOperand(PlanBuilder pb, Expr expr) {
    ColumnExpr ce = expr.getResultSpec();
    int kind = TypeInfo.tableIndex(expr.flags);
    if ((ce==null) || ((ce.tableRef.type.typeCode != resultType) ||
        (ce.tableRef.type.subType != precision)))
      expr = pb.context.owner.cast(0, expr, new ColumnSpec(0, resultType, null, 0, 0, precision));
    ExprNode n1 = pb.context.owner.selectItem(0, expr, (InternedString) null).asGroup();
    n1.aliasInfo = new TypeInfo(0, resultType, precision);
    ColumnVar var = ColumnVar.create(kind,n1,null,null);
    pb.addColumn(var);
    ColumnExpr ref = pb.context.owner.columnRef(0, (InternedString) null, (InternedString) null, (InternedString) null, (InternedString) null).getResultSpec();
    ref.tableRef = var;
    return ref;
  }

  private final void splitComparison(PlanBuilder pb) {
    Expr l = wrapOperand(pb, left);
    Expr r = wrapOperand(pb, right);
    pb.addFilter(pb.context.owner.comparison(0, 27, l, r));
  }

  /**
   * Two columns of one type code, and of equal precision for type 10, become a filter as they are.
   * Otherwise the test is split into cast columns if the builder allows it, or else the base visit
   * runs.
   */
  void visitSecond(PlanBuilder pb) {
    if ((opcode == 27) &&
        (TypeInfo.isIndexable(left.getFlags())) &&
        (TypeInfo.isIndexable(right.getFlags()))) {
      ColumnExpr l = left.getResultSpec();
      ColumnExpr r = right.getResultSpec();
      boolean couldSplit = (l != null) && (r != null) &&
          (l.tableRef.type.typeCode == r.tableRef.type.typeCode);
      // Type 10 columns also need equal precisions (-1 when there is no column)
      if (couldSplit && (l.tableRef.type.typeCode == 10)) {
        Column lc = l.tableRef.column;
        Column rc = r.tableRef.column;
        couldSplit = (lc == null ? -1 : lc.getPrecision()) == (rc == null ? -1 : rc.getPrecision());
      }
      if (couldSplit)
        pb.addFilter(this);
      else
        if (pb.canSplit())
          splitComparison(pb);
        else
          super.visitSecond(pb);
    }
    else
      super.visitSecond(pb);
  }

  /**
   * For opcode 27 only. Returns the column side and adds the other side to whEls when that side is
   * zero-data and the column is on ce's table or ce is null. The left side is tried first.
   */
  ColumnExpr resolveAgainst(ColumnExpr ce, ExprList whEls) {
    if (opcode != 27)
      return null;
    ColumnExpr l = left.getResultSpec();
    ColumnExpr r = right.getResultSpec();
    if ((l != null) &&
        ((ce == null) || (l.tableRef == ce.tableRef)) &&
        TypeInfo.isZeroData(right.flags)) {
      whEls.add(right);
      return l;
    }
    if ((r != null) &&
        ((ce == null) || (r.tableRef == ce.tableRef)) &&
        TypeInfo.isZeroData(left.flags)) {
      whEls.add(left);
      return r;
    }
    return null;
  }

  void visitFirst(PlanBuilder pb) {
    if (needsRewrite && (opcode != 24))
      pb.addResidual(this);
    else
      super.visitFirst(pb);
  }

  /**
   * With one bound left, this node is reused if its opcode and right operand match that bound.
   * Otherwise a comparison of the split value with that bound is built, keeping the split's flags.
   */
  Expr bindTo(EvalContext c, Expr resultExpr) {
    Expr ret = splitWith(c.owner).bindTo(c, resultExpr);
    if (ret == null)
      return null;
    SplitExpr split = ret.asCase();
    if (split == null)
      return ret;
    if ((split.high != null) && (split.low != null))
      return ret;
    else if (split.low != null) {
      if ((opcode != split.lowOp) ||
          (right != split.low)) {
        Expr rebuilt = c.evalContext.session.comparison(position, split.lowOp, split.value, split.low);
        rebuilt.flags = split.flags;
        return rebuilt;
      }
      else
        return this;
    }
    else {
      if ((opcode != split.highOp) ||
          (right != split.high)) {
        Expr rebuilt = c.evalContext.session.comparison(position, split.highOp, split.value, split.high);
        rebuilt.flags = split.flags;
        return rebuilt;
      }
      else
        return this;
    }
  }

  ColumnExpr getResultType() {
    return left.getResultSpec();
  }

  /**
   * 25 and 26 give a low bound, 28 and 29 a high bound, and 27 both. Any other opcode, such as 24,
   * leaves both bounds null.
   */
  SplitExpr splitWith(ExprBuilder builder) {
    SplitExpr split = builder.between(position, left, null, null).asCase();
    switch (opcode) {
      case 25:
      case 26:
        split.low = right;
        split.lowOp = opcode;
        break;
      case 27:
        split.low = right;
        split.high = right;
        break;
      case 28:
      case 29:
        split.high = right;
        split.highOp = opcode;
        break;
      default:
        break;
    }
    split.flags = flags;
    return split;
  }

  private final Expr rewriteSide(CompileContext c) {
    ColumnExpr ce = left.getResultSpec();
    // A column of an enclosing query (level above 0) is not treated as bindable, so the operands are
    // swapped to try the other side.
    if ((ce == null) ||
        (ce.level > 0)) {
      swapOperands();
      ce = left.getResultSpec();
    }
    // If neither side is a bindable column, the rewrite is dropped so visitFirst treats the test
    // normally.
    if ((ce == null) ||
        (ce.level > 0)) {
      needsRewrite = false;
    }
    else { 
      Expr par = convertTo(c.context, right, opcode, ce);
      // When the conversion settles the outcome, the constant is compiled and replaces the
      // comparison.
      if ((par == Expr.FALSE_EXPR) ||
          (par == Expr.TRUE_EXPR)) {
        par.compileWith(c, -6);
        return par;
      }
      right = par;
    }
    return this;
  }

  /**
   * Mirroring maps 25 to 29 and 26 to 28, and leaves 27 as it is; opcode 24 is never changed.
   */
  void swapOperands() {
    Expr tmp = left;
    left = right;
    right = tmp;
    if (opcode != 24) {
      opcode = 27 - (opcode-27);     // Mirror the operator around 27
    }
  }

  CompareExpr(int pos,int op, Expr l, Expr r) {
    super(pos, op, l, r);
  }

  /**
   * Marks the condition to be applied only after the joins, as TypeInfo.isDeferred reads it.
   */
  void setDeferred(boolean deferred) {
    if (deferred)
      flags |= 0x20000000;
    else
      flags &= ~0x20000000;
  }

  void setNegated(boolean negate) {
    negated = negate;
  }

  boolean isPositive () {
    return !negated;
  }

}
