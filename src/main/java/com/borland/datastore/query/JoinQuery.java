/*
 * Joins or combines two subqueries. planInternal compiles both sides, ANDs the named join columns
 * into where, compiles where as type 11 and caches the column set that getDescriptor returns.
 * accept(PlanBuilder) visits the sides and the condition, and accept(QueryPlanner) passes both
 * sides and where to joinTables.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

import java.util.Hashtable;
import java.util.Vector;

class JoinQuery extends Query {
  Query left, right;
  int operator;
  boolean all;
  ColumnSet cachedColumns;
  private Hashtable columnMap;
  private TdList joinColumns;
  private boolean hasSetOperation;
  Expr[] columns;
  Expr where;

  JoinQuery asJoinQuery() {
    return this;
  }

  /**
   * When both where and a column list exist, only where is written; after planInternal the column
   * pairs already live in where.
   */
  void writeTo(SqlWriter sw, int pI) {
    writeCastIfGreater(sw, pI, 2);
    left.writeTo(sw, 3);
    if (all)
      sw.appendCode(143);
    if (operator != 140)
      sw.appendCode(operator);
    sw.appendCode(136);
    right.writeTo(sw, 3);
    if (where != null) {
      sw.appendCode(87);
      where.writeTo(sw, 0);
    }
    else if (columns != null) {
      sw.appendCode(144);
      sw.appendCode(13);
      for (int i = 0; i < columns.length; i++) {
        if (i > 0)
          sw.appendCode(11);
        columns[i].writeTo(sw, 0);
      }
      sw.appendCode(14);
    }
    writeNotIfGreater(sw, pI, 2);
  }

  InternedString getToken() {
    return null;
  }

  ColumnSet getDescriptor() {
    return cachedColumns;
  }

  /**
   * A join is never opened directly; asking it for a cursor is an internal error.
   */
  Cursor openCursor(EvalContext c){
    QueryError.throwInternalError();
    return null;
  }

  void collectColumns(Vector tables, Vector columns) {
    left.collectColumns(tables, columns);
    right.collectColumns(tables, columns);
  }

  boolean isCursorable() {
    return true;
  }

  /**
   * Operators 137, 138 and 139 first give a base visit to the right side, the left side or both; a
   * full visit of both sides follows.
   */
  void accept(PlanBuilder pb) {
    switch (operator) {
      case 137:
        right.acceptVisitorBase(pb);
        break;
      case 138:
        left.acceptVisitorBase(pb);
        break;
      case 139:
        acceptVisitorBase(pb);
        break;
      default:
        break;
    }
    left.accept(pb);
    right.accept(pb);
    // An outer join's condition is applied by QueryPlanner.joinTables alone, never as a filter.
    if (where != null && operator == 140) {
      if (pb.aggregating)
        pb.addDeferred(where);
      else
        where.accept(pb);
    }
  }

  void acceptVisitorBase(PlanBuilder pb) {
    left.acceptVisitorBase(pb);
    right.acceptVisitorBase(pb);
  }

  void accept(QueryPlanner jb) {
    left.accept(jb);
    right.accept(jb);
    ColumnSet l = left.getDescriptor();
    ColumnSet r = right.getDescriptor();
    // Each side's table is named by the ordinal of its first descriptor column.
    jb.joinTables(l.columns[0].ordinal, r.columns[0].ordinal, operator, where);
  }

  boolean isSelect() {
    return true;
  }

  void planInternal(CompileContext c, int fI) {
    // Recompiles only on first use or when the context is enabled; the join maps are cleared so
    // rebinding starts fresh.
    if ((cachedColumns == null) || c.enabled) {
      if (operator != 140)
        hasSetOperation = true;
      columnMap = null;
      joinColumns = null;
      left.compileWith(c, -9);
      right.compileWith(c, -9);
      ColumnSet l = left.getDescriptor();
      ColumnSet r = right.getDescriptor();
      // collectKeyColumns replaces the column list, so it must run before bindColumnPairs uses it.
      if (all)
        collectKeyColumns(c, l, r);
      if (columns != null)
        bindColumnPairs(c, l, r);
      if (where != null) {
        where = where.compileWith(c, 11);
        if (!c.matchOne(11))
          QueryError.throwWrongOperatorType(position, 87, c.slotAt(0));
      }
      cachedColumns = new ColumnSet(InternedString.SUBTABLE_MARKER,this, l, r, joinColumns, columnMap);
    }
    // Outside the recompile branch, so a cached non-140 join still marks the context finished on
    // each call.
    if (hasSetOperation) {
      c.finished = true;
    }
  }

  /**
   * Left columns are cast to ColumnVar, so every left column is assumed to carry a name.
   */
  private final void collectKeyColumns(CompileContext c, ColumnSet l, ColumnSet r) {
    // Keeps the left names that the right side also has, in left order; e.g. left A, B, C and
    // right B, C, D give B and C.
    ExprList keys = ExprList.acquire();
    for (int i = 0; i < l.columns.length; i++) {
      ColumnVar clv = l.columns[i];
      InternedString cn = clv.alias;
      if (r.findColumn(cn) != null)
        keys.add(c.session.columnRef(position, cn, null, null, null));
    }
    columns = ExprList.toExprArray(keys);
  }

  /**
   * Each named column must exist on both sides, or an error names the missing side. A new right
   * reference is made and each reference is bound to its side. Then left = right is ANDed into
   * where; e.g. B and C with no where give (B=B) AND (C=C).
   */
  private final void bindColumnPairs(CompileContext c, ColumnSet l, ColumnSet r) {
    for (int i = 0; i < columns.length; i++) {
      ColumnExpr lce = columns[i].getResultSpec();
      ColumnVar lv = l.findColumn(lce.columnName);
      ColumnVar rv = r.findColumn(lce.columnName);
      
      if (lv == null)
        QueryError.throwColumnNotInLeftRef(lce.position, lce.columnName);
      if (rv == null)
        QueryError.throwColumnNotInRightRef(lce.position, lce.columnName);
      ColumnExpr rce = c.session.columnRef(position, lce.columnName, null, null, null).getResultSpec();
      lce.tableRef = lv;
      rce.tableRef = rv;
      lce.correspondingTableExpr = left;
      rce.correspondingTableExpr = right;
      Expr wc = c.session.comparison(position, 27, lce, rce);
      
      where = (where == null) ? wc : c.session.and(position, where, wc);
      if (columnMap == null) {
        columnMap = c.getResultMap();
        joinColumns = new TdList(6);
      }
      columnMap.put(lv.column.getColumnName(), lv);

      // 137 and 140 keep the left column, and 138 puts the right column in the left one's place in
      // c.right. 139 puts a coalesce of both there instead.
      switch (operator) {
        case 137:
        case 140:
          joinColumns.add(lv);
          break;
        case 138:
          c.right.replaceEntry(lv, rv);
          joinColumns.add(rv);
          break;
        case 139: {
          ColumnVar merged = ColumnVar.create(position, c.session.coalesce(position, ExprList.wrap(new Expr[]{lce,rce})), lv.alias, lv.type);
          c.right.addEntry(merged, true);
          c.right.replaceEntry(lv, merged);
          joinColumns.add(merged);
          break;
        }
        default:
          QueryError.throwInternalError();
          break;
      }
    }
  }

  void setIndex(int level) {
    left.setIndex(level);
    right.setIndex(level);
    if (where != null)
      where.setIndex(level);
  }

  JoinQuery(int p,boolean a, int ot, Query l, Query r, ExprList ce, Expr wh) {
    super(p);
    all = a;
    operator = ot;
    left = l;
    right = r;
    columns = ExprList.toExprArray(ce);
    where = wh;
  }

}
