/*
 * Describes one candidate index during planning: its DirectIndex, the number of key columns
 * matched and their column numbers, and the predicate expressions gathered for it in a pooled
 * ExprList.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.DirectIndex;

class IndexBlock {
  ExprList exprs;
  boolean unique;
  boolean descending;

  int keyCount;
  int[] keyColumns;
  DirectIndex index;

  int depth;
  /**
   * Cleared when a key column is bound by a range rather than an equality.
   */
  boolean allBound;
  /**
   * More matched keys wins; otherwise an index with fewer sort keys wins whatever the keyCounts,
   * e.g. 2 matched keys on a 3-key sort beats 2 on a 4-key sort.
   */
  final boolean isPreferredOver(IndexBlock that) {
    if (this.keyCount > that.keyCount) {
      return true;
    }
    if (this.index.getSort().getKeys().length < that.index.getSort().getKeys().length) {
      return true;
    }
    return false;
  }

  /**
   * Compares only the common prefix, so [1, 2] and [1, 2, 5] match.
   */
  final boolean keysMatch(IndexBlock that) {
    int count = Math.min(this.keyCount, that.keyCount);
    for (int i = 0; i < count; ++i)
      if (this.keyColumns[i] != that.keyColumns[i])
        return false;
    return true;
  }

  final void addExpr(Expr expr) {
    if (this.exprs == null)
      this.exprs = ExprList.acquire();
    this.exprs.add(expr);
  }

  /**
   * A larger array is allocated without copying, so existing key columns are lost.
   */
  final void ensureKeyCapacity(int requiredCapacity) {
    if (this.keyColumns == null || this.keyColumns.length < requiredCapacity)
      this.keyColumns = new int[requiredCapacity];
  }

  /**
   * Releasing the list and nulling the field makes the next addExpr acquire a fresh one.
   */
  final void clearExprs() {
    if (exprs != null) {
      this.exprs.release();
      this.exprs = null;
    }
  }

  final void reset() {
    this.clearExprs();
  }
}
