package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;

/**
 * A BIGDECIMAL field in the fixed-length form of Packer.packBigDecimal: sign, scale, then the
 * unscaled value padded to a fixed width. With the column's scale every value has the same
 * scale, and the bytes sort in value order.
 */
class DecimalElement extends KeyElement {
  private static final int SIZE = 20;
  private final int scale;

  /**
   * scale is the column's scale, or -1 to keep each value's own.
   */
  DecimalElement(int scale) {
    this.scale = scale;
  }

  int getValueSize() {
    return SIZE;
  }

  int storeValue(int index, Variant variant) {
    if (variant.isNull())
      return writeNull(cursor.buffer, index, variant);
    BigDecimal value = variant.getBigDecimal();
    // With no column scale, negative scales are clamped to 0, so 1.5E+3 (scale -2) is stored at
    // scale 0.
    int s = scale >= 0 ? scale : Math.max(value.scale(), 0);
    int length = Packer.packBigDecimal(cursor.buffer, index, value, SIZE, 0, s, false);
    // A negative length means the value could not be packed in SIZE bytes at scale s. It is
    // reported as a precision error.
    if (length < 0)
      DataStoreException.throwBigDecimalPrecisionError(value.precision());
    return length;
  }

  int decodeValue(byte[] bytes, int pos, Variant variant) {
    variant.setBigDecimal(Packer.unpackBigDecimal(bytes, pos));
    return (bytes[pos] & 0x1f) + 1;
  }
}
