package com.borland.datastore.query;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCrossProductCursor;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Variant;

/**
 * Rows come in two runs. First every left row with the right columns null, then every right row
 * with the left columns null.
 */
class CrossJoinCursor extends SqlCrossProductCursor {
  Cursor leftCursor;
  Cursor rightCursor;
  int leftColumnCount;
  boolean inSecondPass;

  public Variant getValue(int columnIndex) {
    // while the left cursor is being read only its columns have values,
    // afterwards only the columns of the right cursor do.
    if ((inSecondPass) ? columnIndex < leftColumnCount : columnIndex >= leftColumnCount)
      return super.getValue(columnIndex);
    else
      return Variant.nullVariant;
  }

  public boolean next() {
    if (inSecondPass) {
      if (leftCursor.next()) {
        return true;
      }
      else {
        // no more left rows, continue with the right cursor.
        SqlHelp.setNullValues(rightCursor, false);
        inSecondPass = false;
        if (rightCursor.first()) {
          SqlHelp.setNullValues(leftCursor, true);
          return true;
        }
        else {
          return false;
        }
      }
    }
    else {
      if (rightCursor.next()) {
        return true;
      }
      else {
        SqlHelp.setNullValues(leftCursor, false);
        // we're at last row
        return false;
      }
    }
  }

  public boolean first() {
    inSecondPass = true;
    SqlHelp.setNullValues(leftCursor, false);
    SqlHelp.setNullValues(rightCursor, true);
    // we don't know if the left cursor has a row.
    return (leftCursor.first()) ? true : next();
  }

  CrossJoinCursor(Cursor left, Cursor right) {
    super(new Cursor[] { left, right });
    leftCursor = left;
    rightCursor = right;
    leftColumnCount = left.getColumnCount();
  }
}
