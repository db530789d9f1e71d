package com.borland.datastore;

/**
 * Reads bytes from a block or record buffer.
 */
class BlockInput {
  byte[] bytes;
  int offset;

  /**
   * The unsigned byte at offset; advance moves past it.
   */
  int read(boolean advance) {
    // Masked so bytes of 0x80 and above read as 128..255, not negative.
    int b = bytes[offset] & 0xff;
    if (advance)
      offset++;
    return b;
  }
}
