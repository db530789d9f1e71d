package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * A STRING field in an encoding whose bytes sort in value order: the header byte 0x40, then each
 * character as two bytes, high byte first, and an end mark of two zero characters. A character 0
 * is written as 0x0000 0xFFFF, so a string sorts below every string it is a prefix of. A string
 * longer than maxChars of a table's row goes to the table's blobs (two bytes a character).
 */
class StringElement extends BlobKeyElement {
  private int maxChars;

  StringElement(int maxChars) {
    super(maxChars);
    this.maxChars = maxChars;
  }

  int getValueSize() {
    // Worst case: 1 header byte, then 4 bytes for each character if all are 0, then the 4-byte end
    // mark. maxChars 10 gives 45.
    return 4 * maxChars + 5;
  }

  boolean isVariable() {
    return true;
  }

  void setMaxInline(int maxInline) {
    maxChars = maxInline;
  }

  int storeValue(int index, Variant variant) {
    if (variant.isNull())
      return writeNull(cursor.buffer, index, variant);
    String s = variant.getString();
    BlobHolder blobs = s.length() > maxChars ? blobs() : null;
    if (blobs != null) {
      // The blob holds the characters as big-endian pairs, the ByteBuffer default, which
      // decodeValue reads back the same way.
      java.nio.ByteBuffer value = java.nio.ByteBuffer.allocate(2 * s.length());
      value.asCharBuffer().put(s);
      return storeBlob(blobs, index, value.array(), value.capacity());
    }
    byte[] b = cursor.buffer;
    int pos = index;
    b[pos++] = 0x40;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      b[pos++] = (byte) (c >> 8);
      b[pos++] = (byte) c;
      if (c == 0) {
        // A 0 character is followed by 0xFFFF so it never reads as the end mark. "a\0" encodes as
        // 40 00 61 00 00 FF FF 00 00 00 00.
        b[pos++] = -1;
        b[pos++] = -1;
      }
    }
    for (int i = 0; i < 4; i++)
      b[pos++] = 0;
    return pos - index;
  }

  int decodeValue(byte[] bytes, int pos, Variant variant) {
    if (isBlob(bytes, pos)) {
      variant.setString(java.nio.ByteBuffer.wrap(readBlob(bytes, pos)).asCharBuffer().toString());
      // This returns the length of the blob header in the row, not the string's length.
      return Packer.getBlobHeaderLength(bytes, pos);
    }
    StringBuffer s = new StringBuffer();
    int p = pos + 1;
    for (; ; ) {
      char c = (char) (((bytes[p] & 0xff) << 8) | (bytes[p + 1] & 0xff));
      if (c == 0) {
        // After a zero character, two more zero bytes end the string. Anything else means an
        // escaped 0 character, which is kept.
        p += 4;
        if (bytes[p - 2] == 0 && bytes[p - 1] == 0)
          break;
      }
      else
        p += 2;
      s.append(c);
    }
    variant.setString(s.toString());
    return p - pos;
  }

  /**
   * Folds the characters of the value at b[pos..] in place as String.compareToIgnoreCase compares
   * them; a null or a blob stays as it is.
   */
  void foldCase(byte[] b, int pos) {
    // Values that do not start with 0x40 get end equal to pos, so they are left untouched. The
    // 4-byte end mark is never folded.
    int end = b[pos] == 0x40 ? pos + getEncodedLength(b, pos) - 4 : pos;
    for (int p = pos + 1; p < end; p += 2) {
      char c = (char) ((b[p] & 0xff) << 8 | b[p + 1] & 0xff);
      // Both steps are needed: some characters fold differently when only upper- or only
      // lower-cased.
      c = Character.toLowerCase(Character.toUpperCase(c));
      b[p] = (byte) (c >> 8);
      b[p + 1] = (byte) c;
    }
  }

  int getEncodedLength(byte[] bytes, int pos) {
    if ((bytes[pos] & 0x80) != 0 || isBlob(bytes, pos))
      return super.getEncodedLength(bytes, pos);
    int p = pos + 1;
    while (bytes[p] != 0 || bytes[p + 1] != 0 || bytes[p + 2] != 0 || bytes[p + 3] != 0)
      p += bytes[p] == 0 && bytes[p + 1] == 0 ? 4 : 2;
    return p + 4 - pos;
  }
}
