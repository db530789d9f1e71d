package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

/**
 * A set of accessors for the calculated rows, that represent a group of source
 * rows.
 * 
 * <p>Groups are defined by a prefix of source key values that are shared by
 * consecutive participant rows, so <strong>sorted sources</strong> are
 * assumed.</p>
 */
abstract public class SqlGroupCursor extends
    SqlCalcCursor {

  private int groupColumnCount;
  private Variant[] groupValues;
  private boolean atEnd;
  private boolean hasExtraKey;
  public boolean sameColumnData;
  private boolean variantsFixed;

  /**
   * Tells if the current source row belongs to the saved group: its group sort keys equal the
   * saved ones (nulls equal). The key after them, when tracked, sets sameColumnData.
   */
  private final boolean isSameGroup() {
    sameColumnData = false;
    final Cursor source = cursor;
    for (int p = 0; p < groupColumnCount; p++) {
      if (SortedCursor.compareValues(groupValues[p], SortedCursor.keyOf(source, p)) != 0) {
        return false;
      }
    }
    if (hasExtraKey) {
      Variant v = SortedCursor.keyOf(source, groupColumnCount);
      sameColumnData = SortedCursor.compareValues(groupValues[groupColumnCount], v) == 0;
      if (!sameColumnData) {
        groupValues[groupColumnCount].setVariant(v);
      }
    }
    return true;
  }

  private final void saveGroupKey() {
    final Cursor source = cursor;
    int n = groupColumnCount + (hasExtraKey ? 1 : 0);
    for (int p = 0; p < n; p++) {
      groupValues[p].setVariant(SortedCursor.keyOf(source, p));
    }
  }

  /**
   * The group columns, unless useCloned leaves them out of the output, read the values saved for
   * the group, since the source has already moved to the next group's first row.
   */
  public Variant getValue(int col) {
    if (col < groupColumnCount && !variantsFixed) {
      return groupValues[col];
    }
    return super.getValue(col);
  }

  /**
   * Accumulates the current source row into the group.
   */
  abstract protected void accumulate();

  /**
   * Resets the accumulators at the start of a group.
   */
  abstract protected void resetAccumulators();

  private final void fetchGroup() {
    // grab all columns
    saveGroupKey();
    resetAccumulators();
    while (true) {
      accumulate(); // accumulate in sync with source
      if (!cursor.next()) {
        atEnd = true;
        break;
      }
      atEnd = false;
      if (!isSameGroup()) { // this sets sameColumnData too
        break;
      }
    }
    calc();
  }

  public boolean next() {
    if (atEnd) {
      return false;
    }
    fetchGroup();
    return true;
  }

  /**
   * Reposition on first position.
   * @return group available,    if not empty.
   */
  public boolean first() {
    if (!cursor.first()) {
      return false;
    }
    fetchGroup();
    return true;
  }

  /**
   * Prepare the calculation procedure.
   * @param con
   * @param sourceCursor sorted cursor
   * @param groupLengthParam number of leading key columns that form the group
   * @param indexDescriptors
   * @param resultColumnCount calculated values
   * @param outputColumns
   * @param cloneVariants whether the key element following the group columns
   * is tracked as well
   * @param useCloned if set, the grouping variants are not linked to the
   * source variants
   */
  public void init(DataStoreConnection con, Cursor sourceCursor, int groupLengthParam,
                   int[] indexDescriptors, int resultColumnCount,
                   Column[] outputColumns, boolean cloneVariants,
                   boolean useCloned) {

    groupColumnCount = groupLengthParam;
    hasExtraKey = cloneVariants;
    sameColumnData = false;
    variantsFixed = useCloned;
    int keyLength = 0;
    for (int i = 0; i < groupLengthParam; i++) {
      keyLength += sourceCursor.keyElements[i].getValueSize();
    }
    if (cloneVariants) {
      keyLength += sourceCursor.keyElements[groupLengthParam].getValueSize();
    }

    super.init(con, sourceCursor, indexDescriptors, outputColumns.length,
               outputColumns, false);
    groupValues = new Variant[groupLengthParam + 1];
    for (int i = 0; i < groupValues.length; i++) {
      groupValues[i] = new Variant();
    }
  }
}
