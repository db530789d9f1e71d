package com.borland.dx.dataset;

/**
 * A row of its own with the columns of a data set, or with some of them (a scoped row, whose
 * positions count within the row). It serves as a locate key, which compares only its columns,
 * and as the source of a new row. No column names means all columns.
 */
public class DataRow extends ReadWriteRow {
  private final Column[] columns;
  private final Variant[] values;

  public DataRow(DataSet dataSet) {
    this(dataSet.getColumns());
  }

  public DataRow(DataSet dataSet, String columnName) {
    this(dataSet, new String[] {columnName});
  }

  public DataRow(DataSet dataSet, String[] columnNames) {
    // A null array of names means all columns of the data set.
    this(columnsOf(dataSet, columnNames));
  }

  private DataRow(Column[] columns) {
    this.columns = columns;
    values = new Variant[columns.length];
    for (int i = 0; i < values.length; ++i) {
      values[i] = new Variant();
    }
  }

  private static Column[] columnsOf(DataSet dataSet, String[] columnNames) {
    if (columnNames == null) {
      return dataSet.getColumns();
    }
    Column[] columns = new Column[columnNames.length];
    for (int i = 0; i < columns.length; ++i) {
      // A scoped row: position i here is columnNames[i], not the column's ordinal in the data set.
      columns[i] = dataSet.getColumn(columnNames[i]);
    }
    return columns;
  }

  /**
   * locate and addValues look up the data set's ordinals by the names of these columns.
   */
  Column[] columnList() {
    return columns;
  }

  /**
   * The ordinal counts within this row's own columns.
   */
  public void getVariant(int ordinal, Variant value) {
    value.setVariant(values[ordinal]);
  }

  public void setVariant(int ordinal, Variant value) {
    values[ordinal].setVariant(value);
  }

  /**
   * Sets every value back to unassigned null.
   */
  public void clearValues() {
    for (int i = 0; i < values.length; ++i) {
      values[i].setUnassignedNull();
    }
  }
}
