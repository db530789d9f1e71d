/*
 * Extends the merge outer join cursor with an optional where condition evaluated on each current
 * row, and serves column values to expressions as a ValueProvider. Column variables are read by
 * their offset; asking for an aggregate value is an internal error.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlMergeOuterJoinCursor;
import com.borland.dx.dataset.Variant;

class QueryMergeOuterJoinCursor
    extends SqlMergeOuterJoinCursor implements ValueProvider {
  public Variant getAggValue(int ordinal) {
    QueryError.throwInternalError();
    return null;
  }

  public Variant getValue(ColumnVar column) {
    return getValue(column.offset);
  }

  protected boolean calcWhereClause() {
    if (where == null)
      return true;
    // Pointing the context's frame at this cursor lets column references in the condition read its
    // current row through getValue.
    ec.setFrame((ValueProvider) this);
    where.evaluate(ec);
    return ec.current.getBoolean();
  }

  QueryMergeOuterJoinCursor(EvalContext ec, Cursor left, Cursor right, int keyCount, boolean leftOuter,
                            boolean rightOuter, boolean leftUnique, boolean rightUnique, int[] leftKeys,
                            int[] rightKeys, Ast where) {
    super(left, right, keyCount, leftOuter, rightOuter, leftUnique, rightUnique, leftKeys, rightKeys);
    this.ec = ec;
    this.where = where;
  }

  private Ast where;
  private EvalContext ec;
}
