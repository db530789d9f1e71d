/*
 * Keeps a growable array of ColumnVar entries with a live count. add, addAll and setAll grow items
 * through ensureCapacity, while removeAt and compact close gaps and null out slots past count.
 * Readers look only at the first count entries.
 */
package com.borland.datastore.query;

class TdList {
  ColumnVar[] items;
  int count;

  /** Returns a copy holding the current items. */
  final ColumnVar[] toArray() {
    ColumnVar[] array = new ColumnVar[count];
    for (int i = 0; i < count; i++)
      array[i] = items[i];
    return array;
  }

  /** @param additional The # of additional elements to prepare for ; can be 0 */
  final private void ensureCapacity(int additional) {
    // Grows to exactly count + additional slots when that exceeds the length; when both are 0 it
    // asks for 5.
    if (additional + count == 0)
      additional = 5;
    if (additional + count > items.length) {
      ColumnVar[] _new = new ColumnVar[additional + count];
      System.arraycopy(items, 0, _new, 0, count);
      items = _new;
    }
  }

  /**
   * Slides non-null entries down in order and nulls the rest; example: [a, null, b] with count 3
   * becomes [a, b, null] with count 2.
   */
  final void compact() {
    int i = -1;
    for (int j = 0; j < count; j++)
      if (items[j] != null)
        items[++i] = items[j];
    for (int j = ++i; j < count; j++)
      items[j] = null;
    count = i;
  }

  final void updateIndexes(int level) {
    for (int i = 0; i < count; i++)
      items[i].setPosition(level, i);
  }

  final int[] getHandles() {
    int[] h = new int[count];
    for (int i = 0; i < count; i++)
      h[i] = items[i].offset;
    return h;
  }

  final void removeAt(int index) {
    --count;
    if (index < count)
      System.arraycopy(items, index + 1, items, index, count - index);
    items[count] = null;
  }

  final void setAll(ColumnVar[] items) {
    if (items.length > count)
      ensureCapacity(items.length - count);
    else {
      // don't ensure capacity but zap the extra array items
      for (int i = items.length; i < count; i++)
        this.items[i] = null;
    }
    System.arraycopy(items, 0, this.items, 0, items.length);
    count = items.length;
  }

  final void addAll(TdList array) {
    ensureCapacity(array.count);
    System.arraycopy(array.items, 0, items, count, array.count);
    count += array.count;
  }

  /**
   * A full array doubles through ensureCapacity(count); an empty zero-length array grows to 5.
   */
  final void add(ColumnVar var) {
    if (items.length == count)
      ensureCapacity(count);
    items[count++] = var;
  }

  TdList(int capacity) {
    items = new ColumnVar[capacity];
    count = 0;
  }
}
