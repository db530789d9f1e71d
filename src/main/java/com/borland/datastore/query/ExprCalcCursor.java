/*
 * Presents an array of expressions as a single-column cursor with one row per expression. Each
 * row's value comes from evaluating that expression through the shared EvalContext when the cursor
 * moves onto it.
 */
package com.borland.datastore.query;

import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * Calculate each expression in the expression array and return the results as
 * values in the rows.
 *
 * @see EvalContext
 */
class ExprCalcCursor extends SqlCalcCursor {
  private Expr[] exprs;
  private EvalContext evalContext;
  private Column column;
  /**
   * The index of the current expression; first sets it to -1 so that next lands on 0.
   */
  private int rowIndex;

  ExprCalcCursor(EvalContext connectedContext, Column column, Expr[] exprs) {
    this.evalContext = connectedContext;
    this.column = column;
    this.exprs = exprs;
    Column[] cols = new Column[] { this.column };
    super.init(connectedContext.connection, null, new int[] { -1 }, 1, cols, false);
    connectedContext.sqlHelp.setBlobUser(this);
  }

  /**
   * Only one column exists, so ordinal is ignored; the value is whatever the expression leaves in
   * the context's current variant.
   */
  public void calc(int ordinal, Variant value) {
    exprs[rowIndex].evaluate(evalContext);
    value.setVariant(evalContext.current);
  }

  public boolean next() {

    ++rowIndex;
    // Moving past the last expression returns false, so an empty array yields no rows.
    if (exprs.length <= rowIndex)
      return false;
    calc();
    return true;
  }

  public boolean first() {
    rowIndex = -1;
    return next();
  }

  public Column[] getColumns() {
    return new Column[] { this.column };
  }
}
