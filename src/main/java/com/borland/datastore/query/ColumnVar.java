/*
 * Holds one column variable of a query: alias and name, type info, an optional backing dataset
 * Column, and where its value is stored (slot and offset). Variables that share a position are
 * chained through nextSibling, so setPosition and appendTo work on a whole chain. computeFlags
 * summarises the variable as a bit set for the compiler, and getColumn builds a Column lazily when
 * none was supplied.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

class ColumnVar
    extends ColumnNode {
  public String toString() {
    return column.getColumnName();
  }

  final Column getColumn() {
    if (column == null) {
      // A variable without a backing column gets one made from its alias and type code, with
      // subType used as scale, and the result is cached for later calls.
      column = new Column(alias.toString(), null, type.typeCode);
      column.setScale(type.subType);
    }
    return column;
  }

  final ColumnVar asColumnSpec() { return this; }

  /**
   * Starts at 8. When not mathematical, or with no column or a calculated column, it adds 1, plus
   * 2 if a column exists or the alias is the internal row. Otherwise an auto-increment column adds
   * 65, a negative columnIndex adds 1, a required column clears the 8 bit, and 2 is added.
   * Example: a required column at index 0, mathematical, type 16: 8 becomes 0, then 2, then 34.
   */
  final int computeFlags(boolean mathematical) {
    int result = 8;
    if (!mathematical || column == null || column.getCalcType() != 0) {
      ++result;
      if (column != null || (alias != null && alias.offset == InternedString.INTERNALROW.offset))
        result += 2;
    }
    else {
      if (column.isAutoIncrement())
        result += 65;
      else if (columnIndex < 0)
        ++result;
      else if (isRequiredColumn(column))
        result &= ~8;
      result += 2;
    }

    switch (type.typeCode) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
        result += 16;
        break;
      case 12:
      case 17:
      case 18:
        result &= ~2;
        break;
      case 16:
        result += 32;
        break;
    }
    return result;
  }

  /**
   * A column counts as required if it says so itself, or if its dataset's MatrixData lists its
   * ordinal among the required ordinals; a missing dataset, data or list means not required.
   */
  private final boolean isRequiredColumn(Column column) {
    if (column.isRequired())
      return true;
    StorageDataSet set = column.getDataSet();
    MatrixData data = (set != null) ? MatrixData.getData(set) : null;
    int[] required = (data != null) ? data.getRequiredOrdinals() : null;
    if (required != null) {
      for (int ii = 0; ii < required.length; ii++) {
        if (required[ii] == column.getOrdinal())
          return true;
      }
    }
    return false;
  }

  final void setPosition(int slot, int offset) {
    // Recursion gives every variable on the nextSibling chain from here the same slot and offset.
    this.slot = slot;
    this.offset = offset;
    if (nextSibling != null)
      nextSibling.setPosition(slot, offset);
  }

  /**
   * Splices this variable and its own chain directly after parent, linking the chain's tail to
   * parent's old successor; parent→X with this→A→B becomes parent→this→A→B→X.
   */
  final void appendTo(ColumnVar parent) {
    if (parent.nextSibling != null) {
      if (nextSibling == null)
        nextSibling = parent.nextSibling;
      else {
        ColumnVar prev = nextSibling;
        for (ColumnVar walk = nextSibling.nextSibling; walk != null; walk = walk.nextSibling)
          prev = walk;
        prev.nextSibling = parent.nextSibling;
      }
    }
    parent.nextSibling = this;
  }

  ColumnVar nextSibling;

  final boolean hasDefault() {
    // Reads the column field directly, so it needs a non-null column.
    return column.getDefault() != null;
  }

  ColumnVar(ColumnVar source) {
    this.alias = source.alias;
    this.name = source.name;
    this.column = source.column;
    this.columnIndex = source.columnIndex;
    this.ordinal = source.ordinal;
    this.type = source.type;
  }

  /**
   * Builds a variable for a computed expression instead of a table column: columnIndex -999, no
   * Column attached, arity 1.
   */
  static ColumnVar create(int ordinal, Expr value, InternedString tag, TypeInfo spec) {
    ColumnVar result = new ColumnVar();
    result.columnIndex = -999;
    result.ordinal = ordinal;
    result.alias = tag;
    result.type = spec;
    result.expr = value;
    result.arity = 1;
    return result;
  }

  ColumnVar(InternedString name, int ordinal) {
    this.alias = InternedString.INTERNALROW;
    this.name = name;
    column = null;
    columnIndex = -1;
    this.ordinal = ordinal;
    // Internal-row variables have no backing column, columnIndex -1, and type code 5 with subtype
    // 0.
    type = new TypeInfo(ordinal, 5, 0);
  }

  ColumnVar(InternedString name, Column column, int columnIndex, int ordinal) {
    this.alias = InternedString.fromString(column.getColumnName());
    this.name = name;
    this.column = column;
    this.columnIndex = columnIndex;
    this.ordinal = ordinal;
    type = new TypeInfo(ordinal, column.getDataType(), column.getScale());
  }

  ColumnVar(InternedString alias, TypeInfo spec, Column column, int columnIndex, int ordinal) {
    this.alias = alias;
    this.type = spec;
    this.column = column;
    this.columnIndex = columnIndex;
    this.ordinal = ordinal;
  }

  private ColumnVar() {}

  Expr expr;

  TypeInfo type;
  int ordinal, columnIndex;
  /**
   * Set when the column is a GROUP BY key of its select.
   */
  boolean grouped;
  boolean nullable;
  int arity;
  int slot;
  int offset;
  Column column;
}
