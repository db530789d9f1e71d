/*
 * Every setter wraps its value in a new Variant and hands it to setVariant by ordinal. A column
 * name is turned into an ordinal by ordinalOf, which tries the exact name, then one differing only
 * in case, and raises an error for an unknown name.
 */
package com.borland.dx.dataset;

import java.sql.Timestamp;

/**
 * A row whose values can also be set.
 */
public abstract class ReadWriteRow extends ReadRow {

  /**
   * Sets the value of a column to a copy of value.
   */
  public abstract void setVariant(int ordinal, Variant value);

  public void setInt(String columnName, int value) {
    Variant variant = new Variant();
    variant.setInt(value);
    setVariant(ordinalOf(columnName), variant);
  }

  public void setString(int ordinal, String value) {
    Variant variant = new Variant();
    variant.setString(value);
    setVariant(ordinal, variant);
  }

  /**
   * Resolves the name once, then delegates to the ordinal overload.
   */
  public void setString(String columnName, String value) {
    setString(ordinalOf(columnName), value);
  }

  public void setObject(String columnName, Object value) {
    Variant variant = new Variant();
    variant.setObject(value);
    setVariant(ordinalOf(columnName), variant);
  }

  public void setTimestamp(String columnName, Timestamp value) {
    Variant variant = new Variant();
    variant.setTimestamp(value);
    setVariant(ordinalOf(columnName), variant);
  }
}
