package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

/**
 * Node type for binary comparison expressions.
 */
class CompareExpr extends BinaryExpr {
  CompareExpr asCompareExpr() {
    return this;
  }

  CompareExpr asEquality() {
    // Only opcode 27 counts as equality.
    if (opcode == 27)
      return this;
    else
      return null;
  }

  void writeTo(SqlWriter sw, int pI) {
    emitBinary(sw, pI, 9);
  }

  /**
   * Opcodes 27 and 26 include the lower bound, 27 and 28 the upper bound.
   */
  boolean includesEqualsLow() {
    return ((opcode == 27) || (opcode == 26));
  }

  boolean includesEqualsHigh() {
    return ((opcode == 27) || (opcode == 28));
  }

  void evaluate(EvalContext c) {
    left.evaluate(c);
    if (c.value.isNull()) return;
    // The right operand goes to the next slot so the left value survives; the result is valueAt(1)
    // compared with valueAt(0).
    right.evaluate(c.next());
    if (c.value.isNull()) {
      c.drop(1);
      // A null right side makes the whole comparison an unassigned null, after its slot is
      // dropped.
      c.value.setUnassignedNull();
      return;
    }
    boolean result;
    result = VariantArithmetic.compare(opcode, c.valueAt(1), c.valueAt(0));
    c.drop(1);
    c.value.setBoolean(result);
  }

  int precision;
  boolean negated;
  int resultType;
  boolean needsRewrite;

  Expr plan(CompileContext c, int it) {
    left = left.plan(c, -6);
    right = right.plan(c.push(), -6);
    checkOperands(c, 2);
    TypeInfo l = c.peek(1);
    TypeInfo r = c.peek(0);
    type = TypeInfo.combine(l.exprType, r.exprType);
    resultType = TypeInfo.commonDataType(l.dataType, r.dataType);
    precision = Math.max(l.precision, r.precision);
    c.pop(1);
    c.top.setBaseType(11);
    c.top.exprType = type;
    // Type 0 means a null operand, so the comparison folds to a constant.
    if (type == 0)
      return foldNull(c);
    // Rewriting is retried while the combined type is still unresolved, so a later replan can bind
    // a parameter to its column.
    if (!needsRewrite || ((TypeInfo.isUnresolvedType(type)))) {
      needsRewrite = (left.asColumnExpr() != null) && r.isFixedValue();
      needsRewrite = (needsRewrite || (((right.asColumnExpr() != null) && TypeInfo.isFixed(l.exprType))));
      if (needsRewrite)
        return rewriteSide(c);
    }
    return this;
  }

  void rejectOperands(TypeInfo l, TypeInfo r) {
    QueryError.invalidOperands(position, opcode, l, r);
  }

  boolean areComparable(TypeInfo l, TypeInfo r) {
    return comparableTypes(opcode, l, r);
  }

  static boolean comparableTypes(int opcode, TypeInfo l, TypeInfo r) {

    if (l.isNullType() && r.isNullType())
      return true;

    if (l.dataType != r.dataType) {
      if (!l.isUntyped() &&
          !r.isUntyped())
        return false;
    }

    // Opcodes other than 27 and 24 reject these data types
    if ((opcode != 27) &&
        (opcode != 24)) {
      // When one side is untyped, the other side's type decides; types 11, 12, 17 and 18 only
      // allow opcodes 27 and 24.
      int t = (l.isUntyped()) ? r.dataType : l.dataType;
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

  private final Expr wrapOperand(PlanBuilder pb, Expr expr) {
    ColumnExpr ce = expr.asColumnExpr();
    int kind = TypeInfo.kindOf(expr.type);
    // The operand is cast unless it is already a column with the common type and precision, so
    // both sides share a column type.
    if ((ce==null) || ((ce.columnVar.typeInfo.dataType != resultType) ||
        (ce.columnVar.typeInfo.precision != precision)))
      expr = pb.context.builder.cast(0, expr, new ColumnSpec(0, resultType, null, 0, 0, precision));
    ExprNode n1 = pb.context.builder.alias(0, expr, (InternedString) null).asExprNode();
    n1.typeInfo = new TypeInfo(0, resultType, precision);
    ColumnVar var = ColumnVar.create(kind,n1,null,null);
    pb.addColumn(var);
    ColumnExpr ref = pb.context.builder.column(0, (InternedString) null, (InternedString) null, (InternedString) null, (InternedString) null).asColumnExpr();
    ref.columnVar = var;
    return ref;
  }

  private final void splitComparison(PlanBuilder pb) {
    Expr l = wrapOperand(pb, left);
    Expr r = wrapOperand(pb, right);
    pb.addFilter(pb.context.builder.compare(0, 27, l, r));
  }

  void generate(PlanBuilder pb) {
    // Only equalities with indexable operands on both sides are candidates for a join filter.
    if ((opcode == 27) &&
        (TypeInfo.isIndexable(left.valueKind())) &&
        (TypeInfo.isIndexable(right.valueKind()))) {
      ColumnExpr l = left.asColumnExpr();
      ColumnExpr r = right.asColumnExpr();
      boolean couldSplit = (l != null) && (r != null) &&
          (l.columnVar.typeInfo.dataType == r.columnVar.typeInfo.dataType);
      // Type 10 columns also need equal precisions (-1 when there is no column)
      if (couldSplit && (l.columnVar.typeInfo.dataType == 10)) {
        Column lc = l.columnVar.column;
        Column rc = r.columnVar.column;
        // A missing column counts as precision -1, so two missing columns still match.
        couldSplit = (lc == null ? -1 : lc.getPrecision()) == (rc == null ? -1 : rc.getPrecision());
      }
      if (couldSplit)
        pb.addFilter(this);
      else
        if (pb.canSplit())
          splitComparison(pb);
        else
          super.generate(pb);
    }
    else
      super.generate(pb);
  }

  /**
   * For an equality with a fixed value on one side, adds that value to whEls and returns the
   * column on the other side, if it matches ce or ce is null.
   */
  ColumnExpr findIndexedSide(ColumnExpr ce, ExprList whEls) {
    if (opcode != 27)
      return null;
    ColumnExpr l = left.asColumnExpr();
    ColumnExpr r = right.asColumnExpr();
    if ((l != null) &&
        ((ce == null) || (l.columnVar == ce.columnVar)) &&
        TypeInfo.isFixed(right.type)) {
      whEls.add(right);
      return l;
    }
    if ((r != null) &&
        ((ce == null) || (r.columnVar == ce.columnVar)) &&
        TypeInfo.isFixed(left.type)) {
      whEls.add(left);
      return r;
    }
    return null;
  }

  void pushDown(PlanBuilder pb) {
    // Rewritten comparisons other than opcode 24 are kept as residual filters.
    if (needsRewrite && (opcode != 24))
      pb.addResidual(this);
    else
      super.pushDown(pb);
  }

  Expr bindAgainst(EvalContext c, Expr resultExpr) {
    Expr ret = splitWith(c.builder).bindAgainst(c, resultExpr);
    if (ret == null)
      return null;
    SplitExpr split = ret.asSplitExpr();
    if (split == null)
      return ret;
    // With both bounds set the split result is kept as is; with one bound, a compare is rebuilt
    // only if its opcode or operand differs.
    if ((split.upper != null) && (split.right != null))
      return ret;
    else if (split.right != null) {
      if ((opcode != split.opcode) ||
          (right != split.right)) {
        Expr rebuilt = c.compiler.builder.compare(position, split.opcode, split.operand, split.right);
        rebuilt.type = split.type;
        return rebuilt;
      }
      else
        return this;
    }
    else {
      if ((opcode != split.upperOpcode) ||
          (right != split.upper)) {
        Expr rebuilt = c.compiler.builder.compare(position, split.upperOpcode, split.operand, split.upper);
        rebuilt.type = split.type;
        return rebuilt;
      }
      else
        return this;
    }
  }

  ColumnExpr leftColumn() {
    return left.asColumnExpr();
  }

  SplitExpr splitWith(ExprBuilder builder) {
    SplitExpr split = builder.range(position, left, null, null).asSplitExpr();
    switch (opcode) {
      case 25:
      case 26:
        split.right = right;
        split.opcode = opcode;
        break;
      case 27:
        split.right = right;
        // Equality sets both bounds to the same value.
        split.upper = right;
        break;
      case 28:
      case 29:
        split.upper = right;
        split.upperOpcode = opcode;
        break;
      default:
        break;
    }
    split.type = type;
    return split;
  }

  private final Expr rewriteSide(CompileContext c) {
    ColumnExpr ce = left.asColumnExpr();
    // A column with a positive type is not treated as bindable, so the operands are swapped to try
    // the other side.
    if ((ce == null) ||
        (ce.type > 0)) {
      swapOperands();
      ce = left.asColumnExpr();
    }
    if ((ce == null) ||
        (ce.type > 0)) {
      needsRewrite = false;
    }
    else { 
      Expr par = Expr.bindToColumn(c.parameters, right, opcode, ce);
      // Binding can settle the comparison outright, and the constant result then replaces this
      // node.
      if ((par == Expr.FALSE_RESULT) ||
          (par == Expr.TRUE_RESULT)) {
        par.plan(c, -6);
        return par;
      }
      right = par;
    }
    return this;
  }

  void swapOperands() {
    Expr tmp = left;
    left = right;
    right = tmp;
    if (opcode != 24) {
      // Opcodes are symmetric around 27, so swapping sides mirrors them: 26 becomes 28 and 25
      // becomes 29. Opcode 24 is symmetric and stays unchanged.
      opcode = 27 - (opcode-27);     // Mirror the operator around 27
    }
  }

  CompareExpr(int pos,int op, Expr l, Expr r) {
    super(pos, op, l, r);
  }

  void setNegated(boolean negate) {
    negated = negate;
  }

  boolean isPositive () {
    return !negated;
  }

}
