package com.borland.datastore.query;

/**
 * Base of the INSERT statements: the target table, the target column list (null for all columns
 * in table order), the values and the statement parameters.
 */
abstract class DmlStatement extends QueryNode {
  Query table;
  Expr[] targets;
  Query values;
  Expr[] args;
  /**
   * Only the count from the last evaluate is kept, and getKind returns it.
   */
  int updateCount;

  Expr[] getArgs() {
    return args;
  }

  /**
   * The number of rows the last evaluate inserted.
   */
  int getKind() {
    return updateCount;
  }

  /**
   * One entry per table column, 1 where the target list names the column. A column named twice,
   * or the internal row, is an error.
   */
  byte[] columnMask() {
    return InsertSelect.buildColumnMask(table, targets);
  }

  /**
   * The pending list becomes args, the statement parameters, which getArgs hands out as the same
   * array.
   */
  DmlStatement(int p, Query table, ExprList targets, Query values, ExprList pending) {
    super(p);
    this.table = table;
    this.targets = ExprList.toExprArray(targets);
    this.values = values;
    this.args = ExprList.toExprArray(pending);
  }
}
