package com.borland.dx.dataset;

/**
 * A Variant that is the cell of a row: it reports the data type of its column as its set type.
 */
public class RowVariant extends Variant {
  private final int dataType;

  public RowVariant(int dataType) {
    this.dataType = dataType;
  }

  /**
   * Fixed by the column, not by the value last set.
   */
  public int getSetType() {
    return dataType;
  }
}
