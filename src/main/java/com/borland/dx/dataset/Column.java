package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * The description of one column of a data set. A column belongs to at most one data set, which
 * sets its ordinal; clone() gives an unbound copy for another data set.
 */
public class Column implements Cloneable, Serializable {
  private String columnName;
  private String caption;
  private int dataType;
  /**
   * The value -1 means not set, for precision, scale and maxInline alike.
   */
  private int precision = -1;
  private int scale = -1;
  private int maxInline = -1;
  private boolean fixedPrecision;
  private boolean required;
  private boolean autoIncrement;
  private boolean hidden;
  boolean primaryKey;
  private String defaultText;
  private String javaClass;

  /**
   * Transient, so a deserialized column has no data set.
   */
  transient StorageDataSet dataSet;
  /**
   * -1 until a data set binds the column.
   */
  int ordinal = -1;

  public Column() {
  }

  public Column(String columnName, String caption, int dataType) {
    this.columnName = columnName;
    this.caption = caption;
    this.dataType = dataType;
  }

  /**
   * A copy of the column's properties that is bound to no data set.
   */
  public Object clone() {
    try {
      // A shallow copy is enough: every field is a string, a number or a flag.
      Column copy = (Column) super.clone();
      // Unbound, so the copy can be added to another data set.
      copy.dataSet = null;
      copy.ordinal = -1;
      return copy;
    } catch (CloneNotSupportedException ex) {
      // Cannot happen, since Column implements Cloneable.
      throw new InternalError(ex.toString());
    }
  }

  public Column cloneColumn() {
    return (Column) clone();
  }

  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  /**
   * The caption, or the column name when none was given.
   */
  public String getCaption() {
    // Only null falls back to the name; an empty caption is returned as it is.
    return caption != null ? caption : columnName;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  /**
   * A Variant type code.
   */
  public int getDataType() {
    return dataType;
  }

  public void setDataType(int dataType) {
    this.dataType = dataType;
  }

  /**
   * The precision, or -1 when it is not set.
   */
  public int getPrecision() {
    return precision;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  /**
   * The width of a value in characters: the precision, or -1 when it is not set.
   */
  public int getWidth() {
    return precision;
  }

  /**
   * How many bytes of a large value the store keeps in the row itself, or -1 for its default.
   */
  public int getMaxInline() {
    return maxInline;
  }

  public void setMaxInline(int maxInline) {
    this.maxInline = maxInline;
  }

  public boolean isFixedPrecision() {
    return fixedPrecision;
  }

  public void setFixedPrecision(boolean fixedPrecision) {
    this.fixedPrecision = fixedPrecision;
  }

  /**
   * A required column takes no null when a row is posted.
   */
  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public boolean isAutoIncrement() {
    return autoIncrement;
  }

  public void setAutoIncrement(boolean autoIncrement) {
    this.autoIncrement = autoIncrement;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * Set through MatrixData.setPrimaryKey.
   */
  public boolean isPrimaryKey() {
    return primaryKey;
  }

  /**
   * The default as SQL text (null if none); "now" and "today" mean the current time.
   */
  public String getDefault() {
    return defaultText;
  }

  public void setDefault(String defaultText) {
    this.defaultText = defaultText;
  }

  /**
   * The default converted to the column's type, or null when there is none or its text is not a
   * value of that type.
   */
  public Variant getDefaultValue() {
    if (defaultText == null) {
      return null;
    }
    // A fresh Variant each call, so callers may change the result freely.
    Variant value = new Variant();
    try {
      value.setFromString(dataType, defaultText);
    } catch (IllegalArgumentException ex) {
      return null;
    }
    return value;
  }

  /**
   * The class of the values of an object column.
   */
  public String getJavaClass() {
    return javaClass;
  }

  public void setJavaClass(String javaClass) {
    this.javaClass = javaClass;
  }

  /**
   * The position in its data set, or -1 when unbound.
   */
  public int getOrdinal() {
    return ordinal;
  }

  public StorageDataSet getDataSet() {
    return dataSet;
  }

  /**
   * The data sets here have no calculated columns: always 0.
   */
  public int getCalcType() {
    return 0;
  }
}
