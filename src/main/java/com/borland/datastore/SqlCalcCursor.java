package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * A calculation managing cursor.
 * 
 */
public abstract class SqlCalcCursor extends Cursor {
  private int calcCount;
  protected Cursor cursor;
  private int[] calcIndexes;
  private KeyElement[] calcElements;
  private boolean skipKeyLength;
  // For each column, the source column it shows, or a negative value for a calculated column.
  private int[] sourceIndexes;

  /**
   * A calculated column reads the value calc() left in its variant; any other column reads the
   * source's value.
   */
  public Variant getValue(int col) {
    int x = sourceIndexes[col];
    if (x >= 0)
      return cursor.getValue(x);
    RowVariant v = rowVariants[col];
    if (keyElements[col].nulled)
      v.setUnassignedNull();
    return v;
  }

  public void close() {
    if (this.cursor != null)
      this.cursor.close();
  }

  StoreCursor takeTempCursor() {
    if (cursor == null || !cursor.isTemp())
      return null;
    else if (cursor.keyElements.length != keyElements.length)
      return null;
    else {
      StoreCursor temp = (StoreCursor)cursor;
      cursor = null;
      return temp;
    }
  }

  public void provideFieldBytes(int storageIndex, int testCount) {
    if (calcCount < keyElements.length)
      cursor.provideFieldBytes(storageIndex, testCount);
    if (calcCount > 0)
      super.provideFieldBytes(storageIndex, testCount);
  }

  protected void getRowOffsets(int storageIndex) {
    if (calcCount < keyElements.length)
      cursor.getRowOffsets();
  }

  boolean isPrepared() {
    return true;
  }

  public void calc() {
    newGen();
    KeyElement el;
    int offset = 0;
    for (int i = 0; i < calcCount; i++) {
      int x = calcIndexes[i];
      if (x >= 0) {
        RowVariant v = rowVariants[x];
        calc(x, v);
        el = keyElements[x];
        el.valueIndex = offset;
        el.count = el.size = segGen;
        el.offset = keyElements.length;
        // The value is also encoded into the row bytes, for readers of the encoded row.
        if (!skipKeyLength)
          offset += v.isNull() ? el.writeNull(rowBytes, offset, v) : el.storeValue(offset, v);
      }
    }
  }

  /**
   * @param index calculated field/owned index
   * @param v
   *     the variant containing its calculated value. <p>This value will be used
   * <i>after</i> the method returns so its unsafe to reuse it.
   */
  abstract protected void calc(int index, Variant v);

  /**
   * Return the segment count of the source cursor, or -1 when there is no
   * source cursor or it has fewer key elements than this cursor.
   * @return int
   */
  final int getSegmentCount() {
    if (keyElements == null || cursor == null || cursor.keyElements == null)
      return -1;
    if (keyElements.length > cursor.keyElements.length)
      return -1;
    return cursor.getSegmentCount();

  }

  public void init(DataStoreConnection connection,
                   Cursor sourceCursor, int[] calcIndex, int calcCount,
                   Column[] outputColumns, boolean skipKeyLength) {
    this.calcCount = calcCount;
    this.cursor = sourceCursor;
    this.skipKeyLength = skipKeyLength;
    int columnCount = calcIndex.length;
    KeyElement[] elements = new KeyElement[columnCount];
    KeyElement[] calcElements = new KeyElement[calcCount];
    RowVariant[] vars = new RowVariant[columnCount];
    this.calcIndexes = new int[calcCount];
    int ic = -1;
    boolean[] sorts = null;

    for (int i = 0; i < columnCount; i++) {
      int x = calcIndex[i];
      if (x >= 0) { // take element and variant from the source
        vars[i] = sourceCursor.getRowVariant(x);
        elements[i] = sourceCursor.getKeyElement(x);
      }
      else {
        if (sorts == null)
          sorts = new boolean[columnCount];
        this.calcIndexes[++ic] = i;
        vars[i] = new RowVariant(outputColumns[i].getDataType());
        calcElements[ic] = elements[i]
            = BlobLocator.createKeyElement(outputColumns[i], false, false, 0,
                                          false, false, null,
                                          connection.dataStore.getLocale(), null,
                                          connection.dataStore.version,
                                          connection.dataStore.storeOptions,
                                          false, false);
        elements[i].setState(i);
        sorts[i] = true;
      }
    }
    if (sorts != null) {
      connection.storageManager.prepareColumns(4096, elements,
                                               outputColumns, sorts);
    }
    if (calcCount > 0) {
      if (skipKeyLength) {
        initKeyElements(0, calcCount, calcElements, -1, null, keyLength, null, null, null,
                     4096, 0);
      }
      else {
        int maxLen = 0;
        StringEncoder encoder = new StringEncoder();
        StringDecoder decoder = new StringDecoder(false);

        for (int i = 0; i < calcCount; i++)
          maxLen += calcElements[i].getValueSize();
        initKeyElements(maxLen, calcCount, calcElements, -1, null, maxLen, null, encoder, decoder,
                     4096, 0);
        initRow();
      }
      // take back the modified calc elements
      for (int i = 0; i < calcCount; i++) {
        elements[calcIndexes[i]] = calcElements[i] = keyElements[i];
      }
    }
    init(elements, vars);
    this.calcElements = calcElements;
    this.sourceIndexes = calcIndex;
  }
}
