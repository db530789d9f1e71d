package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * An INT field: the packed form of Packer.packAsciiInt, whose code byte doubles as the short
 * header (0x60 or 0x20 plus the number of value bytes). A negative value keeps all four bytes of
 * its two's complement, so the encodings sort in value order.
 */
class IntElement extends KeyElement {

  int getValueSize() {
    // The code byte plus at most four value bytes.
    return 5;
  }

  int storeValue(int index, Variant variant) {
    if (variant.isNull())
      return writeNull(cursor.buffer, index, variant);
    return Packer.packAsciiInt(cursor.buffer, index, variant.getInt(), false);
  }

  int decodeValue(byte[] bytes, int pos, Variant variant) {
    variant.setInt(Packer.unpackAsciiInt(bytes, pos));
    // The code byte's low five bits count the value bytes. Example: 0x63 gives 3 + 1 = 4 bytes
    // read.
    return (bytes[pos] & 0x1f) + 1;
  }
}
