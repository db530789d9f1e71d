package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A FLOAT or DOUBLE field in the fixed-width form of Packer.packFloat/packDouble, whose bytes
 * sort in value order (negative values are stored inverted).
 */
class FloatElement extends KeyElement {
  private final boolean isDouble;

  FloatElement(boolean isDouble) {
    this.isDouble = isDouble;
  }

  int getValueSize() {
    return isDouble ? 9 : 5;
  }

  /**
   * A null is written as a marker only, with no packed number.
   */
  int storeValue(int index, Variant variant) {
    if (variant.isNull())
      return writeNull(cursor.buffer, index, variant);
    if (isDouble)
      return Packer.packDouble(cursor.buffer, index, variant.getDouble(), true);
    return Packer.packFloat(cursor.buffer, index, variant.getFloat(), true);
  }

  int decodeValue(byte[] bytes, int pos, Variant variant) {
    if (isDouble)
      variant.setDouble(Packer.unpackDouble(bytes, pos));
    else
      variant.setFloat(Packer.unpackFloat(bytes, pos));
    // Bytes consumed are the low five bits of the lead byte plus the lead byte.
    return (bytes[pos] & 0x1f) + 1;
  }
}
