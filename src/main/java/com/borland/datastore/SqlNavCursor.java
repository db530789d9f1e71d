package com.borland.datastore;

/**
 * Base of the cursors the SQL planner builds over one table (SqlIndexCursor, SqlLocateCursor).
 * The planner keeps them between executions of a statement and reuses them, so close() leaves a
 * cached cursor open; closeCached() closes it for good.
 */
public abstract class SqlNavCursor extends Cursor {
  /** At most one row can match. */
  public boolean isUnique;
  /** The cursor reads rows by internal row number. */
  public boolean isIR;
  /** The last range found no row. */
  public boolean isEmpty;
  /** Rows are read shared with other cursors of the statement. */
  public boolean share;
  /** Positions, in the planner's filter list, of the filters this cursor's keys use. */
  public int[] exprIndexes;
  /** The planner's index candidates, kept with the cursor for its next use. */
  public Object[] candidates;

  /**
   * This cursor as an index range cursor, or null.
   */
  public SqlIndexCursor sqlIndexCursor() {
    return null;
  }

  /**
   * This cursor as a locate cursor, or null.
   */
  public SqlLocateCursor sqlLocateCursor() {
    return null;
  }

  /**
   * Closes a cursor the planner kept: bit 8 of stateFlags lets close() through.
   */
  public void closeCached() {
    // The flag is not cleared here and stays set after the close.
    stateFlags |= 8;
    close();
  }
}
