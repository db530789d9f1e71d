/*
 * A query built from a list of expressions, one per output value, written as a parenthesised
 * comma-separated list in which a null entry is written as code 108. It opens an ExprCalcCursor
 * only when a Column was supplied. Built from an ExprList it has none, so openCursor returns null;
 * planning it is always an internal error.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;

class SelectColumns
    extends Query {
  @Override
  SelectColumns asColumn() { return this; }

  void accept(QueryPlanner planner) {}

  Cursor openCursor(EvalContext ec) {
    return (column == null) ? null : new ExprCalcCursor(ec, column, exprs);
  }

  InternedString getToken() { return null; }

  ColumnSet getDescriptor() { return null; }

  @Override
  void writeTo(SqlWriter writer, int rank) {
    writer.appendCode(109);
    writer.appendCode(13);
    for (int ii = 0; ii < exprs.length; ii++) {
      if (ii > 0)
        writer.appendCode(11);
      if (exprs[ii] == null)
        writer.appendCode(108);
      else
        exprs[ii].writeTo(writer, 0);
    }
    writer.appendCode(14);
  }

  @Override
  void planInternal(CompileContext ctx, int ppt) {
    QueryError.throwInternalError();
  }

  Column column;
  Expr[] exprs;

  SelectColumns(int position, Column column, Expr[] exprs) {
    super(position);
    this.column = column;
    this.exprs = exprs;
  }

  SelectColumns(int position, ExprList list) {
    super(position);
    this.exprs = ExprList.toExprArray(list);
  }
}
