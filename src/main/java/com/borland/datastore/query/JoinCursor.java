/*
 * Joins two cursors as a left outer join: each left row is paired with every right row that passes
 * the join condition, and a left row with no such right row is emitted once with its right-side
 * columns null. The fields matched, leftNull and computing carry the scan state between next(),
 * first(), compute() and getValue().
 */
package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

class JoinCursor extends FilteredCursor {
  Cursor rightCursor;
  Cursor leftCursor;
  int leftColumnCount;
  boolean matched;
  boolean leftNull;
  boolean computing;

  JoinCursor(EvalContext executionContext
              , Cursor lCursor
              , Cursor rCursor
              , Ast joinConditionAst) {
    super(executionContext, lCursor, rCursor, joinConditionAst);
    leftCursor = lCursor;
    rightCursor = rCursor;
    leftColumnCount = leftCursor.getColumnCount();
  }
  
  public Variant getValue(int col) {
    // Right-side columns read as null unless matched or while the
    // join condition is being computed.
    if (computing || matched || col < leftColumnCount) {
      return super.getValue(col);
    }
    return Variant.nullVariant;
  }
  
  protected final boolean compute() {
    if (condition != null) {
      context.setFrame((ValueProvider) this);
      // Setting computing lets getValue expose right-side columns while the condition runs, since
      // matched is still false before the first match for a left row.
      computing = true;
      condition.evaluate(context);
      computing = false;
      if (!context.current.getBoolean()) {
        return false;
      }
    }
    matched = true;
    return true;
  }
  
  public boolean next() {
    do {
      if (leftNull || !rightCursor.next()) {
        
        if (!leftNull && !matched) { // No match for this left row: emit it with nulls
          SqlHelp.setNullValues(rightCursor, true);
          leftNull = true;
          return true;
        }
        else {
          // Leaving a null-padded row: the right cursor's null mode is switched off before the
          // left cursor advances and the right cursor is rewound.
          if (leftNull) {
            SqlHelp.setNullValues(rightCursor, false);
          }
          if (!leftCursor.next()) {
            return false;
          }
          matched = false;
          leftNull = false;
          if (!rightCursor.first()) {
            SqlHelp.setNullValues(rightCursor, true);
            leftNull = true;
            return true;
          }
        }
      }
    } while (!compute());

    return true;
  }
  
  public boolean first() {
    if (leftNull) {
      SqlHelp.setNullValues(rightCursor, false);
    }
    matched = false;
    leftNull = false;
    if (!leftCursor.first()) {
      return false;
    }
    if (!rightCursor.first()) {
      SqlHelp.setNullValues(rightCursor, true);
      leftNull = true;
      return true;
    }
    else {
      // If the first right row fails the condition, next() keeps scanning from there.
      return compute() ? true : next();
    }
  }
  
}
