/*
 * Base for query nodes, with defaults for subclasses to override: no arguments, every row matches,
 * not correlated, no cursors, cardinality -1 for unknown, and kind 0.
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;

public abstract class QueryNode
    extends Expr {
  @Override
  QueryNode asParsed() { return this; }

  Expr[] getArgs() { return null; }

  boolean isMatch(EvalContext ec) { return true; }

  boolean isCorrelated() { return false; }

  Cursor openCursor() { return null; }

  Cursor openSubCursor() { return null; }

  long getCardinality() { return -1; }

  int getKind() { return 0; }

  QueryNode(int position) {
    super(position);
  }
}
