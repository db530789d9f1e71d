package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

/**
 * Range test with the value against a high and a low bound, each using its own comparison opcode.
 */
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

    // A null value leaves the null result in place; a null high bound gives an unassigned null.
    if (p.result.isNull())
      return;

    high.evaluate(p.pushStack());

    if (p.result.isNull())
    {
      p.pop(1);
      p.result.setUnassignedNull();
      return;
    }

    // The value sits one slot down and the high bound on top; both are read before the pop.
    Variant tmp = p.peek(1);
    Variant tmp2 = p.peek(0);

    p.pop(1);

    // When the high test fails the result is false without evaluating the low bound.
    if (!VariantArithmetic.compare(highOp, tmp, tmp2))
    {
      p.result.setBoolean(false);
      return;
    }

    low.evaluate(p.pushStack());

    tmp2 = p.peek(0);
    p.pop(1);

    boolean v = VariantArithmetic.compare(lowOp, tmp, tmp2);

    p.result.setBoolean(v);
  }

  private final void mergeLow(EvalContext p, SplitExpr expr)
  {
    int co = 1;

    if (low != null && expr.low != null)
    {
      low.evaluate(p);
      expr.low.evaluate(p.pushStack());

      co = p.result.compareTo(p.peek(1));
    }
    else
    {
      if (low != null)
      {
        low.evaluate(p);
        co = 1;
      }

      p.pushStack();

      if (expr.low != null)
      {
        expr.low.evaluate(p);
        co = -1;
      }
    }

    // Keeps the tighter lower bound; on a tie the other expression wins only when its op is 25.
    if (co < 0 || (co == 0 && expr.lowOp == 25))
    {
      low = expr.low;
      lowOp = expr.lowOp;
      p.peek(1).setVariant(p.result);
    }

    p.pop(1);
  }

  private final void mergeHigh(EvalContext p, SplitExpr expr)
  {
    int co = -1;

    if (high != null && expr.high != null)
    {
      high.evaluate(p);
      expr.high.evaluate(p.pushStack());

      co = p.result.compareTo(p.peek(1));
    }
    else
    {
      if (high != null)
      {
        high.evaluate(p);
        co = -1;
      }

      p.pushStack();

      if (expr.high != null)
      {
        expr.high.evaluate(p);
        co = 1;
      }
    }

    // Keeps the tighter upper bound; on a tie the other expression wins only when its op is 29.
    if (co > 0 || (co == 0 && expr.highOp == 29))
    {
      high = expr.high;
      highOp = expr.highOp;
      p.peek(1).setVariant(p.result);
    }

    p.pop(1);
  }

  ColumnExpr valueColumn()
  {
    return value.asColumn();
  }

  Expr bindAgainst(EvalContext p, Expr pattern)
  {
    SplitExpr expr = pattern.asSplit();
    CompareExpr pat2 = pattern.asCompare();

    if (pat2 != null)
      expr = pat2.toSplit(p.factory);

    mergeHigh(p, expr);
    // The low merge runs one stack level up so the merged high bound stays below it for the
    // comparison below.
    mergeLow(p.pushStack(), expr);

    Variant v = p.result;
    p.pop(1);
    flags = TypeInfo.merge(flags, pattern.flags);

    if (low == null || high == null)
      return this;

    int c = v.compareTo(p.result);

    // Crossed bounds, or equal bounds with either side exclusive, make the range empty and return
    // null.
    if (c < 0 || (c == 0 && (highOp == 29 || lowOp == 25)))
      return null;

    if (c == 0)
      p.factory.binary(position, 27, value, low).flags = flags;

    return this;
  }

  void pushDown(PlanBuilder builder)
  {
    if (!split)
      super.pushDown(builder);
    else
      builder.add(this);
  }

  private final Expr splitInto(CompileContext ctx)
  {
    ColumnExpr expr = value.asColumn();
    Expr low2 = boundSide(ctx.planner, low, lowOp, expr);
    Expr high2 = boundSide(ctx.planner, high, highOp, expr);

    // An invalid side makes the whole range invalid; two constant sides reduce it to a constant.
    if (low2 == INVALID || high2 == INVALID)
    {
      INVALID.plan(ctx, -6);
      return INVALID;
    }

    if (low2 == CONSTANT && high2 == CONSTANT)
    {
      CONSTANT.plan(ctx, -6);
      return CONSTANT;
    }

    // When one side folds away, only a single binary comparison against the other bound is left.
    if (low2 == CONSTANT)
      return ctx.factory.binary(position, highOp, value, high2);

    if (high2 == CONSTANT)
      return ctx.factory.binary(position, lowOp, value, low2);

    low = low2;
    high = high2;
    return this;
  }

  Expr plan(CompileContext ctx, int mode)
  {
    value = value.plan(ctx, -6);
    high = high.plan(ctx.nested(), -6);
    low = low.plan(ctx.nested(), -6);

    TypeInfo type3 = ctx.typeAt(2);
    TypeInfo type2 = ctx.typeAt(1);
    TypeInfo type1 = ctx.typeAt(0);

    ctx.nested();

    boolean compatible;

    if (type2.kind == -1 || type1.kind == -1 || type3.kind == -1)
      compatible = resolveTypes(ctx, type2, type3, type1);
    else
      compatible = isTypeCompatible(type2, type3, type1);

    if (!compatible)
      QueryError.throwWrongOperatorTypes3(position, 91, type2, type3, type1);

    ctx.pop(3);
    ctx.codegen.emitType(type2);
    ctx.codegen.emitType(type1);
    ctx.codegen.emitOpcode(11);
    flags = ctx.codegen.result;

    if (!split)
    {
      // Splitting happens once, only for a column compared against two literal bounds.
      split = value.asColumn() != null && type2.isLiteral() && type1.isLiteral();

      if (split)
        return splitInto(ctx);
    }

    return this;
  }

  boolean isTypeCompatible(TypeInfo lowType, TypeInfo valueType, TypeInfo highType)
  {
    if (lowType.isConstant() && highType.isConstant() && valueType.isConstant())
      return true;

    int type = !valueType.isUnspecified() ? valueType.sqlType
        : (!lowType.isUnspecified() ? lowType.sqlType : highType.sqlType);

    if ((!valueType.isUnspecified() && valueType.sqlType != type)
        || (!lowType.isUnspecified() && lowType.sqlType != type)
        || (!highType.isUnspecified() && highType.sqlType != type))
      return false;

    // Types 11, 12, 17 and 18 are rejected for range tests even when all three agree.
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

  private boolean resolveTypes(CompileContext ctx, TypeInfo lowType, TypeInfo valueType, TypeInfo highType)
  {
    if (lowType.kind == -1 && valueType.kind == -1 && highType.kind == -1)
    {
      high = high.plan(ctx, -4);
      low = low.plan(ctx, -4);
      value = value.plan(ctx, -4);
      return true;
    }

    TypeInfo type = lowType;

    if (type.kind == -1)
      type = valueType;

    if (type.kind == -1)
      type = highType;

    if (lowType.kind == -1)
    {
      high = high.plan(ctx, type.isNumeric() ? -4 : type.sqlType);
      lowType = type;
    }

    if (valueType.kind == -1)
    {
      value = value.plan(ctx, type.isNumeric() ? -4 : type.sqlType);
      valueType = type;
    }

    if (highType.kind == -1)
    {
      low = low.plan(ctx, type.isNumeric() ? -4 : type.sqlType);
      highType = type;
    }

    return isTypeCompatible(lowType, valueType, highType);
  }

  void propagateIndex(int index)
  {
    value.propagateIndex(index);
    high.propagateIndex(index);
    low.propagateIndex(index);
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

  SplitExpr asSplit()
  {
    return this;
  }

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
    emitOpen(w, level, 9);
    value.writeTo(w, 9);
    w.appendCode(91);
    high.writeTo(w, 0);
    w.appendCode(23);
    low.writeTo(w, 9);
    emitClose(w, level, 9);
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
