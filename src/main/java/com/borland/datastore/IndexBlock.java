package com.borland.datastore;

/**
 * Walks the entries of one B-tree page and expands their keys. Between searches it also keeps the
 * leaf context of its index storage: the leaf page, the row ordinal of the leaf's first entry and
 * the number of entries on it.
 */
class IndexBlock extends EntryCursor
{
  BTreePage page; // page the cursor is attached to
  boolean leaf;
  int start; // first entry of the page
  int end; // end of the entry data
  int keyOffset; // stored key (or suffix) of the current entry
  int keyLength;
  int prefixLength; // key bytes shared with the previous entry
  int entrySize; // size of an internal entry
  int ordinal; // 1-based index of the current entry in the page, 0 before the first
  int state; // 0 = not positioned on an entry
  private int previous; // start of the previous entry
  private byte[] key = new byte[64]; // expanded key of the current entry
  private int keyLen;
  private boolean keyLoaded; // key holds the current entry's key

  // leaf context kept by the index storage
  int entryCount; // entries on the leaf
  int height; // levels above the leaf
  int base; // row ordinal of the leaf's first entry
  int blockIndex; // leaf page id
  int used; // end of the leaf's entry data

  final void attach(BTreePage p, int first)
  {
    page = p;
    bytes = p.data;
    leaf = p.leaf;
    compressed = p.prefixCoder.enabled;
    if (!leaf)
    {
      entrySize = p.prefixCoder.entrySize;
      // An internal entry is [child page int][row count int][key], so its key takes entrySize - 8
      // bytes.
      keyLength = entrySize - 8;
    }
    reset(first, p.dataEnd);
  }

  final void attachReverse(BTreePage p, int first)
  {
    attach(p, first);
    moveToEnd();
  }

  /** Puts the cursor before the first entry of the range. */
  final void reset(int first, int last)
  {
    start = first;
    end = last;
    offset = first;
    entryEnd = first;
    previous = first;
    ordinal = 0;
    state = 0;
    prefixLength = 0;
    keyLen = 0;
    // A compressed leaf expands every key while decoding, so the empty key before the first entry
    // already counts as loaded.
    keyLoaded = leaf && compressed;
    if (leaf)
    {
      keyOffset = first;
      keyLength = 0;
    }
    else
      keyOffset = first + 8;
  }

  final void restart(int first, int last)
  {
    reset(first, last);
  }

  /** Moves to the next entry; at the end it returns false and stays where it is. */
  final boolean next()
  {
    if (entryEnd >= end)
      return false;
    // At the first entry the previous offset is the range start.
    previous = ordinal == 0 ? start : offset;
    offset = entryEnd;
    decode();
    ordinal++;
    state = 1;
    return true;
  }

  // Reads the header of the entry at offset
  private final void decode()
  {
    if (!leaf)
    {
      keyOffset = offset + 8;
      prefixLength = 0;
      entryEnd = offset + entrySize;
      keyLoaded = false;
    }
    else if (compressed)
    {
      // Compressed leaf entry: [key length, unsigned short][prefix length, 0..255][suffix]. Only
      // the suffix is stored.
      keyLength = Packer.unpackShort(bytes, offset) & 0xffff;
      prefixLength = bytes[offset + 2] & 0xff;
      keyOffset = offset + 3;
      entryEnd = keyOffset + keyLength;
      // the prefix is still in key from the previous entry
      int len = prefixLength + keyLength;
      // growKey keeps the first keyLen bytes, which hold the shared prefix copied over just below.
      if (len > key.length)
        growKey(len);
      System.arraycopy(bytes, keyOffset, key, prefixLength, keyLength);
      keyLen = len;
      keyLoaded = true;
    }
    else
    {
      // Plain leaf entry: [key length, unsigned short][key].
      keyLength = Packer.unpackShort(bytes, offset) & 0xffff;
      prefixLength = 0;
      keyOffset = offset + 2;
      entryEnd = keyOffset + keyLength;
      keyLoaded = false;
    }
  }

  private final void growKey(int len)
  {
    // Twice the needed size, so a run of growing keys does not reallocate each time.
    byte[] larger = new byte[len * 2];
    System.arraycopy(key, 0, larger, 0, keyLen);
    key = larger;
  }

  final int nextOffset()
  {
    return entryEnd;
  }

  final int previousOffset()
  {
    if (!leaf)
      return offset > page.dataStart ? offset - entrySize : page.dataStart;
    return previous;
  }

  /** Moves to the entry starting at `off`. */
  final void moveTo(int off)
  {
    if (!leaf)
    {
      offset = off;
      decode();
      // Example: start 30, entrySize 20, off 70 gives ordinal 3.
      ordinal = (off - start) / entrySize + 1;
      state = 1;
      return;
    }
    // Leaf entries vary in size, and a compressed key depends on the ones before it, so the walk
    // starts from the range start. If off is not the start of an entry the walk ends on the last
    // entry.
    reset(start, end);
    while (next() && offset != off)
    {
    }
  }

  /** Moves to the last entry, or before the first one on an empty page. */
  final void moveToEnd()
  {
    if (!leaf)
    {
      if (end > start)
        moveTo(end - entrySize);
      return;
    }
    while (next())
    {
    }
  }

  /**
   * Returns to an entry passed on the way forward; the key is expanded again from the start of
   * the page.
   */
  final void restorePosition(int pageId, int previous, int offset,
                             int entryEnd, int ordinal, int prefix)
  {
    moveTo(offset);
  }

  /**
   * Compares the entries after the current one with the cursor's key and stops at the first that
   * is not smaller. When all are smaller it stays on the last one and returns 2.
   */
  final int search(StoreCursor storeCursor)
  {
    // The cursor's comparison state is reset only when the search starts before the first entry; a
    // continued search keeps it.
    if (ordinal == 0)
      storeCursor.resetCompare();
    // 2 means the entry compared smaller than the key; it is also the result when no entry is
    // left.
    int result = 2;
    while (next())
    {
      result = storeCursor.compare(prefixLength, bytes, keyOffset, keyLength);
      if (result != 2)
        return result;
    }
    return result;
  }

  /** The expanded key of the current entry, at index 0. */
  final byte[] keyBytes()
  {
    if (!keyLoaded)
    {
      // The whole key is copied, so the old buffer need not be kept.
      if (keyLength > key.length)
        key = new byte[keyLength * 2];
      System.arraycopy(bytes, keyOffset, key, 0, keyLength);
      keyLen = keyLength;
      // The key stays loaded until decode moves to another entry.
      keyLoaded = true;
    }
    return key;
  }

  final int keyBytesLength()
  {
    keyBytes();
    return keyLen;
  }

  // The key of the removed entry, whose first recordSlot() bytes the next entry may share
  final byte[] recordPage()
  {
    return keyBytes();
  }

  final int recordSlot()
  {
    return prefixLength;
  }

  final int childPage()
  {
    return Packer.unpackInt(bytes, offset);
  }

  final int rowCount()
  {
    if (leaf)
      return 1;
    return Packer.unpackInt(bytes, offset + 4);
  }

  final int countOffset()
  {
    return offset + 4;
  }

  /** Child of the entry before the current one, 0 at the first entry. */
  final int precedingChild()
  {
    // Internal entries have a fixed size, so the entry before starts entrySize back, and its child
    // page is its first int.
    if (offset <= page.dataStart)
      return 0;
    return Packer.unpackInt(bytes, offset - entrySize);
  }

  /** Writes a row count of the page, logged when the tree is. */
  final void writeCount(int absOffset, int count)
  {
    AccessState tx = ((DataStoreViewInfo)page.storage).transaction;
    if (tx != null)
      tx.txLog.logSetInt(page.page, absOffset, count);
    Packer.packInt(bytes, absOffset, count);
    page.page.rowCacheOffset = 0;
  }

  final int entryBase()
  {
    return keyOffset;
  }

  final void loadKey(StoreCursor storeCursor)
  {
    copyKey(storeCursor);
    if (!leaf)
    {
      storeCursor.setPage(childPage());
      storeCursor.rowCount = rowCount();
    }
  }

  final void loadNextKey(StoreCursor storeCursor)
  {
    loadKey(storeCursor);
  }

  final void loadSplitKey(StoreCursor storeCursor)
  {
    loadKey(storeCursor);
  }

  /** Loads the current key as the first key below `startPage`, which holds `rowCount` rows. */
  final void fillCursor(StoreCursor storeCursor, int startPage, int rowCount)
  {
    copyKey(storeCursor);
    // A leaf before its first entry yields an empty key, so the separator has to come from later
    // pages.
    if (leaf && storeCursor.keyLength() == 0)
      firstKeyAfter(storeCursor);
    storeCursor.setPage(startPage);
    storeCursor.rowCount = rowCount;
  }

  /**
   * The leaf is empty, so the separator of the pages from here on is the first key of a later
   * leaf; when they are all empty, a key above every key of the tree so far: the next internal
   * row number of a table, whose rows are appended, or a full slot of 0xff bytes.
   */
  private final void firstKeyAfter(StoreCursor storeCursor)
  {
    IndexStorage s = page.storage;
    // The raw page is read here: the link to the next page at offset 23, the data end at 17, and
    // entries from 27. So a data end above 27 means the leaf has an entry.
    for (int id = Packer.unpackInt(bytes, 23); id != 0; )
    {
      byte[] b = s.pageAllocator.readPage(id, s).data;
      int end = Packer.unpackShort(b, 17);
      if (end > 27)
      {
        // The first entry's header takes 3 bytes when bit 0x02 of byte 9 is set and 2 bytes
        // otherwise, as in decode.
        int at = 27 + ((b[9] & 0x02) != 0 ? 3 : 2);
        storeCursor.setKey(java.util.Arrays.copyOfRange(b, at, at + (Packer.unpackShort(b, 27) & 0xffff)),
                           Packer.unpackShort(b, 27) & 0xffff);
        return;
      }
      id = Packer.unpackInt(b, 23);
    }
    // As wide as the key slot of an internal entry. For a table, the next internal row number is
    // read from the root at offset 39.
    byte[] top = new byte[page.prefixCoder.entrySize - 8];
    int len = top.length;
    if (s.table)
      len = Packer.packAsciiLong(top, 0,
          Packer.unpackLong(s.pageAllocator.readPage(s.indexId, s).data, 39), true);
    else
      java.util.Arrays.fill(top, (byte)0xff);
    storeCursor.setKey(top, len);
  }

  // Copies the expanded key into the cursor's key buffer, zero-filled after the key. The page is
  // searched again before the next insert, so the position is given up.
  private final void copyKey(StoreCursor storeCursor)
  {
    // Before the first entry the key is empty (length 0).
    int len = state == 0 && ordinal == 0 ? 0 : keyBytesLength();
    storeCursor.setKey(key, len);
    storeCursor.keyComplete = true;
    ((Cursor)storeCursor).seekLast = false;
    storeCursor.valid = true;
    // The position is given up; the page is searched again before the next insert.
    state = 0;
  }

  final int usedSize()
  {
    return used;
  }

  /** Brings back a leaf context saved by the caller; the position in the page is given up. */
  final void restore(int blockIndex, int usedSize, int entryCount, int flags,
                     int height, int base)
  {
    this.blockIndex = blockIndex;
    this.used = usedSize;
    this.entryCount = entryCount;
    this.flags = flags;
    this.height = height;
    this.base = base;
    state = 0;
  }
}
