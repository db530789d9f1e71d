/*
 * Runs a select query as a single-row subquery and copies that row into the query's extra column
 * holders. Compiling requires the select list and the extra columns to have equal counts and sets
 * each holder's mode from the type of the matching select item. Evaluation opens a cursor, assigns
 * null to every holder when there is no row, and raises an error when a second row exists.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class ScalarSubqueryExpr
    extends QueryNode {

  Expr[] args;
  SelectQuery source;

  Expr[] getArgs() {
    return args;
  }

  void writeTo(SqlWriter P, int flags) {
    source.writeTo(P, flags);
  }

  void evaluate(EvalContext ev) {
    Cursor cs = source.openCursor(ev);
    if (!cs.first()) {
      for (int z = 0; z < source.extraColumns.length; z++) {
        source.extraColumns[z].getValueHolder().value.setAssignedNull();
      }
    }
    else {
      for (int z = 0; z < source.extraColumns.length; z++) {
        source.extraColumns[z].getValueHolder().assignValue(cs.getValue(z));
      }
      if (cs.next()) {
        // The cursor is closed here because the throw leaves the method before the later close.
        cs.close();
        QueryError.throwSingleRowHasMoreRows(position);
      }
    }
    cs.close();
  }

  Expr compileWith(CompileContext cx, int gs) {
    source.compileWith(cx, -7);
    if (source.selectList.length != source.extraColumns.length) {
      QueryError.throwMismatchIntoParamCount(position, source.selectList.length, source.extraColumns.length);
    }
    for (int z = 0; z < source.extraColumns.length; z++) {
      source.extraColumns[z].getValueHolder().setMode(source.selectList[z].asGroup().getType().typeCode, false);
    }
    return this;
  }

  ScalarSubqueryExpr(int op, SelectQuery xs, ExprList w) {
    super(op);
    source = xs;
    args = ExprList.toExprArray(w);
  }

}
