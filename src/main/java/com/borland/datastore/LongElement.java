package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A LONG field, packed like IntElement with up to eight value bytes.
 */
class LongElement extends KeyElement {

  /**
   * Nine bytes at most: the length byte plus up to eight value bytes.
   */
  int getValueSize() {
    return 9;
  }

  int storeValue(int index, Variant variant) {
    if (variant.isNull())
      return writeNull(cursor.buffer, index, variant);
    return Packer.packAsciiLong(cursor.buffer, index, variant.getLong(), false);
  }

  int decodeValue(byte[] bytes, int pos, Variant variant) {
    variant.setLong(Packer.unpackAsciiLong(bytes, pos));
    // The low five bits of the first byte count the value bytes after it; the one added covers
    // that byte.
    return (bytes[pos] & 0x1f) + 1;
  }
}
