package com.borland.datastore;

/**
 * Encodes B-tree entries. A compressed leaf entry is [u16 suffix length][u8 prefix length][suffix],
 * where the prefix is taken from the key of the entry before it. A plain leaf entry is
 * [u16 key length][key]. An internal entry has the fixed size entrySize:
 * [int child][int row count][key slot of entrySize - 8 bytes].
 */
class PrefixCompressor
{
  boolean enabled; // leaves are prefix compressed
  int entrySize; // size of an internal entry
  private boolean rowKeys; // keys start with an internal row number, which alone orders them
  private byte[] buffer;
  private int length;

  PrefixCompressor(boolean enabled, int keySlot, boolean rowKeys)
  {
    this.enabled = enabled;
    // 8 bytes for child and row count, then the key slot: a keySlot of 24 gives an entrySize of
    // 32.
    this.entrySize = 8 + keySlot;
    this.rowKeys = rowKeys;
    // Only a starting size; encode grows the buffer as needed.
    this.buffer = new byte[64];
  }

  final void reset(int pos)
  {
    // Encoded entries are appended after the first pos bytes, and the lengths encode returns
    // include them.
    length = pos;
  }

  /**
   * Appends the entry for key[off..off+len) sharing `prefix` bytes with the key before it, and
   * returns the length of all entries encoded since reset.
   */
  final int encode(byte[] key, int off, int len, int prefix)
  {
    int p = prefix;
    // The prefix length is stored in one byte, so at most 255 shared bytes are used; the rest go
    // into the suffix.
    if (p > 255)
      p = 255;
    // A key cannot share more bytes than it has.
    if (p > len)
      p = len;
    // Three header bytes, the suffix length and the prefix length: a 10-byte key sharing 4 bytes
    // takes 9.
    int size = 3 + len - p;
    if (length + size > buffer.length)
    {
      // Doubling the needed size keeps a run of appends from copying the buffer each time.
      byte[] larger = new byte[(length + size) * 2];
      System.arraycopy(buffer, 0, larger, 0, length);
      buffer = larger;
    }
    Packer.packShort(buffer, length, len - p);
    buffer[length + 2] = (byte)p;
    System.arraycopy(key, off + p, buffer, length + 3, len - p);
    length += size;
    return length;
  }

  final byte[] buffer()
  {
    return buffer;
  }

  final int length()
  {
    return length;
  }

  /**
   * Writes an internal entry. A key longer than the slot is cut, a shorter one is padded with
   * zeros. A key of rows keeps only its internal row number: the rest of a row changes when the
   * row is updated, and the separator must still lead to the row.
   */
  final void writeInternalEntry(byte[] key, int child, int count, byte[] dst,
                                int off)
  {
    Packer.packInt(dst, off, child);
    Packer.packInt(dst, off + 4, count);
    int slot = entrySize - 8;
    // The row number's low five bits count the bytes after its first byte, so n is its whole
    // length.
    int n = rowKeys ? (key[0] & 0x1f) + 1 : key.length;
    if (n > slot)
      n = slot;
    System.arraycopy(key, 0, dst, off + 8, n);
    // Zero padding keeps earlier bytes of dst out of the unused part of the slot.
    for (int i = off + 8 + n; i < off + entrySize; i++)
      dst[i] = 0;
  }

  // Writes a plain leaf entry; prefix is always 0 for plain entries.
  static final void writeEntry(int prefix, byte[] key, int off, int len,
                               byte[] dst, int dstOff)
  {
    Packer.packShort(dst, dstOff, len);
    System.arraycopy(key, off, dst, dstOff + 2, len);
  }

  /**
   * Writes the new length of a plain leaf entry at entryOff and the bytes src[from..to) of the new
   * row at the same place in the entry.
   */
  static final void writePatched(byte[] src, int from, int to, int length,
                                 byte[] dst, int entryOff)
  {
    Packer.packShort(dst, entryOff, length);
    // The row starts two bytes into the entry, after its length, so offsets in the row map
    // directly to the entry.
    System.arraycopy(src, from, dst, entryOff + 2 + from, to - from);
  }
}
