package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Variant;

import java.util.Vector;

abstract class Query extends Expr {
  Variant cachedValue;
  boolean isCacheable;
  private Expr parentExpr;         // enclosing expr

  Query asParam() {
    return this;
  }

  abstract void accept(QueryPlanner planner);

  abstract InternedString getToken();

  abstract ColumnSet getDescriptor();

  void collectColumns(Vector cols, Vector tables) {
    ColumnSet columnSet = getDescriptor();
    cols.addElement(columnSet);
   }

  void setChildren(Expr[] children) {
  }

  abstract void planInternal(CompileContext ctx, int side);

  abstract Cursor openCursor(EvalContext context);

  boolean isUnresolved() {
    return false;
  }

  boolean isTopLevel() {
    return false;
  }

  boolean isCorrelated() {
    return false;
  }

  Query bindTo(CompileContext ctx, ColumnVar ct) {
    QueryError.throwInternalError();
    return null;
  }

  TableObj getTable() {
    return null;
  }

  void visitColumn(ColumnExpr col) {
  }

  void propagateType(ColumnExpr col) {
    if (parentExpr != null) {
      Expr parent = parentExpr;
      parent.flags = TypeInfo.mergeTypes(parent.flags,
                                         TypeInfo.withFlagBit(col.tableRef.ordinal));
    }
  }

  void reportError(AggregateExpr agr) {
    QueryError.throwAggNotValidHere(agr.getPosition());
  }

  /**
   * Uncorrelated results are cached after the first run. Correlated ones, flagged at compile time,
   * run again every time. No rows gives null, and more than one row is an error.
   */
  void evaluate(EvalContext context) {
    boolean isCorr = (flags & 0x40000000) != 0;
    if (isCorr || this.cachedValue == null) {
      context.pushFrame();
      Cursor cursor = this.openCursor(context);
      try {
        if (!cursor.first())
          context.current.setAssignedNull();
        else {
          context.current.setVariant(cursor.getValue(0));
          // The filter of the rows after it writes a variant of its own, not the value read.
          context.pushVariant();
          if (cursor.next())
            QueryError.throwMoreThanOneRow(position);
          context.dropVariants(1);
        }
      } finally {
        cursor.close();
        context.popFrame();
      }

      if (!isCorr) {
        // A separate Variant keeps the cached value apart from context.current.
        this.cachedValue = new Variant();
        this.cachedValue.setVariant(context.current);
        context.addCache(this);
      }
    } else
      context.current.setVariant(this.cachedValue);
  }

  /**
   * The end of the run drops the cached value, so the next execution reads the data again.
   */
  void clearCache() {
    this.cachedValue = null;
  }

  /**
   * True for a table named alone (TABLE t), which a query expression may not follow with a join.
   */
  boolean bareTable;

  /**
   * A SELECT with an INTO list, which only the top level may be.
   */
  boolean isStatement() {
    return false;
  }

  SelectQuery toStatement() {
    return asSelectQuery();
  }

  boolean isSubquery() {
    return false;
  }

  Expr compileWith(CompileContext ctx, int side) {
    // while planning, the enclosing query of the left scope points back to this query
    boolean doTrack = side > -7 || side == -8;
    if (doTrack && ctx.left != null && ctx.left.tableExpr != null)
      ctx.left.tableExpr.parentExpr = this;
    // Resets the flags on each compile, so the correlated bit reflects only this compile.
    flags = 268435456;
    ctx.push(this, side);
    planInternal(ctx, side);
    // A nested context marks the query as correlated, which turns off caching in evaluate.
    if (ctx.isNested())
      flags |= 0x40000000;
    ctx.pop(this, side);

    if (doTrack && ctx.left != null && ctx.left.tableExpr != null)
      ctx.left.tableExpr.parentExpr = null;

    // On these sides the query is used as a scalar value, so it must produce exactly one column.
    if (side > -7) {
      ColumnSet valueColumn = getDescriptor();
      if (valueColumn.columns.length != 1)
        QueryError.throwMustBeSingleColumn(position);
      ctx.current.copyFrom(valueColumn.columns[0].type);
    }
    ctx.current.typeWord = flags;

    // Clears the cache so a recompiled query runs again.
    this.cachedValue = null;
    return this;
  }

  Query(int pos) {
    super(pos);
  }

}
