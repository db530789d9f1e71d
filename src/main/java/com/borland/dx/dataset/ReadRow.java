package com.borland.dx.dataset;

import java.sql.Timestamp;

/**
 * A row of values, one per column, read by column position or name. A null value reads as 0 or
 * null.
 */
public abstract class ReadRow {

  abstract Column[] columnList();

  /**
   * Copies the value of a column into value.
   */
  public abstract void getVariant(int ordinal, Variant value);

  public Column[] getColumns() {
    return columnList();
  }

  public Column getColumn(int ordinal) {
    Column[] columns = columnList();
    // A position out of range raises DataSetException.
    if (ordinal < 0 || ordinal >= columns.length) {
      DataSetException.raise(31);
    }
    return columns[ordinal];
  }

  public Column getColumn(String columnName) {
    return columnList()[ordinalOf(columnName)];
  }

  /**
   * The position of a column: the one of that exact name, else the first whose name differs only
   * in case.
   */
  final int ordinalOf(String columnName) {
    Column[] columns = columnList();
    // An exact match wins over one that differs in case. With columns "id" and "ID", "ID" finds
    // the second.
    for (int i = 0; i < columns.length; ++i) {
      if (columns[i].getColumnName().equals(columnName)) {
        return i;
      }
    }
    for (int i = 0; i < columns.length; ++i) {
      if (columns[i].getColumnName().equalsIgnoreCase(columnName)) {
        return i;
      }
    }
    // An unknown name raises DataSetException.
    DataSetException.raise(114, columnName);
    return -1;
  }

  final Variant value(int ordinal) {
    // A new Variant on each call, so callers may keep it.
    Variant value = new Variant();
    getVariant(ordinal, value);
    return value;
  }

  public short getShort(int ordinal) {
    return value(ordinal).getShort();
  }

  public short getShort(String columnName) {
    return getShort(ordinalOf(columnName));
  }

  public int getInt(String columnName) {
    return value(ordinalOf(columnName)).getInt();
  }

  public String getString(int ordinal) {
    Variant value = value(ordinal);
    return value.isNull() ? null : value.getString();
  }

  public String getString(String columnName) {
    return getString(ordinalOf(columnName));
  }

  public Object getObject(String columnName) {
    Variant value = value(ordinalOf(columnName));
    return value.isNull() ? null : value.getObject();
  }

  public Timestamp getTimestamp(String columnName) {
    Variant value = value(ordinalOf(columnName));
    return value.isNull() ? null : value.getTimestamp();
  }
}
