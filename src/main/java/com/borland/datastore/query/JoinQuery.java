package com.borland.datastore.query;

import com.borland.datastore.Cursor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A join of two queries; operator 140 writes no join-type keyword, and a USING column list or a
 * where condition gives the join predicate.
 */
class JoinQuery extends Query {
  Query left, right;
  int operator;
  boolean all;
  ColumnSet cachedColumns;
  private Hashtable columnMap;
  private ColumnVarList joinColumns;
  private boolean hasSetOperation;
  Expr[] columns;
  Expr where;

  JoinQuery asJoin() {
    return this;
  }

  void writeTo(SqlWriter sw, int pI) {
    writeOpen(sw, pI, 2);
    left.writeTo(sw, 3);
    if (all)
      sw.appendCode(143);
    if (operator != 140)
      sw.appendCode(operator);
    sw.appendCode(136);
    right.writeTo(sw, 3);
    // A where condition is written in place of the column list, because bindColumnPairs folds the
    // columns into it.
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
    writeClose(sw, pI, 2);
  }

  InternedString getAlias() {
    return null;
  }

  ColumnSet getRowDesc() {
    return cachedColumns;
  }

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
   * Opcodes 137 and 138 generate one side as inner and 139 both; the other operators add nothing
   * here.
   */
  void buildPlan(PlanBuilder pb) {
    switch (operator) {
      case 137:
        right.generateInner(pb);
        break;
      case 138:
        left.generateInner(pb);
        break;
      case 139:
        generateInner(pb);
        break;
      default:
        break;
    }
    left.buildPlan(pb);
    right.buildPlan(pb);
    if (where != null) {
      // When aggregating, the join condition is deferred and not planned at once.
      if (pb.aggregating)
        pb.addDeferred(where);
      else
        where.buildPlan(pb);
    }
  }

  void generateInner(PlanBuilder pb) {
    left.generateInner(pb);
    right.generateInner(pb);
  }

  void buildJoin(JoinBuilder jb) {
    left.buildJoin(jb);
    right.buildJoin(jb);
    ColumnSet l = left.getRowDesc();
    ColumnSet r = right.getRowDesc();
    jb.addJoin(l.columns[0].source, r.columns[0].source, operator, where);
  }

  boolean isSelect() {
    return true;
  }

  void planQuery(CompileContext c, int fI) {
    // Planning runs once unless a replan is asked for; the maps are cleared first so a replan
    // rebuilds them and does not append.
    if ((cachedColumns == null) || c.replan) {
      if (operator != 140)
        hasSetOperation = true;
      columnMap = null;
      joinColumns = null;
      left.plan(c, -9);
      right.plan(c, -9);
      ColumnSet l = left.getRowDesc();
      ColumnSet r = right.getRowDesc();
      // With all set, the column list becomes every name found on both sides, replacing any given
      // list.
      if (all)
        collectKeyColumns(c, l, r);
      if (columns != null)
        bindColumnPairs(c, l, r);
      if (where != null) {
        where = where.plan(c, 11);
        if (!c.topIs(11))
          QueryError.invalidOperand(position, 87, c.peek(0));
      }
      cachedColumns = new ColumnSet(InternedString.SUBTABLE_MARKER,this, l, r, joinColumns, columnMap);
    }
    if (hasSetOperation) {
      c.outerJoin = true;
    }
  }

  /**
   * Left columns are cast to NamedColumnVar, so every left column is assumed to carry a name.
   */
  private final void collectKeyColumns(CompileContext c, ColumnSet l, ColumnSet r) {
    ExprList keys = ExprList.create();
    for (int i = 0; i < l.columns.length; i++) {
      NamedColumnVar clv = (NamedColumnVar) l.columns[i];
      InternedString cn = clv.name;
      if (r.find(cn) != null)
        keys.add(c.builder.column(position, cn, null, null, null));
    }
    columns = ExprList.toArray(keys);
  }

  private final void bindColumnPairs(CompileContext c, ColumnSet l, ColumnSet r) {
    for (int i = 0; i < columns.length; i++) {
      ColumnExpr lce = columns[i].asColumnExpr();
      ColumnVar lv = l.find(lce.name);
      ColumnVar rv = r.find(lce.name);
      
      if (lv == null)
        QueryError.missingLeftColumn(lce.position, lce.name);
      if (rv == null)
        QueryError.missingRightColumn(lce.position, lce.name);
      ColumnExpr rce = c.builder.column(position, lce.name, null, null, null).asColumnExpr();
      lce.columnVar = lv;
      rce.columnVar = rv;
      lce.query = left;
      rce.query = right;
      Expr wc = c.builder.compare(position, 27, lce, rce);
      
      where = (where == null) ? wc : c.builder.and(position, where, wc);
      if (columnMap == null) {
        columnMap = c.newTable();
        joinColumns = new ColumnVarList(6);
      }
      columnMap.put(lv.column.getColumnName(), lv);

      // The column kept in the result depends on the join type: 137 and 140 keep the left one, 138
      // keeps the right one linked to the left, and 139 keeps a coalesce of both.
      switch (operator) {
        case 137:
        case 140:
          joinColumns.add(lv);
          break;
        case 138:
          c.columnLinks.link(lv, rv);
          joinColumns.add(rv);
          break;
        case 139: {
          ColumnVar merged = ColumnVar.create(position, c.builder.coalesce(position, ExprList.of(new Expr[]{lce,rce})), ((NamedColumnVar) lv).name, lv.typeInfo);
          c.columnLinks.register(merged, true);
          c.columnLinks.link(lv, merged);
          joinColumns.add(merged);
          break;
        }
        default:
          QueryError.throwInternalError();
          break;
      }
    }
  }

  void propagateLevel(int level) {
    left.propagateLevel(level);
    right.propagateLevel(level);
    where.propagateLevel(level);
  }

  JoinQuery(int p,boolean a, int ot, Query l, Query r, ExprList ce, Expr wh) {
    super(p);
    all = a;
    operator = ot;
    left = l;
    right = r;
    columns = ExprList.toArray(ce);
    where = wh;
  }

}
