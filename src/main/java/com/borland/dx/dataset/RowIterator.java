package com.borland.dx.dataset;

/**
 * Reads and writes the current row of the data set it is bound to, by column name.
 */
public class RowIterator extends ReadWriteRow {
  /**
   * Null until bind; every other method needs a bound data set.
   */
  private DataSet dataSet;

  public RowIterator() {
  }

  /**
   * Later reads and writes go to the new data set; nothing is copied over.
   */
  public void bind(DataSet dataSet) {
    this.dataSet = dataSet;
  }

  Column[] columnList() {
    return dataSet.columnList();
  }

  public void getVariant(int ordinal, Variant value) {
    dataSet.getVariant(ordinal, value);
  }

  public void setVariant(int ordinal, Variant value) {
    dataSet.setVariant(ordinal, value);
  }

  /**
   * Starts a new row in the data set, which becomes its current row until posted.
   */
  public void insertRow() {
    dataSet.insertRow(true);
  }

  public void post() {
    dataSet.post();
  }

  public void deleteRow() {
    dataSet.deleteRow();
  }
}
