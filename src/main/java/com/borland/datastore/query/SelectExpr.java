/*
 * Statement node that wraps a source query with sort keys held in groupExprs. compileWith makes
 * sure the source is a SelectQuery, compiles it, checks whether it rests on a table, and turns
 * each key into an OrderKey with a column ordinal. evaluate opens the source cursor, sorts it when
 * there are keys, copies it into a temporary result unless it is already a table, and stores the
 * result in resultCursor. openCursor and openSubCursor only return that stored cursor, so evaluate
 * must run first.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class SelectExpr extends QueryNode {
    boolean isFlat;

    /**
     * True when the source resolves to a table; isCorrelated reports it.
     */
    boolean tableBacked;

    /**
     * Hidden column count of a SelectQuery source, passed on to the sort; 0 for other sources.
     */
    int baseCount;

    Query source;

    Expr[] groupExprs;

    Expr[] orderExprs;

    Cursor resultCursor;

    /**
     * Set when the source's DISTINCT is moved into the sort step.
     */
    boolean groupUpdated;

    @Override
	SelectExpr getStatementInfo() {
        return this;
    }

    @Override
	Expr[] getArgs() {
        return orderExprs;
    }

	ColumnSet getSourceDef() {
        return source.getDescriptor();
    }

    @Override
	boolean isMatch(EvalContext op) {
        // True when the statement was built with flatness 0.
        return isFlat;
    }

    @Override
	void writeTo(SqlWriter sqlWriter, int priecedence) {
        source.writeTo(sqlWriter, priecedence);
        if (groupExprs != null) {
            sqlWriter.appendCode(102);
            sqlWriter.appendCode(93);
            for (int i = 0; i < groupExprs.length; i++) {
                if (i > 0) {
                    sqlWriter.appendCode(11);
                }
                groupExprs[i].writeTo(sqlWriter, 0);
            }
        }

        if (!isFlat) {
            sqlWriter.appendCode(61);
            sqlWriter.appendCode(105);
        }
    }

    private void resolveGroupExprs(CompileContext op) {
        ColumnSet cs = null;
        // The number of columns an ordinal may name: the select list length, or the descriptor's
        // column count.
        SelectQuery el = source.asSelectQuery();

        int size;
        int start = 0;
        if (el != null) {
            size = (el.selectList).length;
            baseCount = el.hiddenCount;
        } else {
            cs = source.getDescriptor();
            size = cs.columns.length;
        }

        ExprList aggregates = ExprList.acquire();
        for (int i = 0; i < groupExprs.length; i++) {
            Expr aggExpr = groupExprs[i];
            if (aggExpr == null) {
                continue;
            }
            OrderKey key = aggExpr.asAggregate();
            // A key given by ordinal must lie in 1..size; for example ordinal 4 with size 3 is
            // rejected.
            if (key.expr == null || key.columnNumber != 0) {
                if (key.columnNumber < 1 || key.columnNumber > size) {
                    QueryError.throwBadOrdinal(key.position, key.columnNumber);
                }
            } else {
                // An expression key must be a plain column reference.
                ColumnExpr columnExpr = key.expr.getResultSpec();
                if (columnExpr == null) {
                    QueryError.throwInvalidOrderByExpr(key.position);
                }
                if (columnExpr.tableName == null && columnExpr.alias == null) {
                    // The position is 1-based, so a non-positive result leaves columnNumber at 0,
                    // which is reported just below.
                    int index = 1 + cs.indexOfAlias(columnExpr.columnName);
                    if (index > 0) {
                        key.expr = null;
                        key.columnNumber = index;
                    }
                }
                if (key.columnNumber == 0) {
                    QueryError.throwInvalidColumnName(key.position, columnExpr.columnName);
                }
            }
            aggregates.add(key);
        }

        // DISTINCT is cleared on the select and handled by the sort cursor instead.
        if (el != null && el.distinct) {
            groupUpdated = true;
            el.distinct = false;
        }

        // Left null when no non-null keys remain, which makes evaluate skip sorting.
        groupExprs = aggregates.size > 0 ? ExprList.toExprArray(aggregates) : null;
    }

    @Override
	boolean isCorrelated() {
        return tableBacked;
    }

    @Override
  int getKind() {
        return -1;
    }

    @Override
    Cursor openCursor() {
        return resultCursor;
    }

    @Override
    Cursor openSubCursor() {
        return resultCursor;
    }

    @Override
	void evaluate(EvalContext ctxt) {
        // Tables are locked and the blob helper is prepared before the source is opened.
        ctxt.state.lockTables(true);
        ctxt.sqlHelp.mkBlob();
        // Cleared first, so a failure while opening leaves no stale cursor.
        resultCursor = null;
        Cursor result = source.openCursor(ctxt);
        if (groupExprs != null) {
            result = CursorSink.buildSortCursor(ctxt, result, groupExprs, groupUpdated, baseCount, true);
        }
        // Non-table results are copied into a temporary result, so resultCursor is always
        // table-backed.
        if (!result.isTable()) {
            result = ctxt.state.openTempResult(ctxt, result, true, true);
        }
        resultCursor = result;
    }

    @Override
	Expr compileWith(CompileContext op, int code) {
        if (source.asSelectQuery() == null) {
            source = wrapSource(source);
        }
        // The keys are handed to the source before it compiles.
        source.setChildren(groupExprs);
        source.compileWith(op, -7);

        resolveTable(op);

        // Runs after the source is compiled, because it reads the source's select list and hidden
        // count.
        if (groupExprs != null) {
            resolveGroupExprs(op);
        }
        return this;
    }

    Query wrapSource(Query x) {
        // A SelectQuery with an empty select list and the original query as its only source.
        SelectQuery el = new SelectQuery(position, false, null, null, null, null, null, null);
        el.sources = new Query[]{x};
        el.selectList = new Expr[0];
        return el;
    }

    private void resolveTable(CompileContext op) {
        TableObj table = source.getTable();
        tableBacked = table != null;
        // An updatable statement over a table rebinds the source to include the table's extra
        // column.
        if (tableBacked && op.state.mkUpdateable) {
            source = source.bindTo(op, table.getExtraColumn());
        }
    }

    SelectExpr(int pos, Query selecta, ExprList grouping, int flatness, ExprList order) {
        super(pos);

        source = selecta;
        groupExprs = ExprList.toExprArray(grouping);
        isFlat = flatness == 0;
        orderExprs = ExprList.toExprArray(order);
    }
}
