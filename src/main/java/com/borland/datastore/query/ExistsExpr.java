/*
 * Tests whether a subquery yields at least one row, by opening its cursor and calling first. When
 * the compiled type word lacks the 0x40000000 bit, the subquery is treated as uncorrelated. Its
 * result is then kept after the first run and registered with the context, so clearCache can force
 * a rerun.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

class ExistsExpr
    extends Expr {
  void writeTo(SqlWriter writer, int rank) {
    writer.appendCode(156);
    writer.appendCode(13);
    query.writeTo(writer, 0);
    writer.appendCode(14);
  }

  void evaluate(EvalContext ec) {
    // An uncorrelated subquery is run only once.
    if (correlated || !evaluated) {
      // The subquery runs in its own frame, and both the cursor and the frame are released even if
      // opening or positioning throws.
      ec.pushFrame();
      try {
        Cursor cursor = query.openCursor(ec);
        try {
          result = cursor.first();
          evaluated = true;
          if (!correlated) ec.addCache(this);
        } finally {
          cursor.close();
        }
      } finally {
        ec.popFrame();
      }
    }

    ec.current.setBoolean(result);
  }

  Expr compileWith(CompileContext ctx, int context) {
    query.compileWith(ctx, -8);
    correlated = (ctx.current.typeWord & 0x40000000) != 0;

    evaluated = false;
    ctx.current.setType(11);
    // The 0x40000000 bit is cleared from the type word left for the enclosing expression, so the
    // subquery's correlation does not carry upward.
    ctx.current.typeWord = flags = ctx.current.typeWord & 0xbfffffff;
    return this;
  }

  void clearCache() {
    evaluated = false;
  }

  void setIndex(int index) {
    query.setIndex(index);
  }

  @Override
  Expr childAt(int ordinal)  { return (ordinal == 0) ? query : null; }

  @Override
  int childCount() { return 1; }

  ExistsExpr(int position, Query query) {
    super(position);
    this.query = query;
  }

  Query query;
  private boolean correlated, result;
  private boolean evaluated;
}
