package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlIndexCursor;
import com.borland.dx.dataset.Variant;

/**
 * Index nested-loop join with a residual condition. For an outer join, a driving row that no inner
 * row matches is returned once with the inner columns null.
 */
class IndexJoinCursor extends com.borland.datastore.IndexJoinCursor implements ValueProvider {
  private EvalContext context;
  private Expr residual;
  private boolean outer;
  private boolean matched;
  private boolean nulled;

  /**
   * This cursor has no aggregate values.
   */
  public Variant getAggValue(int ordinal) {
    QueryError.throwInternalError();
    return null;
  }

  public Variant getValue(ColumnVar column) {
    return getValue(column.offset);
  }

  private boolean passes() {
    if (residual == null)
      return true;
    context.setFrame((ValueProvider) this);
    residual.evaluate(context);
    // A null result counts as false, so a residual that is unknown drops the row.
    return !context.current.isNull() && context.current.getBoolean();
  }

  /**
   * Moves to the first inner row of the current driving row that passes the residual, or to the
   * null-extended row of an outer join.
   */
  private boolean startRow() {
    // next reads matched to decide whether more inner rows of this driving row remain. A
    // null-extended row leaves it false.
    matched = false;
    if (seekInner()) {
      do {
        if (passes()) {
          matched = true;
          return true;
        }
      } while (inner.next());
    }
    return nullRow();
  }

  private boolean nullRow() {
    if (!outer)
      return false;
    // The inner columns read null until first or next clears them.
    SqlHelp.setNullValues(inner, true);
    nulled = true;
    return true;
  }

  public boolean first() {
    // The previous null-extension is undone first, or the inner columns would stay null on the
    // next match.
    if (nulled) {
      SqlHelp.setNullValues(inner, false);
      nulled = false;
    }
    if (!cursors[0].first())
      return false;
    do {
      if (startRow())
        return true;
    } while (cursors[0].next());
    return false;
  }

  public boolean next() {
    if (nulled) {
      SqlHelp.setNullValues(inner, false);
      nulled = false;
    }
    else if (matched) {
      // More inner rows exist only after a real match. A null-extended row has none, so the driver
      // advances.
      while (inner.next()) {
        if (passes())
          return true;
      }
    }
    while (cursors[0].next()) {
      if (startRow())
        return true;
    }
    return false;
  }

  IndexJoinCursor(EvalContext context, Cursor driver, boolean outer, SqlIndexCursor inner, int[] keyOffsets,
                  Expr residual) {
    super(driver, inner, keyOffsets);
    this.context = context;
    this.outer = outer;
    this.residual = residual;
  }
}
