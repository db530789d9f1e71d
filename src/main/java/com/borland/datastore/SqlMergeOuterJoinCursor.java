package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.util.BitSet;

/**
 * Outer join of two cursors sorted on their join keys: the first keyCount sort keys of each must
 * be equal, and the condition of calcWhereClause must hold. The row is the left columns followed
 * by the right ones (leftKeys and rightKeys are the columns each side shows). Left rows without a
 * match come out with the right columns null when keepLeft is set; right rows without a match
 * follow at the end, with the left columns null, when keepRight is set. A null key matches
 * nothing. Each left row is paired by a scan of the right cursor.
 */
public class SqlMergeOuterJoinCursor extends SqlCrossProductCursor {
  protected Cursor left, right;
  protected int keyCount;
  protected boolean leftOuter, rightOuter, leftUnique, rightUnique;
  protected int[] leftKeys, rightKeys;

  private int phase;
  private int rightPos;
  private boolean leftMatched;
  private boolean rightNulled, leftNulled;
  /**
   * Bit n is set when right row n, counted from 0 per pass, was paired; the right-only pass skips
   * those rows.
   */
  private BitSet rightMatched = new BitSet();

  /**
   * The residual condition on the paired row; a subclass supplies it.
   */
  protected boolean calcWhereClause() {
    return true;
  }

  private boolean keysEqual() {
    for (int i = 0; i < keyCount; i++) {
      Variant l = SortedCursor.keyOf(left, i);
      Variant r = SortedCursor.keyOf(right, i);
      // A null on either side never matches, not even a null on both.
      if (l.isNull() || r.isNull() || !l.equals(r))
        return false;
    }
    return true;
  }

  private boolean advanceRight() {
    if (rightPos < 0 ? !right.first() : !right.next())
      return false;
    // rightPos is the 0-based number of the current right row.
    rightPos++;
    return true;
  }

  private void clearNulls() {
    if (rightNulled) {
      SqlHelp.setNullValues(right, false);
      rightNulled = false;
    }
    if (leftNulled) {
      SqlHelp.setNullValues(left, false);
      leftNulled = false;
    }
  }

  /**
   * Pairs the current left row with the next matching right row; at the end of the right rows the
   * left row comes out null-extended if it had no match, else the next left row is taken.
   */
  private boolean pairRows() {
    for (;;) {
      while (advanceRight()) {
        if (keysEqual() && calcWhereClause()) {
          leftMatched = true;
          rightMatched.set(rightPos);
          // A unique right side has at most one match for this left row.
          if (rightUnique && !rightOuter)
            rightPos = Integer.MIN_VALUE / 2;
          return true;
        }
      }
      // The right rows ran out and none matched this left row.
      if (!leftMatched && leftOuter) {
        leftMatched = true;
        // next() sees rightNulled, clears the nulls and moves to the next left row.
        rightPos = Integer.MIN_VALUE / 2;
        SqlHelp.setNullValues(right, true);
        rightNulled = true;
        return true;
      }
      // Once the left rows are exhausted, the right-only pass starts or continues.
      if (!left.next())
        return unmatchedRight();
      leftMatched = false;
      rightPos = -1;
    }
  }

  /**
   * Starts or continues the pass over the right rows no left row matched.
   */
  private boolean unmatchedRight() {
    if (!rightOuter)
      return false;
    // Runs once: the right side restarts at its first row, and the left columns stay null for the
    // rest.
    if (phase == 0) {
      phase = 1;
      rightPos = -1;
      SqlHelp.setNullValues(left, true);
      leftNulled = true;
    }
    while (advanceRight()) {
      if (!rightMatched.get(rightPos))
        return true;
    }
    return false;
  }

  public boolean first() {
    // Undoes the null columns left by the previous pass before repositioning.
    clearNulls();
    phase = 0;
    rightMatched.clear();
    leftMatched = false;
    rightPos = -1;
    if (!left.first())
      return unmatchedRight();
    return pairRows();
  }

  public boolean next() {
    if (phase == 1)
      return unmatchedRight();
    if (rightNulled) {
      clearNulls();
      if (!left.next())
        return unmatchedRight();
      leftMatched = false;
      rightPos = -1;
      return pairRows();
    }
    if (rightPos < 0) {
      if (!left.next())
        return unmatchedRight();
      leftMatched = false;
      rightPos = -1;
    }
    return pairRows();
  }

  /**
   * keepRight comes before keepLeft. They set rightOuter and leftOuter; leftUnique, leftKeys and
   * rightKeys are only stored here.
   */
  public SqlMergeOuterJoinCursor(Cursor left, Cursor right, int keyCount, boolean keepRight, boolean keepLeft,
                                 boolean leftUnique, boolean rightUnique, int[] leftKeys, int[] rightKeys) {
    super(new Cursor[] { left, right });
    this.left = left;
    this.right = right;
    this.keyCount = keyCount;
    this.leftOuter = keepLeft;
    this.rightOuter = keepRight;
    this.leftUnique = leftUnique;
    this.rightUnique = rightUnique;
    this.leftKeys = leftKeys;
    this.rightKeys = rightKeys;
  }
}
