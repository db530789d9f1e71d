package com.borland.datastore;

import com.borland.dx.dataset.Column;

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
  private int groupKeyLength;
  private int groupLength;
  private byte[] groupKey;
  private boolean atEnd;
  private boolean hasExtraKey;
  public boolean sameColumnData;
  private boolean variantsFixed;

  /**
   * Tells if a range of key bytes matches the saved group key
   * @param a offset
   * @param b count
   * @param keep number of trailing bytes of the range to compare
   * @return is equal
   */
  private final boolean sameKeyBytes(final int a, int b, final int keep) {
    final Cursor source = cursor;
    final byte[] ax = source.rowData.bytes;
    int x = a + b, L = b - keep;
    while (b > L) {
      if (ax[--x] != groupKey[--b]) {
        return false;
      }
    }
    return b == L;
  }

  private final boolean isSameGroup() {
    sameColumnData = false;
    final Cursor source = cursor;
    final RowData rd = source.rowData;
    final byte[] ax = rd.bytes;
    final KeyElement[] ke = source.keyElements;
    int segLen = 0, offset = -1, p;
    if (groupColumnCount > 0) {
      segLen = ke[0].setValueIndex(0);
      offset = rd.offset;
      for (p = 1; p < groupColumnCount; p++) {
        segLen += ke[p].setValueIndex(segLen);
      }
      if (groupKeyLength != segLen || !sameKeyBytes(offset, groupKeyLength,
          groupKeyLength)) {
        return false;
      }
    }
    if (hasExtraKey) {
      p = ke[groupColumnCount].setValueIndex(segLen);
      segLen += p;
      offset = groupColumnCount == 0 ? rd.offset : offset;
      sameColumnData =
          groupLength == segLen &&
          sameKeyBytes(offset, groupLength, groupLength - groupKeyLength);
      if (!sameColumnData) {
        // copy the group column data
        System.arraycopy(ax, offset, groupKey, groupKeyLength,
                         p);
        groupLength = segLen;
      }
    }
    return true;
  }

  private final void saveGroupKey() {
    final Cursor source = cursor;
    final RowData rd = source.rowData;
    final byte[] ax = rd.bytes;
    final KeyElement[] ke = source.keyElements;
    // accumulate the group key length
    int segLen = 0, offset = -1, p;
    if (groupColumnCount > 0) {
      segLen = ke[0].setValueIndex(0);
      offset = rd.offset;
      for (p = 1; p < groupColumnCount; p++) {
        segLen += ke[p].setValueIndex(segLen);
      }
    }
    groupKeyLength = groupLength = segLen;
    if (hasExtraKey) {
      groupLength += ke[groupColumnCount].setValueIndex(segLen);
      offset = groupColumnCount == 0 ? rd.offset : offset;
    }
    if (groupLength > 0) {
      System.arraycopy(ax, offset, groupKey, 0, groupLength);
    }
    // link the grouping column variants to source variants
    if (!variantsFixed) {
      for (p = 0; p < groupColumnCount; p++) {
        rowVariants[p].setVariant(source.getValue(p));
      }
    }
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
    groupKey = new byte[keyLength];
  }
}
