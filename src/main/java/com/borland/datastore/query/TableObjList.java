/*
 * Growable array of TableObj, sorted in place by an insertion sort on each data set's store name.
 * clear nulls the used slots so the list holds no stale references.
 */
package com.borland.datastore.query;


/**
 * A small growable array of TableObj objects.
 */
class TableObjList {
  TableObjList(int n)
  {
    items = new TableObj[n];
    size = 0; 
  }
  
  final void add(TableObj o)
  {
    if (items.length==size)
      ensureCapacity(size);
    items[size++] = o;
  }
  
  final void addAll(TableObjList els)
  {
    ensureCapacity(els.size);
    System.arraycopy(els.items,0,items,size,els.size);
    size += els.size;
  }

  /**
   * Grows to exactly size + length when that exceeds the array. add passes the current size, so a
   * full list doubles, e.g. 4 to 8, and an empty zero-length one starts at 5.
   */
  private final void ensureCapacity(int length)
  {
    if (length+size==0)
      length = 5;
    if (length+size>items.length) {
      TableObj[] i = new TableObj[length+size];
      System.arraycopy(items,0,i,0,size);
      items = i;
    }
  }
  
  final void sortByStoreName()
  {
    for (int i=1; i<size; i++)
      for (int j=i; j>0; j--) {
        if (items[j].getDataSet().getStoreName().compareTo(items[j-1].getDataSet().getStoreName())<0) {
          TableObj o = items[j];
          items[j] = items[j-1];
          items[j-1] = o;
        }
        else
          break;
      }
  }
  
  final void clear()
  {
    for (int i=0; i<size; i++)
      items[i] = null;
    size = 0;
  }
  
  
  private TableObj[] items;
  private int size;
}
