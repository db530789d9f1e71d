/*
 * A three-operand range test: value is checked against high by highOp and against low by lowOp,
 * which start as 28 and 26. The result is null when value or high is null, false when the high
 * test fails, and otherwise the low test's result. compileWith types the operands and, when value
 * is a column and both bounds are zero-data, converts the bounds to the column's type and marks
 * the node split, so visitFirst hands it to the planner as a one-table condition. bindTo narrows
 * the bounds with another range or comparison.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

class SplitExpr extends Expr
{
  boolean split;
  Expr value;
  Expr high;
  Expr low;
  int lowOp;
  int highOp;

  void evaluate(EvalContext p)
  {
    value.evaluate(p);

    // A null value stays as the result, and neither bound is evaluated.
    if (p.current.isNull())
      return;

    // high gets its own slot; value stays one below as variant 1 and is reused for the low test.
    high.evaluate(p.pushVariant());

    if (p.current.isNull())
    {
      p.dropVariants(1);
      p.current.setUnassignedNull();
      return;
    }

    Variant tmp = p.getVariantAt(1);
    Variant tmp2 = p.getVariantAt(0);

    p.dropVariants(1);

    // A failed high test short-circuits, so low is never evaluated.
    if (!VariantArithmetic.compare(highOp, tmp, tmp2))
    {
      p.current.setBoolean(false);
      return;
    }

    low.evaluate(p.pushVariant());

    tmp2 = p.getVariantAt(0);
    p.dropVariants(1);

    boolean v = VariantArithmetic.compare(lowOp, tmp, tmp2);

    p.current.setBoolean(v);
  }

  /**
   * Keeps the tighter of the two low bounds. co is expr.low compared with this.low, and a missing
   * side counts as looser (1 keeps this, -1 takes expr). A smaller expr.low, or an equal one with
   * lowOp 25, replaces low and lowOp. The chosen value is left in the slot below the pushed one
   * for the caller to read.
   */
  private final void mergeLow(EvalContext p, SplitExpr expr)
  {
    int co = 1;

    if (low != null && expr.low != null)
    {
      low.evaluate(p);
      expr.low.evaluate(p.pushVariant());

      co = p.current.compareTo(p.getVariantAt(1));
    }
    else
    {
      if (low != null)
      {
        low.evaluate(p);
        co = 1;
      }

      p.pushVariant();

      if (expr.low != null)
      {
        expr.low.evaluate(p);
        co = -1;
      }
    }

    if (co < 0 || (co == 0 && expr.lowOp == 25))
    {
      low = expr.low;
      lowOp = expr.lowOp;
      p.getVariantAt(1).setVariant(p.current);
    }

    p.dropVariants(1);
  }

  /**
   * Mirror of mergeLow: a larger expr.high, or an equal one with highOp 29, wins, and a missing
   * side loses.
   */
  private final void mergeHigh(EvalContext p, SplitExpr expr)
  {
    int co = -1;

    if (high != null && expr.high != null)
    {
      high.evaluate(p);
      expr.high.evaluate(p.pushVariant());

      co = p.current.compareTo(p.getVariantAt(1));
    }
    else
    {
      if (high != null)
      {
        high.evaluate(p);
        co = -1;
      }

      p.pushVariant();

      if (expr.high != null)
      {
        expr.high.evaluate(p);
        co = 1;
      }
    }

    if (co > 0 || (co == 0 && expr.highOp == 29))
    {
      high = expr.high;
      highOp = expr.highOp;
      p.getVariantAt(1).setVariant(p.current);
    }

    p.dropVariants(1);
  }

  ColumnExpr getResultType()
  {
    return value.getResultSpec();
  }

  /**
   * After both merges, the merged high value is in p.current and the merged low value in v. With
   * both bounds present, null is returned when low is below high, or when they are equal and
   * either op is 29 or 25, since no value can pass; for example high 5 with low 3 gives null.
   */
  Expr bindTo(EvalContext p, Expr pattern)
  {
    SplitExpr expr = pattern.asCase();
    CompareExpr pat2 = pattern.asOperandAlt();

    if (pat2 != null)
      expr = pat2.splitWith(p.owner);

    mergeHigh(p, expr);
    mergeLow(p.pushVariant(), expr);

    Variant v = p.current;
    p.dropVariants(1);
    flags = TypeInfo.mergeTypes(flags, pattern.flags);

    if (low == null || high == null)
      return this;

    int c = v.compareTo(p.current);

    if (c < 0 || (c == 0 && (highOp == 29 || lowOp == 25)))
      return null;

    if (c == 0)
      p.owner.comparison(position, 27, value, low).flags = flags;

    return this;
  }

  /**
   * A split range goes to the builder's add, which files it with its table's conditions or the
   * residuals.
   */
  void visitFirst(PlanBuilder builder)
  {
    if (!split)
      super.visitFirst(builder);
    else
      builder.add(this);
  }

  /**
   * Converts both bounds to value's column type. A FALSE_EXPR bound makes the whole test false,
   * two TRUE_EXPR bounds make it true, and one TRUE_EXPR bound leaves a single comparison; for
   * example a low that converts to TRUE_EXPR yields value highOp high2.
   */
  private final Expr splitInto(CompileContext ctx)
  {
    ColumnExpr expr = value.getResultSpec();
    Expr low2 = convertTo(ctx.context, low, lowOp, expr);
    Expr high2 = convertTo(ctx.context, high, highOp, expr);

    if (low2 == FALSE_EXPR || high2 == FALSE_EXPR)
    {
      FALSE_EXPR.compileWith(ctx, -6);
      return FALSE_EXPR;
    }

    if (low2 == TRUE_EXPR && high2 == TRUE_EXPR)
    {
      TRUE_EXPR.compileWith(ctx, -6);
      return TRUE_EXPR;
    }

    if (low2 == TRUE_EXPR)
      return ctx.session.comparison(position, highOp, value, high2);

    if (high2 == TRUE_EXPR)
      return ctx.session.comparison(position, lowOp, value, low2);

    low = low2;
    high = high2;
    return this;
  }

  Expr compileWith(CompileContext ctx, int mode)
  {
    // Each bound compiles into its own pushed slot, so slots 2, 1 and 0 hold the types of value,
    // high and low.
    value = value.compileWith(ctx, -6);
    high = high.compileWith(ctx.pushSlot(), -6);
    low = low.compileWith(ctx.pushSlot(), -6);

    TypeInfo type3 = ctx.slotAt(2);
    TypeInfo type2 = ctx.slotAt(1);
    TypeInfo type1 = ctx.slotAt(0);

    ctx.pushSlot();

    boolean compatible;

    // The type of high is passed as lowType and the type of low as highType.
    if (type2.category == -1 || type1.category == -1 || type3.category == -1)
      compatible = resolveTypes(ctx, type2, type3, type1);
    else
      compatible = isTypeCompatible(type2, type3, type1);

    if (!compatible)
      QueryError.throwWrongOperatorTypes3(position, 91, type2, type3, type1);

    ctx.popSlots(3);
    ctx.current.mergeInto(type2);
    ctx.current.mergeInto(type1);
    ctx.current.setType(11);
    flags = ctx.current.typeWord;

    if (!split)
    {
      // Split is decided once, so recompiling a split node keeps its converted bounds.
      split = value.asColumn() != null && type2.isZeroData() && type1.isZeroData();

      if (split)
        return splitInto(ctx);
    }

    return this;
  }

  /**
   * The type code comes from value, or from the first bound not of null type. All-numeric operands
   * pass; otherwise each non-null operand must share that code, and codes 11, 12, 17 and 18 are
   * refused.
   */
  boolean isTypeCompatible(TypeInfo lowType, TypeInfo valueType, TypeInfo highType)
  {
    if (lowType.isZeroData() && highType.isZeroData() && valueType.isZeroData())
      return true;

    int type = !valueType.isNullType() ? valueType.typeCode
        : (!lowType.isNullType() ? lowType.typeCode : highType.typeCode);

    // Numbers of different types compare as = and < do; the bounds are fitted to the column later.
    if (TypeInfo.isNumericCode(type) && lowType.isNumericOrNull() && valueType.isNumericOrNull()
        && highType.isNumericOrNull())
      return true;

    if ((!valueType.isNullType() && valueType.typeCode != type)
        || (!lowType.isNullType() && lowType.typeCode != type)
        || (!highType.isNullType() && highType.typeCode != type))
      return false;

    switch (type)
    {
      case 11:
      case 12:
      case 17:
      case 18:
        return false;
      default:
        return true;
    }
  }

  /**
   * Operands of category -1 are recompiled to the first other type, looked at in the order
   * lowType, valueType, highType; numeric targets use -4, and three unresolved operands all get
   * -4.
   */
  private boolean resolveTypes(CompileContext ctx, TypeInfo lowType, TypeInfo valueType, TypeInfo highType)
  {
    if (lowType.category == -1 && valueType.category == -1 && highType.category == -1)
    {
      high = high.compileWith(ctx, -4);
      low = low.compileWith(ctx, -4);
      value = value.compileWith(ctx, -4);
      return true;
    }

    TypeInfo type = lowType;

    if (type.category == -1)
      type = valueType;

    if (type.category == -1)
      type = highType;

    if (lowType.category == -1)
    {
      high = high.compileWith(ctx, type.isNumeric() ? -4 : type.typeCode);
      lowType = type;
    }

    if (valueType.category == -1)
    {
      value = value.compileWith(ctx, type.isNumeric() ? -4 : type.typeCode);
      valueType = type;
    }

    if (highType.category == -1)
    {
      low = low.compileWith(ctx, type.isNumeric() ? -4 : type.typeCode);
      highType = type;
    }

    return isTypeCompatible(lowType, valueType, highType);
  }

  void setIndex(int index)
  {
    value.setIndex(index);
    high.setIndex(index);
    low.setIndex(index);
  }

  Expr childAt(int index)
  {
    switch (index)
    {
      case 0:
        return value;
      case 1:
        return high;
      case 2:
        return low;
    }

    return null;
  }

  SplitExpr asCase()
  {
    return this;
  }

  /**
   * As an index range, whether the lower bound (high, highOp) includes its value.
   */
  boolean isResolved()
  {
    return highOp != 29;
  }

  /**
   * As an index range, whether the upper bound (low, lowOp) includes its value.
   */
  boolean isSortable()
  {
    return lowOp != 25;
  }

  /**
   * True while lowOp is still the constructor's default.
   */
  boolean hasDefaultLowOp()
  {
    return lowOp == 26;
  }

  boolean hasDefaultHighOp()
  {
    return highOp == 28;
  }

  int arity()
  {
    return 3;
  }

  void writeTo(SqlWriter w, int level)
  {
    writeCastIfGreater(w, level, 9);
    value.writeTo(w, 9);
    w.appendCode(91);
    high.writeTo(w, 0);
    w.appendCode(23);
    low.writeTo(w, 9);
    writeNotIfGreater(w, level, 9);
  }

  SplitExpr(int position, Expr value, Expr high, Expr low)
  {
    super(position);
    this.value = value;
    this.high = high;
    this.low = low;
    highOp = 28;
    lowOp = 26;
  }
}
