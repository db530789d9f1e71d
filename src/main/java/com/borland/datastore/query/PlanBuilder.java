package com.borland.datastore.query;

/**
 * Sorts the conditions of a WHERE or ON clause for the planner: equalities that join two tables
 * (joinConds), conditions on one table (tableConds, one list per table) and all others
 * (otherConds: several tables, outer references, aggregates, constants). It is never evaluated,
 * compiled or written itself. Expr.accept decides which of leadingOperand (one table) or operand
 * (the rest) a condition reaches; nodes with an index use override visitFirst/visitSecond.
 */
class PlanBuilder extends Expr
{
  EvalContext context;
  CursorSink tableSource;
  int baseTableCount;
  boolean useIndex;

  ExprList joinConds;
  ExprList otherConds;
  ExprList[] tableConds;

  /**
   * Set by CursorSink when the ranges found must keep their index order.
   */
  boolean ordered;

  /**
   * While set, join conditions are kept for after the rows are grouped.
   */
  boolean aggregating;

  /**
   * Tables on the null-supplying side of an outer join; their conditions can't filter the table
   * before the join.
   */
  boolean[] innerTables;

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

    return context.owner.and(0, x, y);
  }

  /**
   * Folds left to right onto x: with x = A and items [B, C] the result is combine(combine(A, B),
   * C). Null items are skipped; an empty or null list returns x as is.
   */
  final Expr combineAll(ExprList list, Expr x)
  {
    if (list == null)
      return x;

    for (int i = 0; i < list.size; ++i)
      x = combine(x, list.items[i]);

    return x;
  }

  final ExprList addToList(ExprList list, Expr x)
  {
    if (list == null)
      list = ExprList.acquire();

    list.add(x);

    return list;
  }

  /**
   * The conditions no join step or table filter takes.
   */
  Expr residual()
  {
    return combineAll(otherConds, null);
  }

  /**
   * A condition on one table.
   */
  void leadingOperand(Expr x)
  {
    int table = TypeInfo.tableIndex(x.getFlags());
    if (!useIndex || table >= baseTableCount ||
        (innerTables != null && innerTables[table]))
    {
      addResidual(x);
      return;
    }
    if (tableConds == null)
      tableConds = new ExprList[baseTableCount];
    tableConds[table] = addToList(tableConds[table], x);
  }

  /**
   * Any condition that is not on one table.
   */
  void operand(Expr x)
  {
    addResidual(x);
  }

  /**
   * An equality between columns of two tables.
   */
  void addFilter(Expr x)
  {
    if (aggregating)
      addDeferred(x);
    else
      joinConds = addToList(joinConds, x);
  }

  /**
   * An index candidate on one table; without an index it is a plain table condition.
   */
  void add(Expr x)
  {
    leadingOperand(x);
  }

  void addResidual(Expr x)
  {
    otherConds = addToList(otherConds, x);
  }

  void addDeferred(Expr x)
  {
    otherConds = addToList(otherConds, x);
  }

  /**
   * A condition made while planning; it is sorted like any other.
   */
  void addCondition(Expr x)
  {
    x.accept(this);
  }

  /**
   * Marks a table as the inner side of an outer join.
   */
  void addTable(int table)
  {
    if (innerTables == null)
      innerTables = new boolean[Math.max(baseTableCount, table + 1)];
    innerTables[table] = true;
  }

  /**
   * True when a comparison of two different types may be split into computed columns.
   */
  boolean canSplit()
  {
    return false;
  }

  void addColumn(ColumnVar x)
  {
    QueryError.throwInternalError();
  }

  /**
   * IN or = ANY over a subquery; a planner that joins subqueries overrides addDerivedTable.
   */
  final void addPredicate(PredicateExpr x)
  {
    addDerivedTable(x);
  }

  void addDerivedTable(PredicateExpr x)
  {
    leadingOperand(x);
  }

  void evaluate(EvalContext p)
  {
    QueryError.throwInternalError();
  }

  Expr compileWith(CompileContext ctx, int flags)
  {
    QueryError.throwInternalError();
    return this;
  }

  void writeTo(SqlWriter w, int level)
  {
    QueryError.throwInternalError();
  }

  PlanBuilder(EvalContext context, int tableCount, boolean useIndex)
  {
    super(0);
    this.context = context;
    this.baseTableCount = tableCount;
    this.useIndex = useIndex;
  }

  /**
   * A builder made from a select's sink keeps per-table conditions.
   */
  PlanBuilder(CursorSink source)
  {
    super(0);
    this.tableSource = source;
    this.context = source.getContext();
    this.baseTableCount = source.columnSetCount();
    this.useIndex = true;
  }
}
