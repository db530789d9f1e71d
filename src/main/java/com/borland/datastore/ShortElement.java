package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A BYTE, SHORT or BOOLEAN field (false 0, true 1), packed by Packer.packAsciiShort. A negative
 * value keeps both bytes of its two's complement, so the encodings sort in value order.
 */
class ShortElement extends KeyElement {
  private final int dataType;

  ShortElement(int dataType) {
    this.dataType = dataType;
  }

  int getValueSize() {
    // The most bytes one encoded value takes.
    return 3;
  }

  int storeValue(int index, Variant variant) {
    if (variant.isNull())
      return writeNull(cursor.buffer, index, variant);
    int value;
    switch (dataType) {
      // Type 2 is stored and read back as a byte, type 11 as 0 or 1.
      case 2:
        value = variant.getByte();
        break;
      case 11:
        value = variant.getBoolean() ? 1 : 0;
        break;
      default:
        value = variant.getShort();
        break;
    }
    return Packer.packAsciiShort(cursor.buffer, index, value, false);
  }

  int decodeValue(byte[] bytes, int pos, Variant variant) {
    short value = Packer.unpackAsciiShort(bytes, pos);
    switch (dataType) {
      case 2:
        variant.setByte((byte) value);
        break;
      case 11:
        variant.setBoolean(value != 0);
        break;
      default:
        variant.setShort(value);
        break;
    }
    // The consumed length is the low five bits of the first byte plus one.
    return (bytes[pos] & 0x1f) + 1;
  }
}
