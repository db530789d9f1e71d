package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Index nested-loop join: for each row of the outer cursor, the inner index cursor is set to the
 * range whose keys equal the outer row's values at the given ordinals. The row is the outer
 * cursor's columns followed by the inner cursor's. An outer row with a null key has no match.
 */
public class IndexJoinCursor extends SqlCrossProductCursor {
  protected SqlIndexCursor inner;
  protected int[] ordinals;
  private Variant[] keys;

  /**
   * Sets the inner range for the current outer row and moves to its first row; false when no
   * inner row matches.
   */
  protected final boolean seekInner() {
    int n = ordinals.length;
    Cursor outer = cursors[0];
    for (int i = 0; i < n; i++) {
      Variant v = outer.getValue(ordinals[i]);
      // A null in any key column means no inner row can match, so this outer row is skipped.
      if (v.isNull())
        return false;
      keys[i] = v;
      // Each value goes in both halves: the first n are the low end of the range and the last n
      // the high end, so only equal keys fall inside.
      keys[i + n] = v;
    }
    inner.setRange(keys, n, n);
    return inner.first();
  }

  public boolean first() {
    if (!cursors[0].first())
      return false;
    do {
      if (seekInner())
        return true;
    } while (cursors[0].next());
    return false;
  }

  public boolean next() {
    // The remaining inner rows of this outer row come first; the outer cursor moves only when they
    // run out.
    if (inner.next())
      return true;
    while (cursors[0].next()) {
      if (seekInner())
        return true;
    }
    return false;
  }

  public IndexJoinCursor(Cursor outer, SqlIndexCursor inner, int[] ordinals) {
    super(new Cursor[] { outer, inner });
    this.inner = inner;
    this.ordinals = ordinals;
    // Two values per ordinal, for the low and high ends of the range.
    keys = new Variant[ordinals.length * 2];
  }
}
