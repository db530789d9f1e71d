package com.borland.datastore.query;

/**
 * Gathers filter terms into a base list, a tail list and per-slot indexed lists, then folds them
 * with combine(0, ...) into one expression; it is never evaluated, planned or written itself.
 */
class PlanBuilder extends Expr
{
  EvalContext context;
  PlanSource source;

  ExprList base;
  ExprList tail;
  ExprList[] indexed;
  int indexCount;
  boolean useIndex;
  boolean strict;

  /**
   * Null acts as the identity, so combining with an absent side returns the other side unchanged,
   * and two nulls give null.
   */
  final Expr combine(Expr x, Expr y)
  {
    if (y == null)
      return x;

    if (x == null)
      return y;

    return context.factory.combine(0, x, y);
  }

  /**
   * Folds left to right onto x: with x = A and items [B, C] the result is combine(combine(A, B),
   * C). An empty or null list returns x as is.
   */
  final Expr foldList(ExprList list, Expr x)
  {
    if (list == null || list.count == 0)
      return x;

    if (x == null)
      x = list.items[0];
    else
      x = context.factory.combine(0, x, list.items[0]);

    for (int i = 1; i < list.count; ++i)
      x = context.factory.combine(0, x, list.items[i]);

    return x;
  }

  final Expr baseExpr()
  {
    return base == null ? null : base.join(context.factory);
  }

  /**
   * Slots past the array, or any slot before the array exists, yield null, which combine then
   * skips.
   */
  Expr indexedExpr(int index)
  {
    if (indexed == null || index >= indexed.length)
      return null;

    return foldList(indexed[index], null);
  }

  final ExprList append(ExprList list, Expr x)
  {
    if (list == null)
      list = ExprList.create();

    list.add(x);

    return list;
  }

  final void clearIndexed(int index)
  {
    if (indexed == null)
      return;

    ExprList list = indexed[index];

    if (list != null)
    {
      list.clear();
      indexed[index] = null;
    }
  }

  // Moves every flagged entry of the slot back into the base list.
  final void dropFlagged(int index)
  {
    if (indexed == null)
      return;

    ExprList list = indexed[index];

    if (list != null)
    {
      for (int i = 0; i < list.count; ++i)
        if ((list.items[i].flags & 0x40000000) != 0)
        {
          addToBase(list.items[i]);
          // Decrementing i keeps the loop on the entry that shifted into the removed position, so
          // no flagged neighbour is skipped.
          list.removeAt(i--);
        }
    }
  }

  //==========================================================================
  //
  //  PlanBuilder
  //
  //==========================================================================

  void visit(ExprBase x)
  {
    addToBase(x);
  }

  void addFilter(Expr x)
  {
    addToBase(x);
  }

  void onIndex(int index)
  {
  }

  boolean isDeferred()
  {
    return false;
  }

  void visitColumn(ColumnVar x)
  {
  }

  //==========================================================================
  //
  //  Expr
  //
  //==========================================================================

  void evaluate(EvalContext p)
  {
    QueryError.throwInternalError();
  }

  Expr plan(CompileContext ctx, int flags)
  {
    QueryError.throwInternalError();
    return this;
  }

  void writeTo(SqlWriter w, int level)
  {
    QueryError.throwInternalError();
  }

  //==========================================================================
  //
  //  PlanBuilder
  //
  //==========================================================================

  final Expr build()
  {
    // Order of the result is base, then tail, then indexed slots 0 to indexCount-1.
    Expr x = baseExpr();
    Expr rv = foldList(tail, x);

    for (int i = 0; i < indexCount; ++i)
      rv = combine(rv, indexedExpr(i));

    return rv;
  }

  final void addToBase(Expr x)
  {
    base = append(base, x);
  }

  final void addIndexed(Expr x)
  {
    if (!useIndex)
      addToBase(x);
    else
    {
      int slot = TypeInfo.slotOf(x.indexKey());

      // The array is created lazily, sized from indexCount, so slotOf must return a value below
      // indexCount.
      if (indexed == null)
        indexed = new ExprList[indexCount];

      if (indexed[slot] == null)
        indexed[slot] = ExprList.create();

      indexed[slot].add(x);
    }
  }

  void add(Expr x)
  {
    if (!useIndex)
      addToBase(x);
    else
      addIndexed(x);
  }

  final void addTail(Expr x)
  {
    tail = append(tail, x);
  }

  //==========================================================================
  //
  //  PlanBuilder constructors
  //
  //==========================================================================

  PlanBuilder(EvalContext context, int indexCount, boolean useIndex)
  {
    super(0);
    this.context = context;
    this.indexCount = indexCount;
    this.useIndex = useIndex;
  }

  /**
   * A builder made from a source always routes add() through the indexed slots.
   */
  PlanBuilder(PlanSource source)
  {
    super(0);
    this.source = source;
    this.context = source.context();
    this.indexCount = source.indexCount();
    this.useIndex = true;
  }
}
