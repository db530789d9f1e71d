package com.borland.datastore;

import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 * A cursor over a table or an index kept in the store as a B-tree. It also holds the key that
 * BTreePage searches for, inserts and removes, and the state of the last compare with it.
 */
public class StoreCursor extends Cursor
{
  /**
   * The constructor sets storage, store and super.storage to the same tree.
   */
  IndexStorage storage; // the tree; store is the same object
  IndexStorage store;
  StorageDataSet dataSet;
  int matchLength; // key bytes equal to the entry last compared
  int previousMatchLength; // the same for the entry before it
  int rowCount; // rows below the page named by childPage()
  int rowsInPage; // rows of the left page after a merge or rebalance
  int pageId; // that left page
  int columnCount; // key columns of the tree, internal row included
  boolean keyComplete; // the key holds all key columns
  boolean valid; // a key is loaded
  PagePatch patch; // pending in-place change of the row
  int locateMode; // set by setLocateMode: 32 from the start, 130 next, 132 prior
  int locateLimit = -1; // key columns locate compares, -1 all
  int[] keyOrdinals; // columns the key was built from, null for the leading key columns
  private int child; // page the key leads to
  private int keyEnd; // key bytes in keyBuffer

  StoreCursor(IndexStorage storage)
  {
    super.storage = storage;
    this.storage = storage;
    this.store = storage;
    // Starts at 64 bytes; setKey and buildKey grow it.
    keyBuffer = new byte[64];
  }

  final byte[] keyBytes()
  {
    return keyBuffer;
  }

  final int keyLength()
  {
    return keyEnd;
  }

  /** Loads key[0..len) as the key, zero-filled after its end. */
  final void setKey(byte[] key, int len)
  {
    // Grows to twice the length plus 16: a 100-byte key gets 216 bytes. The zero fill clears stale
    // bytes past the key's end.
    if (keyBuffer == null || keyBuffer.length < len)
      keyBuffer = new byte[len * 2 + 16];
    System.arraycopy(key, 0, keyBuffer, 0, len);
    java.util.Arrays.fill(keyBuffer, len, keyBuffer.length, (byte)0);
    keyEnd = len;
  }

  final void setKeyLength(int len)
  {
    keyEnd = len;
  }

  final int childPage()
  {
    return child;
  }

  final void setPage(int page)
  {
    child = page;
  }

  final void invalidate()
  {
    valid = false;
  }

  final void resetCompare()
  {
    matchLength = previousMatchLength = 0;
  }

  /**
   * Compares the key with an entry whose first p bytes equal those of the entry compared before
   * and whose other bytes are b[off..off+len). Returns 2 when the key is greater, 0x100 when it is
   * smaller, 513 when they match and 768 when the key is a proper prefix of the entry.
   */
  final int compare(int p, byte[] b, int off, int len)
  {
    // matchLength carries over between calls. After resetCompare, entries must be compared in page
    // order, or the p > m shortcut is wrong.
    previousMatchLength = matchLength;
    int m = matchLength;
    // The entry agrees with the one before at byte m, where the key was already greater.
    if (p > m)
      return 2;
    // The first p bytes are taken as matched, so the compare resumes at byte p.
    int i = p;
    int j = off;
    int last = off + len;
    byte[] key = keyBuffer;
    while (i < keyEnd && j < last)
    {
      if (key[i] != b[j])
      {
        matchLength = i;
        // Bytes compare unsigned, so 0x80 sorts after 0x7f.
        return (key[i] & 0xff) < (b[j] & 0xff) ? 0x100 : 2;
      }
      i++;
      j++;
    }
    matchLength = i;
    if (i == keyEnd)
      return keyComplete || j == last ? 513 : 768;
    // The entry ended first, so the longer key is greater.
    return 2;
  }

  /**
   * Encodes n values from v[off] as the key: the values of the columns in ordinals, or of the
   * leading key columns when ordinals is null. buf, when given, receives the key.
   */
  final void buildKey(int[] ordinals, byte[] buf, Variant[] v, int off, int n,
                      boolean last)
  {
    if (buf != null)
      keyBuffer = buf;
    byte[] saved = buffer;
    int pos = 0;
    try
    {
      for (int i = 0; i < n; i++)
      {
        KeyElement e = ordinals == null ? keyElements[i]
            : keyElements[dataOrdinal + ordinals[i]];
        Variant value = v[off + i];
        // Each value gets its encoded size plus 3 spare bytes; the buffer doubles that amount when
        // short.
        int room = pos + e.getValueSize() + 3;
        if (keyBuffer.length < room)
        {
          byte[] larger = new byte[room * 2];
          // Only the pos bytes already written need to survive the growth.
          System.arraycopy(keyBuffer, 0, larger, 0, pos);
          keyBuffer = larger;
        }
        // Elements write through the cursor's buffer field. The finally block restores it even if
        // encoding throws.
        buffer = keyBuffer;
        if (value.isNull())
          pos += e.writeNull(keyBuffer, pos, value);
        else
        {
          int len = e.storeValue(pos, value);
          // Case is folded before any inversion, so descending keys invert the folded bytes.
          if ((e.flags & KeyElement.FLAG_CASE) != 0)
            ((StringElement)e).foldCase(keyBuffer, pos);
          if ((e.flags & 3) == 3)
            len = invert(e, keyBuffer, pos, len);
          pos += len;
        }
      }
    }
    finally
    {
      buffer = saved;
    }
    keyEnd = pos;
    keyOrdinals = ordinals;
    lastColumn = n - 1;
    // columnCount includes the internal row, so a key without it is never complete.
    keyComplete = n == columnCount;
    seekLast = last;
    // A new key starts the next search with no match history.
    resetCompare();
  }

  /**
   * Inverts the value at bytes[pos..pos+len) for a descending key and returns its new length: a
   * value with a length header is right-aligned by packRun, other values are inverted whole.
   */
  static int invert(KeyElement e, byte[] bytes, int pos, int len)
  {
    // A variable value without the 0x80 header bit is inverted in place and keeps its length.
    if (e.isVariable() && (bytes[pos] & 0x80) == 0)
    {
      KeyElement.invertBytes(bytes, pos, len);
      return len;
    }
    return e.packRun(bytes, pos, len);
  }

  final void setLocateMode(int mode, int limit)
  {
    locateMode = mode;
    locateLimit = limit;
  }

  /** Finds the row with this internal row number; the tree is then positioned on it. */
  final boolean findInternalRow(long row)
  {
    return storage.moveToInternalRow(row);
  }

  /** The internal row of the row at `ordinal`. */
  final long internalRowAt(int ordinal)
  {
    // Moves the tree only when it is not already on that ordinal.
    if (storage.keyPos != ordinal || !storage.positioned())
      storage.moveTo(ordinal);
    return storage.internalRow;
  }

  /**
   * Moves to the row with this ordinal and points the row data at it; false if there is none. A
   * table the SQL engine reads (flag 2, not a temp table) tells its notifier of the row read.
   */
  public boolean findPosition(int row)
  {
    if (!storage.moveTo(row))
      return false;
    // Bit 2 must be set and bit 4 clear.
    if ((stateFlags & 6) == 2 && store.notifier != null)
      store.notifier.rowChanged(storage.internalRow, false, false);
    getDataBlock().setRow(storage.bytes, storage.offset);
    position = row;
    return true;
  }

  public void rejectRow()
  {
    if ((stateFlags & 6) == 2 && store.notifier != null)
      store.notifier.rowRejected(storage.internalRow);
  }

  /**
   * A temp table (flag 4, SqlHelp.makeTempTable) is dropped from its store when closed; one that
   * a statement keeps cached is only marked (flag 16) to be emptied before its next fill, and is
   * dropped when the statement lets it go (uncache).
   */
  public void close()
  {
    // Checked first, so a cached temp table is not purged here.
    if (isCached())
      stateFlags |= 16;
    else if (isTemp())
    {
      // Flag 4 is cleared before the purge, so the table is purged only once.
      stateFlags &= ~4;
      StreamManager m = (StreamManager)store.sqlState;
      // The purge runs under the connection's lock.
      synchronized (m.connection)
      {
        m.manager.purgeTable(m.connection, m.name);
      }
    }
  }

  /** A table about to be emptied (flag 16) lets go of the blobs of its rows too. */
  public void emptyBlob()
  {
    super.emptyBlob();
    if ((stateFlags & 16) != 0 && store.properties.blobHolder != null)
      store.properties.blobHolder.release(false);
  }

  public RowVariant[] getRowVariants()
  {
    return rowVariants;
  }

  public long getThisInternalRow(int index)
  {
    // index is not used; the value is the tree's current internal row.
    return storage.internalRow;
  }

  int getDataRowIndex()
  {
    return storage.keyPos;
  }

  public int getRowCount()
  {
    return storage.size();
  }

  /**
   * Fills the patch for the row at the leaf cursor from the new row the source loaded into the
   * patch buffer.
   */
  final void preparePatch()
  {
    IndexBlock leaf = storage.leaf;
    diffRow(leaf.bytes, leaf.keyOffset, leaf.keyLength);
  }

  /** Fills the patch for the row stored at page[keyOffset..] from the replacement row. */
  final void applyPatch(byte[] page, int keyOffset)
  {
    // The replacement must be a byte[], or this cast throws.
    patch.buffer = (byte[])patch.replacement;
    diffRow(page, keyOffset, storage.leaf.keyLength);
  }

  // The changed range is what lies between the bytes both rows start with and those they end
  // with.
  private final void diffRow(byte[] page, int keyOffset, int oldLength)
  {
    PagePatch p = patch;
    byte[] row = p.buffer;
    int newLength = p.length;
    // Example: old "abcxyz" (6) and new "abQyz" (5) give head 2 and tail 2, so start 2 and end 4.
    int limit = oldLength < newLength ? oldLength : newLength;
    int head = 0;
    while (head < limit && page[keyOffset + head] == row[head])
      head++;
    int tail = 0;
    // Bounding tail by limit - head keeps head and tail from overlapping: old "aa" and new "aaa"
    // give start 2, end 2.
    while (tail < limit - head &&
           page[keyOffset + oldLength - 1 - tail] == row[newLength - 1 - tail])
      tail++;
    p.start = head;
    p.end = oldLength - tail;
    p.trailerOffset = 0;
    p.lengthChanged = false;
  }

  /**
   * The row at the leaf cursor is about to be removed: its blob fields let go of their blobs.
   */
  final void recordRemoval()
  {
    IndexBlock leaf = storage.leaf;
    KeyElement[] elements = storage.cursor.keyElements;
    byte[] bytes = leaf.keyBytes();
    int pos = 0;
    int end = leaf.keyBytesLength();
    // Stops at the end of the key bytes even if elements remain; each encoded length steps to the
    // next field.
    for (int i = 0; i < elements.length && pos < end; i++)
    {
      elements[i].resetBlob(bytes, pos);
      pos += elements[i].getEncodedLength(bytes, pos);
    }
  }
}
