package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

class OuterJoinCursor
    extends JoinCursor {
  /**
   * In the second pass there is no matching inner row, so inner columns (indexes below
   * innerColumnCount) read as null.
   */
  public Variant getValue(int columnIndex) {
    if (!innerRowValid && !firstPass && !computing) {
      if (columnIndex < leftColumnCount)
        return Variant.nullVariant;
    }
    return super.getValue(columnIndex);
  }

  private boolean seekMatch() {
    if (!leftCursor.first())
      return false;
    while (!compute()) {
      if (!leftCursor.next())
        return false;
    }
    return true;
  }

  /**
   * The first pass returns the plain join rows. Once those run out, a second pass rewinds the
   * outer cursor and returns only outer rows that match no inner row.
   */
  public boolean next() {
    if (firstPass) {
      if (super.next()) {
        return true;
      }
      // Without a condition there is no second pass.
      if (condition == null)
        return false;

      if (!super.rightCursor.first())
        return false;
      firstPass = false;
      // the left cursor keeps its values for seekMatch; getValue masks them; right columns show
      super.matched = true;

      // If the first outer row has no match, it is returned at once as an unmatched row.
      if (!seekMatch()) {
        return true;
      }
    }

    // Second pass: return the outer rows that match no inner row.
    do {
      if (!super.rightCursor.next()) {
        // Clear the inner cursor's null state before reporting the end.
        SqlHelp.setNullValues(leftCursor, false);
        return false;
      }
    }
    while (seekMatch());
    return true;
  }

  /**
   * Rewinding always restarts from the first pass.
   */
  public boolean first() {
    firstPass = true;
    if (super.first())
      return true;
    leftNull = true; // an empty left side: JoinCursor.next ends the first pass at once
    return next();
  }

  private boolean matched, firstPass;
  // innerRowValid stays false: in the second pass the left row is never a match.
  private boolean innerRowValid;

  OuterJoinCursor(EvalContext ec, Cursor lCursor, Cursor rCursor, Ast ast) {
    super(ec, lCursor, rCursor, ast);
  }
}
