/*
 * Edits one B-tree index page at a time, treating the header layout above as a byte buffer in a
 * cached page. loadPage (through seekTo) binds page, data, dataStart, dataEnd and the shared
 * IndexBlock cursor, and every other method works on whichever page was loaded last, so any seekTo
 * inside a method changes what those fields mean for the rest of it. Inserts use findKey to pick
 * an offset, then insertRecord writes the entry or calls insertEntry to split into a new right
 * sibling; splitPage pushes a whole page down into a new child. Removals in updateEntry and
 * removeEntries may call tryNeighbors, which merges or rebalances with the adjacent pages. When a
 * transaction is present, writes to the buffers are paired with calls on its txLog.
 */
package com.borland.datastore;

/*
 * A single page of the B-tree index.
 *
 * Header layout:
 *   BYTE   9: flags (0x40 leaf page, 0x02 prefix compressed leaf,
 *              0x04 page with the larger header)
 *   INT   11: stamp
 *   SHORT 15: checksum
 *   SHORT 17: end of the entry data
 *   INT   19: previous page
 *   INT   23: next page
 *   INT   27: first child page (internal pages only)
 *   INT   31: row count of the first child (internal pages only)
 *
 * The entries follow the header back to back.
 */
class BTreePage
{
  static final int POS_UNSET = 0;
  static final int POS_END = 3;
  static final int POS_AFTER = 2;
  static final int POS_AT = 1;
  static final int POS_BEFORE = 0;

  /**
   * This is an absolute offset limit, not a byte count: insertRecord compares capacity - dataEnd
   * with the new entry's size to decide whether the page must split.
   */
  int capacity; // entry area capacity
  /**
   * Compared against absolute offsets: removals try the neighbours once dataEnd drops below it,
   * and insertEntry uses it to choose the split point.
   */
  int halfCapacity; // half of capacity
  boolean leaf; // true == leaf, false == internal
  int pageId; // page-ID of the loaded page
  int stamp; // page stamp
  int checksum; // checksum
  /**
   * Must be set before seekRow is called; seekRow subtracts the rows of each child it skips, so
   * afterwards it holds the row within the chosen child.
   */
  int targetRow; // row number searched by seekRow()
  PrefixCompressor prefixCoder;
  /**
   * Set to a page id while that page's cache entry is kept as the copy source during a merge, and
   * reset to -1 after each structural change.
   */
  int pendingPageId;
  boolean dirty; // page dirty
  /**
   * Shared by all methods: findKey leaves it on the located entry, and insertRecord, updateEntry
   * and getRowPosition read that position, so the cursor must not move between those calls.
   */
  IndexBlock cursor; // cursor used for scanning
  CacheEntry page; // the loaded page
  /**
   * Alias of page.data that loadPage refreshes; writes go straight into the cached page.
   */
  byte[] data; // page data
  StreamProperties properties; // context properties
  /**
   * Chosen by computeFlags from the leaf bit and the large-header bit: 27, 35 or 49.
   */
  int dataStart; // offset into page of first entry
  /**
   * Kept equal to the short at offset 17 by setDataEnd.
   */
  int dataEnd; // offset into page after last entry data
  /**
   * writeHeader ORs the leaf, compression and large-header bits into this base value.
   */
  int flags; // flags written into new page headers
  /**
   * When non-null, updateEntry has storeCursor record each removal from a leaf.
   */
  BlobHolder journal;
  /**
   * Allocates, reads and frees the pages this class works on.
   */
  private BlobLocator pageManager; // page manager
  IndexStorage storage; // data file

  final int getPageId()
  {
    return this.pageId;
  }

  /**
   * Reads the stored end from the buffer rather than the field; loadPage uses it to initialise
   * dataEnd when a new page is read.
   */
  final int readEndOffset()
  {
    return Packer.unpackShort(this.data, 17);
  }

  /**
   * A link of 0 means there is no neighbour; seekNextPage and seekPrevPage only follow values
   * above 0.
   */
  final int readNextPage()
  {
    return Packer.unpackInt(this.data, 23);
  }

  final int readPrevPage()
  {
    return Packer.unpackInt(this.data, 19);
  }

  // Writes the row count of the first child
  final void setLastSlot(int count)
  {
    // The txLog call is made before the bytes change; without a transaction the write goes
    // straight to the buffer.
    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logSetInt(page, 31, count);
    Packer.packInt(data, 31, count);
  }

  // Returns the row count of the first child of an internal page
  final int getLastSlot()
  {
    // Leaf pages have no child slots, and a small-header leaf starts its entries at 27, so bytes
    // 27 to 34 belong to entry data; 0 is returned instead of reading them.
    if (leaf)
      return 0;
    return Packer.unpackInt(data, 31);
  }

  // Writes the first child page
  final void setFirstSlot(int childId)
  {
    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logSetInt(page, 27, childId);
    Packer.packInt(data, 27, childId);
  }

  // Returns the first child page of an internal page
  final int getFirstSlot()
  {
    // Same leaf guard as getLastSlot: offset 27 holds entry data on a small-header leaf.
    if (leaf)
      return 0;
    return Packer.unpackInt(data, 27);
  }

  // Child page of the entry at the cursor
  final int getCursorKey()
  {
    // Meaningful only while findKey or a cursor step has left the cursor on an internal entry.
    return this.cursor.childPage();
  }

  // Child page preceding the cursor, or the first child
  final int getCursorSlot()
  {
    // A result of 0 from precedingChild falls back to the header's first child.
    int slot = this.cursor.precedingChild();

    if (slot == 0)
      return getFirstSlot();

    return slot;
  }

  /**
   * Like setFirstSlot, but for any cached page, so neighbour links can be changed on pages other
   * than the loaded one.
   */
  private final void writePackedInt(CacheEntry target, int off,
                                    int value)
  {
    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logSetInt(target, off, value);
    Packer.packInt(target.data, off, value);
  }

  // Points the neighbours of this page at the page `newPageId`
  private final void shiftOffsets(int newPageId)
  {
    // The previous page's next link (offset 23) and the next page's previous link (offset 19) are
    // both pointed at newPageId; a 0 link is skipped.
    int prev = readPrevPage();
    if (prev != 0)
      writePackedInt(storage.getPage(prev), 23, newPageId);
    int next = readNextPage();
    if (next != 0)
      writePackedInt(storage.getPage(next), 19, newPageId);
    pendingPageId = -1;
  }

  final void copyPageTo(int targetId)
  {
    // The copy always uses the large header, so entries land at offset 49 whatever this page's own
    // layout is.
    int newStart = computeFlags(leaf, true);

    CacheEntry copy = storage.getPage(targetId);
    byte[] cdata = copy.data;

    // The target's old bytes from 9 up to its stored end are logged as cleared before they are
    // overwritten.
    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logClear(copy, 9,
          Packer.unpackShort(cdata, 17) - 9);

    // copy the header, then the entries behind the larger header
    System.arraycopy(data, 9, cdata, 9, dataStart - 9);
    System.arraycopy(data, dataStart, cdata, newStart,
                     dataEnd - dataStart);

    // Entries move by dataStart - newStart; a leaf with dataStart 27 and dataEnd 127 gives copyEnd
    // 127 - (27 - 49) = 149.
    int copyEnd = dataEnd - (dataStart - newStart);

    Packer.packShort(cdata, 17, copyEnd);
    // Setting bit 0x04 makes loadPage compute dataStart 49 for the copy.
    cdata[9] |= 4;

    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logSet(copy, 9,
          copyEnd - 9);

    pendingPageId = -1;
  }

  // Moves the contents of this page into a new child page and turns this
  // page into an internal page above it
  final void splitPage(StoreCursor storeCursor, int rowCount)
  {
    // The new child gets every entry under the small header and a cleared large-header bit; this
    // page is then reformatted as an internal page with the large header, whose first child is the
    // new page and whose first-child row count is rowCount.
    int siblingId = storage.pageAllocator.allocatePage(storage,
        ((DataStoreViewInfo)storage).transaction, false);

    int boundary = computeFlags(leaf, false);

    CacheEntry sibling = storage.getPage(siblingId);
    byte[] mirrorData = sibling.data;
    System.arraycopy(data, 9, mirrorData, 9, boundary - 9);

    System.arraycopy(data, dataStart, mirrorData, boundary, dataEnd -
                     dataStart);

    // Example: a leaf with dataStart 49 and dataEnd 149 moved to boundary 27 gives newEnd 149 -
    // (49 - 27) = 127.
    int newEnd = dataEnd - (dataStart - boundary);

    Packer.packShort(mirrorData, 17, newEnd);
    mirrorData[9] &= ~4;

    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logSet(sibling, 9,
          newEnd - 9);

    // The child gets the stamp and checksum held in this object, not the ones stored in this
    // page's header.
    writeStamp(sibling);

    storage.prepareWrite();

    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logClear(page, 9,
          dataEnd - 9);
    // Clears 0x40 and 0x02 and sets 0x04, so the page is no longer a leaf or compressed and uses
    // the large header.
    int headerFlags = data[9] & ~0x42 | 4;

    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logUpdateByte(page, 9,
          (byte)headerFlags);

    this.data[9] = (byte)headerFlags;

    // The child inherited this page's previous and next links in the copied header bytes, so the
    // neighbours are pointed at the child.
    shiftOffsets(siblingId);

    sibling.release();
    pendingPageId = -1;

    // reformat this page as an internal page holding the new child
    formatPage(this.pageId, false, true);

    // The separator key held by storeCursor goes into the now empty internal page; the first-child
    // slot is set afterwards because formatPage wrote 0 there.
    insertRecord(storeCursor, null, false, false);

    setFirstSlot(siblingId);

    setLastSlot(rowCount);
  }

  void seekRange(int firstPageId, int lastPageId)
  {
    // Only the state of lastPageId remains when this returns; firstPageId is loaded and its cursor
    // run to the end first.
    seekTo(firstPageId);

    while (this.cursor.next())
    {
    }

    seekTo(lastPageId);
  }

  // Splits this page into a new right sibling and inserts the entry
  private final void insertEntry(StoreCursor storeCursor,
                                 StoreCursor storeCursor2, int insertOffset,
                                 int entrySize, boolean afterCurrent,
                                 boolean append, boolean notify)
  {
    // The sibling is linked between this page and its old next page before any entries move: the
    // next page's previous link, the sibling's two links, then this page's next link.
    int siblingId = pageManager.allocatePage(storage,
                                             ((DataStoreViewInfo)storage).transaction,
                                             false);

    int nextId = readNextPage();
    if (nextId != 0)
      writePackedInt(storage.getPage(nextId), 19, siblingId);

    int boundary = computeFlags(leaf, false);

    CacheEntry sibling = storage.getPage(siblingId);

    int currentId = pageId;

    // The sibling gets the same leaf and compression bits with the small header, matching
    // boundary.
    writeHeader(sibling, false);

    Packer.packInt(sibling.data, 19, pageId);
    Packer.packInt(sibling.data, 23, nextId);

    writePackedInt(page, 23, siblingId);

    // find the split point; insertRight tells whether the new entry
    // goes to the sibling
    cursor.reset(dataStart, dataEnd);
    int insertRight;
    int splitOffset;
    // Appending to a leaf, or inserting after the current entry of a leaf with no next page, skips
    // the search: the split point is dataEnd, so no existing entry moves and the new entry alone
    // goes to the sibling.
    if ((!leaf || !append) && (!leaf || !afterCurrent || nextId != 0))
    {
      // Entries ending at or before halfCapacity stay here; the first entry extending past it
      // decides the split. When the scan reaches the last entry, the split is at that entry if the
      // new key goes at or after it; otherwise the cursor is rescanned to the entry before it and
      // the split moves there, with the new key staying on this page.
      while (true)
      {
        if (!cursor.next())
        {
          insertRight = 1;
        }
        else if (((EntryCursor)cursor).entryEnd == dataEnd)
        {
          if (insertOffset >= cursor.offset)
          {
            insertRight = 1;
          }
          else
          {
            int lastOffset = cursor.offset;
            cursor.reset(dataStart, dataEnd);
            while (cursor.next() && ((EntryCursor)cursor).entryEnd != lastOffset)
            {
            }
            insertRight = 0;
          }
        }
        else
        {
          if (((EntryCursor)cursor).entryEnd <= halfCapacity)
            continue;

          // An entry starting beyond the middle moves to the sibling, and the new key goes right
          // when its offset is at or after that entry.
          if (cursor.offset > halfCapacity)
          {
            insertRight = insertOffset >= cursor.offset ? 1 : 0;
          }
          else
          {
            // An entry straddling the middle stays here when the new key goes after it, or when
            // the new entry placed at it would still end within the first half.
            if (insertOffset > cursor.offset ||
                cursor.offset + entrySize <= halfCapacity)
              continue;
            insertRight = 0;
          }
        }
        splitOffset = cursor.offset;
        break;
      }
    }
    else
    {
      append = true;
      insertRight = 1;
      splitOffset = dataEnd;
    }

    // prefixBytes counts bytes written at the sibling's start ahead of the raw copy; insertAfter 0
    // means the new key became the sibling's first child slot and is not inserted again.
    int prefixBytes = 0;
    int insertAfter = 1;
    int splitBytes;
    if (dataEnd > dataStart)
    {
      int sourceStart = cursor.offset;
      // On internal pages the sibling's first child slot comes from the entry at the split: from
      // the new key when it is inserted exactly there, or else from the split entry, whose key is
      // dropped while copying starts at the entry after it.
      if (!leaf)
      {
        int firstChild;
        int firstCount;
        if (splitOffset == insertOffset)
        {
          firstChild = storeCursor.childPage();
          firstCount = storeCursor.rowCount;
          insertAfter = 0;
        }
        else
        {
          firstChild = cursor.childPage();
          firstCount = cursor.rowCount();
          if (!cursor.next())
            sourceStart = dataEnd;
          else
            sourceStart = cursor.offset;
        }

        Packer.packInt(sibling.data, 27, firstChild);
        Packer.packInt(sibling.data, 31, firstCount);
      }

      if (append)
      {
        splitBytes = 0;
        prefixBytes = 0;
      }
      else if (leaf && this.prefixCoder.enabled)
      {
        // the first entry on the sibling is written without prefix
        prefixCoder.reset(0);

        // The split entry's full key is encoded with a zero prefix into the sibling's first slot,
        // and only the entries after it are copied raw, since their predecessor is unchanged.
        prefixBytes = prefixCoder.encode(cursor.keyBytes(), 0,
                                         cursor.keyBytesLength(), 0);

        System.arraycopy(prefixCoder.buffer(), 0, sibling.data,
                         boundary, prefixCoder.length());

        if (cursor.next())
          splitBytes = dataEnd - cursor.offset;
        else
          splitBytes = 0;
      }
      else
      {
        splitBytes = dataEnd - sourceStart;
        prefixBytes = 0;
      }
    }
    else
    {
      splitBytes = dataEnd - cursor.offset;
    }

    // copy split-off data from here onto sibling
    System.arraycopy(data, cursor.offset, sibling.data, boundary + prefixBytes,
                     splitBytes);

    // Example: a leaf sibling at boundary 27 with a 12-byte re-encoded first key and 40 copied
    // bytes ends at 27 + 40 + 12 = 79.
    int newEnd = boundary + splitBytes + prefixBytes;
    Packer.packShort(sibling.data, 17, newEnd);

    if (((DataStoreViewInfo)storage).transaction != null)
    {
      ((DataStoreViewInfo)storage).transaction.txLog.logSet(sibling, 9,
          newEnd - 9);
      // Bytes from splitOffset to dataEnd leave this page; nothing is logged when the split is at
      // the very end.
      if (dataEnd != splitOffset)
        ((DataStoreViewInfo)storage).transaction.txLog.logDeleteBytes(page,
            splitOffset, dataEnd - splitOffset);
    }

    setDataEnd(splitOffset);

    // With insertRight set, seekTo loads the sibling so insertRecord searches there; otherwise the
    // truncated page is still loaded. Either call may split again if the entry still does not fit.
    if (insertAfter != 0)
    {
      if (insertRight != 0)
      {
        seekTo(siblingId);
        insertRecord(storeCursor, null, false, notify);
      }
      else
      {
        insertRecord(storeCursor, null, false, notify);
      }
    }

    // storeCursor2 ends up holding the first key below the sibling and its row count, and the
    // loaded page becomes that leaf.
    positionCursor(storeCursor2, siblingId);

    sibling.release();
    pendingPageId = -1;
  }

  // Moves the entries of the right page onto the left page and frees the
  // right page
  boolean tryInsert(StoreCursor storeCursor, int leftId, int rightId,
                    int leftEnd, int rightEnd)
  {
    // On internal pages the separator is first pulled down into the left page by tryAppendAt; if
    // it does not fit, nothing has changed and false is returned.
    if (!leaf && !tryAppendAt(storeCursor, rightId, leftId))
    {
      return false;
    }

    seekTo(leftId);

    // The merged size is checked again with a 50-byte margin; when it no longer fits, bytes beyond
    // leftEnd (the pulled-down separator) are removed and the merge is abandoned.
    if (dataEnd - dataStart + rightEnd - dataStart + 50 > capacity &&
        dataEnd > leftEnd)
    {
      if (((DataStoreViewInfo)this.storage).transaction != null)
      {
        this.storage.prepareWrite();
        ((DataStoreViewInfo)this.storage).transaction.txLog.logDeleteBytes(this.page,
            leftEnd, dataEnd - leftEnd);
      }
      setDataEnd(leftEnd);

      return false;
    }

    seekTo(rightId);
    int nextNextId = readNextPage();

    // The right page's first key is reinserted through insertRecord, so it is re-encoded against
    // the left page's last key; the bytes after it are copied raw behind it.
    if (dataEnd > dataStart)
    {
      cursor.reset(dataStart, dataEnd);
      cursor.next();

      cursor.loadKey(storeCursor);

      int entryAfterOffset = cursor.nextOffset();

      // source keeps the right page's cache entry because seekTo(leftId) rebinds page and data.
      CacheEntry source = this.page;
      this.pendingPageId = pageId;
      this.storage.prepareWrite();

      seekTo(leftId);
      this.storage.prepareWrite();

      insertRecord(storeCursor, null, false, false);

      int moveLength = rightEnd - entryAfterOffset;

      if (((DataStoreViewInfo)this.storage).transaction != null && moveLength > 0)
        ((DataStoreViewInfo)this.storage).transaction.txLog.logDeleteBytes(source,
            entryAfterOffset, moveLength);

      // The right page's end is cut before the copy, which still reads the bytes, since packShort
      // only changes the header.
      Packer.packShort(source.data, 17, entryAfterOffset);

      System.arraycopy(source.data, entryAfterOffset, data, dataEnd,
                       moveLength);
      if (((DataStoreViewInfo)this.storage).transaction != null && moveLength > 0)
        ((DataStoreViewInfo)this.storage).transaction.txLog.logInsertBytes(this.page,
            dataEnd, moveLength);

      this.pendingPageId = -1;

      setDataEnd(dataEnd + moveLength);
    }
    else
    {
      seekTo(leftId);
      this.storage.prepareWrite();
    }

    // The left page now holds both pages' rows, so its count is taken again; countFrom reloads the
    // left page.
    storeCursor.rowsInPage = countFrom(leftId);
    storeCursor.pageId = leftId;

    // The left page takes over the right page's next link, and that page's previous link is
    // pointed back at the left page before the right page is freed.
    setNextPage(nextNextId);
    if (nextNextId != 0)
    {
      writePackedInt(this.storage.getPage(nextNextId), 19, leftId);
      this.pendingPageId = -1;
    }

    pageManager.freePage(rightId, this.storage,
                         ((DataStoreViewInfo)this.storage).transaction);

    return true;
  }

  // Inserts the first key below page `sourceId` into page `targetId`
  boolean tryAppendAt(StoreCursor storeCursor, int sourceId, int targetId)
  {
    // positionCursor descends from the source page's first child to its leftmost leaf and loads
    // its first key, which becomes the separator inserted into the target.
    seekTo(sourceId);

    positionCursor(storeCursor, getFirstSlot());

    seekTo(targetId);

    if (getEntrySize(storeCursor.keyLength()) > capacity - dataEnd)
      return false;

    insertRecord(storeCursor, null, false, false);

    return true;
  }

  // Moves entries from the right page onto the left page
  boolean rebalanceRight(StoreCursor storeCursor, StoreCursor storeCursor2,
                         int leftId, int rightId, int leftEnd,
                         int rightEnd)
  {
    int unusedCount = 0;
    if (!this.leaf)
    {
      if (!tryAppendAt(storeCursor, rightId, leftId))
        return false;

      seekTo(rightId);
    }

    // movable is the right page's entry count minus two, so at least two entries stay on the
    // right; under one movable entry the attempt stops, removing any separator pulled down into
    // the left page.
    cursor.reset(this.dataStart, this.dataEnd);

    int movable = 0;
    while (cursor.next())
      movable++;

    movable -= 2;

    if (movable < 1)
    {
      if (!this.leaf)
      {
        seekTo(leftId);

        if (((DataStoreViewInfo)this.storage).transaction != null)
          ((DataStoreViewInfo)this.storage).transaction.txLog.logDeleteBytes(this.page,
              leftEnd, this.dataEnd - leftEnd);
        setDataEnd(leftEnd);
      }
      return false;
    }

    cursor.reset(this.dataStart, this.dataEnd);
    this.storage.prepareWrite();

    int unusedOffset = 0;
    cursor.reset(this.dataStart, this.dataEnd);
    cursor.next();
    cursor.loadKey(storeCursor);
    int firstEnd = cursor.nextOffset();

    // The right page's first key is inserted into the left page re-encoded; the raw bytes from
    // firstEnd to splitOffset then follow it.
    seekAndFlush(leftId);
    insertRecord(storeCursor, null, false, false);

    // move about half of the difference
    int half = (rightEnd - firstEnd - (this.dataEnd - this.dataStart)) / 2;
    // Example: rightEnd 400, firstEnd 60 and 100 bytes on the left give half (400 - 60 - 100) / 2
    // = 120, so entries ending by offset 180 move; a negative half moves only the first entry.
    int limit;
    if (half < 0)
      limit = firstEnd + 1;
    else
      limit = firstEnd + half;

    seekTo(rightId);
    cursor.reset(this.dataStart, this.dataEnd);
    while (cursor.next() && cursor.nextOffset() <= limit && movable-- > 0)
    {
    }

    int splitOffset = cursor.offset;

    CacheEntry source = this.page;
    pendingPageId = pageId;

    // On internal pages the child and row count of the entry at the split go into the right page's
    // header slots instead of moving with the entries.
    if (!this.leaf)
    {
      setFirstSlot(cursor.childPage());
      setLastSlot(cursor.rowCount());

      cursor.next();
    }

    // storeCursor2 receives the key that will start the right page; overlapBytes marks where the
    // bytes kept on the right begin.
    cursor.loadNextKey(storeCursor2);
    int overlapBytes = cursor.nextOffset();

    seekTo(leftId);

    // The right page's bytes from dataStart to overlapBytes are logged as deleted on the source
    // entry while the left page is loaded.
    if (((DataStoreViewInfo)this.storage).transaction != null)
      ((DataStoreViewInfo)this.storage).transaction.txLog.logDeleteBytes(source,
          this.dataStart, overlapBytes - this.dataStart);

    int moveSize = splitOffset - firstEnd;
    if (moveSize > 0)
    {
      System.arraycopy(source.data, firstEnd, this.data, this.dataEnd,
                       moveSize);
      if (((DataStoreViewInfo)this.storage).transaction != null)
        ((DataStoreViewInfo)this.storage).transaction.txLog.logInsertBytes(this.page,
            this.dataEnd, moveSize);
      setDataEnd(this.dataEnd + moveSize);
    }

    pendingPageId = -1;

    storeCursor.rowsInPage = countFrom(leftId);
    storeCursor.pageId = leftId;

    // rewrite the right page starting with its new first key
    seekTo(rightId);

    // The right page is emptied, its new first key is inserted with no predecessor, and the tail
    // from overlapBytes is shifted down behind it; arraycopy handles the overlap.
    int afterEnd = this.dataEnd;
    setDataEnd(this.dataStart);

    insertRecord(storeCursor2, null, false, false);
    System.arraycopy(this.data, overlapBytes, this.data, this.dataEnd,
                     afterEnd - overlapBytes);

    setDataEnd(this.dataEnd + (afterEnd - overlapBytes));

    // Leaves storeCursor2 on the leftmost leaf below the right page with its new row count.
    positionCursor(storeCursor2, rightId);

    return true;
  }

  // Moves the last entry of the left page onto the right page
  boolean rebalanceLeft(StoreCursor storeCursor, StoreCursor storeCursor2,
                        int leftId, int rightId, int leftEnd,
                        int rightEnd)
  {
    int unusedCount = 0;
    // tryShift loads the right page before calling, so for a leaf storeCursor gets the right
    // page's first key.
    if (leaf)
    {
      if (dataEnd > this.dataStart)
      {
        cursor.reset(this.dataStart, dataEnd);
        cursor.next();
        cursor.loadKey(storeCursor);
      }
    }
    else if (!tryAppendAt(storeCursor, rightId, rightId))
    {
      return false;
    }

    seekTo(leftId);

    cursor.reset(this.dataStart, dataEnd);

    // The loop stops on the entry whose next offset is dataEnd, the last entry, which is the one
    // moved; entryCount counts the entries before it, so a leaf with fewer than three entries is
    // left alone.
    int entryCount = 0;
    while (cursor.next() && cursor.nextOffset() != dataEnd)
      entryCount++;

    if (leaf && entryCount < 2)
    {
      storeCursor.invalidate();
      return false;
    }

    this.storage.prepareWrite();

    if (((DataStoreViewInfo)this.storage).transaction != null)
      ((DataStoreViewInfo)this.storage).transaction.txLog.logDeleteBytes(page,
          cursor.offset, dataEnd - cursor.offset);

    if (leaf)
    {
      // The last entry's key goes to storeCursor2, the left page is cut before it, and the key is
      // then inserted into the right page.
      cursor.loadSplitKey(storeCursor2);

      setDataEnd(cursor.offset);
      storeCursor.rowsInPage = countFrom(leftId);
      storeCursor.pageId = leftId;

      seekAndFlush(rightId);

      insertRecord(storeCursor2, null, false, false);
      storeCursor2.setPage(rightId);
      storeCursor2.rowCount = countFrom(rightId);
    }
    else
    {
      // On internal pages the last entry's child and row count become the right page's first child
      // slot.
      int movedChild = cursor.childPage();
      int movedCount = cursor.rowCount();

      setDataEnd(cursor.offset);
      storeCursor.rowsInPage = countFrom(leftId);
      storeCursor.pageId = leftId;
      seekAndFlush(rightId);
      setFirstSlot(movedChild);
      setLastSlot(movedCount);

      positionCursor(storeCursor2, rightId);
    }

    return true;
  }

  private boolean tryShift(StoreCursor storeCursor, StoreCursor storeCursor2,
                           int leftId, int rightId)
  {
    // A 0 id marks a missing neighbour. Both pages' entry bytes are measured from the loaded
    // page's dataStart; for example capacity 1000, leftEnd 300, rightEnd 400 and dataStart 27 give
    // 273 + 373 = 646, within 950, so a merge is tried. Otherwise entries move from the fuller
    // page toward the emptier one, and nothing happens on a tie.
    if (leftId != 0 && rightId != 0)
    {
      seekTo(leftId);
      int leftEnd = dataEnd;

      seekTo(rightId);
      int rightEnd = dataEnd;

      // merge both pages if the entries fit on one page
      if (leftEnd - dataStart + rightEnd - dataStart <=
          capacity - 50 &&
          tryInsert(storeCursor, leftId, rightId, leftEnd, rightEnd))
        return true;

      if (pageId != rightId)
        seekTo(rightId);

      if (rightEnd > leftEnd)
        return rebalanceRight(storeCursor, storeCursor2, leftId, rightId,
                              leftEnd, rightEnd);
      if (rightEnd < leftEnd)
        return rebalanceLeft(storeCursor, storeCursor2, leftId, rightId,
                             leftEnd, rightEnd);
      return false;
    }
    return false;
  }

  // Tries to shift entries with the next page, then with the previous page;
  // position 1 skips the previous page, position 3 the next page
  private final boolean tryNeighbors(StoreCursor storeCursor,
                                     StoreCursor storeCursor2, int position)
  {
    int currentId = pageId;
    int unusedCount = 0;

    int prevId;
    if (position == 1)
      prevId = 0;
    else
      prevId = readPrevPage();

    int nextId;
    if (position == 3)
      nextId = 0;
    else
      nextId = readNextPage();

    // This page is paired with its next page first; only if that fails is the previous page paired
    // with it.
    boolean shifted = tryShift(storeCursor, storeCursor2, currentId, nextId);
    if (!shifted)
      shifted = tryShift(storeCursor, storeCursor2, prevId, currentId);

    return shifted;
  }

  // Removes the range of entries matching the cursor from an internal page
  // and frees their child pages; returns the number of removed rows
  final int removeEntries(StoreCursor storeCursor, StoreCursor storeCursor2,
                          int position, boolean all)
  {
    int found = findKey(storeCursor);
    // Proceeds only when all is set or the 0x300 bits of findKey's result equal 768; otherwise 0
    // is returned with nothing removed.
    if (all || (found & 0x300) == 768)
    {
      int firstRemoved = -1;
      int lastRemoved = -1;
      int removedAny = 0;
      int removedRows = 0;
      int rangeStart = cursor.offset;
      int scanEnd = -1;
      int firstSlot = getCursorSlot();
      int childId;
      int rangeEnd;

      // Each pass records the current entry's child, steps on, and if the next entry still
      // matches, counts and frees the recorded child. Example: matching A and B followed by C that
      // does not match: A's child is freed and A's bytes removed, while B stays and its child
      // becomes childId.
      while (true)
      {
        childId = cursor.childPage();
        int rows = cursor.rowCount();
        rangeEnd = cursor.offset;

        if (!cursor.next())
          break;

        int result;
        if (all)
          result = 513;
        else
          result = storeCursor.compare(cursor.prefixLength, data,
                                       cursor.keyOffset, cursor.keyLength);

        if (result != 513 && (result & 0x300) != 768)
          break;

        removedRows += rows;
        removedAny = 1;

        pageManager.freePage(childId, storage,
                             ((DataStoreViewInfo)storage).transaction);
      }

      if (removedAny != 0)
      {
        if (((DataStoreViewInfo)storage).transaction != null)
          ((DataStoreViewInfo)storage).transaction.txLog.logDeleteBytes(page,
              rangeStart, rangeEnd - rangeStart);
        System.arraycopy(data, rangeEnd, data, rangeStart,
                         dataEnd - rangeEnd);

        setDataEnd(dataEnd - (rangeEnd - rangeStart));

        boolean shifted = false;
        // Neighbours are tried only when the page is under half full and position is not 0.
        if (dataEnd < halfCapacity && position != 0)
          shifted = tryNeighbors(storeCursor, storeCursor2, position);

        if (!shifted)
          storeCursor.invalidate();

        dirty = true;

        // link the pages left and right of the removed children
        seekTo(firstSlot);
        storage.prepareWrite();
        // firstSlot and childId are the children on either side of the removed range; after this
        // the loaded page is childId.
        setNextPage(childId);

        seekTo(childId);
        storage.prepareWrite();
        setPrevPage(firstSlot);

        return removedRows;
      }
      return 0;
    }
    return 0;
  }

  // Removes the entry matching the cursor, or applies its pending patch
  void updateEntry(StoreCursor storeCursor, StoreCursor storeCursor2,
                   int position)
  {
    int found = findKey(storeCursor);
    boolean shifted = false;
    // partial is 1 when the 0x300 bits of the result equal 768.
    int partial = (found & 0x300) == 768 ? 1 : 0;

    TxLog txLog = ((DataStoreViewInfo)this.storage).transaction == null ? null :
        ((DataStoreViewInfo)this.storage).transaction.txLog;

    // Acts on internal pages, or on leaves where findKey returned 513 or a 768 match; any other
    // leaf result changes nothing.
    if (!this.leaf || found == 513 || partial != 0)
    {
      // A deferred patch is applied at its source and the entry is then removed; otherwise
      // checkSpace rewrites the entry in place and the method returns, falling back to removal
      // when the page lacks room.
      if (this.leaf && storeCursor.patch != null)
      {
        if (storeCursor.patch.deferred)
        {
          storeCursor.patch.source.apply();
        }
        else if (checkSpace(storeCursor))
        {
          return;
        }
      }

      if (this.leaf)
      {
        if (txLog != null && (flags & 0x10) != 0 && !txLog.autoCommit)
          txLog.logBlockWrite(18, this.storage.indexId, cursor.keyBytes(),
                         cursor.keyBytesLength());

        if (this.journal != null)
          storeCursor.recordRemoval();
      }

      dirty = true;
      this.storage.prepareWrite();

      int removeEnd;
      int removeStart;
      // When bit 0x100 is set without a 768 match, the bytes removed are those of the entry before
      // the cursor; otherwise the entry at the cursor is removed and the cursor steps to the one
      // after it.
      if (partial == 0 && (found & 0x100) == 256)
      {
        removeEnd = cursor.offset;
        removeStart = cursor.previousOffset();
      }
      else
      {
        removeEnd = cursor.nextOffset();
        removeStart = cursor.offset;
        if (txLog != null && ((EntryCursor)cursor).compressed && txLog.autoCommit &&
            this.leaf)
          txLog.logPrefix(cursor.recordPage(), cursor.recordSlot());
        cursor.next();
      }

      if (removeEnd < this.dataEnd)
      {
        // rewrite the following entry, its prefix may change
        int oldEnd = this.dataEnd;
        int nextEnd = cursor.nextOffset();

        if (txLog != null)
        {
          txLog.logDeleteBytes(page, removeStart, nextEnd - removeStart);
          if (txLog.autoCommit && this.leaf)
            txLog.logDelete(((EntryCursor)cursor).compressed,
                                  this.storage.indexId);
        }

        // The follower's key is reinserted at removeStart through insertRecord, so it is encoded
        // against the entry now before it; the bytes after the follower are then copied back
        // behind it.
        cursor.loadNextKey(storeCursor);
        setDataEnd(removeStart);
        insertRecord(storeCursor, null, false, false);

        if (nextEnd < oldEnd)
        {
          int remaining = oldEnd - nextEnd;
          System.arraycopy(this.data, nextEnd, this.data, this.dataEnd,
                           remaining);
          setDataEnd(this.dataEnd + remaining);
        }
      }
      else
      {
        if (txLog != null)
        {
          txLog.logDeleteBytes(page, removeStart, removeEnd - removeStart);
          if (txLog.autoCommit && this.leaf)
            txLog.logDelete(((EntryCursor)cursor).compressed,
                                  this.storage.indexId);
        }

        // When the cursor is at dataStart, storeCursor first receives the page's first key before
        // the page is cut back to the cursor position.
        if (cursor.offset == dataStart)
        {
          cursor.reset(dataStart, this.dataEnd);
          cursor.next();
          cursor.loadKey(storeCursor);
          setDataEnd(cursor.offset);
        }
        else
        {
          setDataEnd(cursor.offset);
        }
      }

      // Needs a second cursor and a non-zero position. A page under half full tries its
      // neighbours; when the page's first entry was removed but entries remain, storeCursor2 gets
      // the new first key unless position is 1.
      if (storeCursor2 != null && position != 0)
      {
        if (this.dataEnd < halfCapacity)
        {
          shifted = tryNeighbors(storeCursor, storeCursor2, position);
        }
        else if (removeStart == dataStart && this.dataEnd > dataStart &&
                 position != 1)
        {
          positionCursor(storeCursor2, pageId);
          shifted = true;
        }
      }

      if (!shifted)
        storeCursor.invalidate();
    }
  }

  // Applies the cursor's patch to the entry in place; returns false if the
  // page has no room for it
  final boolean checkSpace(StoreCursor storeCursor)
  {
    TxLog txLog = ((DataStoreViewInfo)storage).transaction == null ? null :
        ((DataStoreViewInfo)storage).transaction.txLog;

    PagePatch changed = storeCursor.patch;

    // findKey treats state 0 as having no position to reuse, so its next call starts from the page
    // start.
    cursor.state = 0;
    // A ready replacement is written into the page at the key; otherwise the patch is built from
    // its source once and marked prepared, so later calls skip that step.
    if (changed.replacement != null)
    {
      storeCursor.applyPatch(data, cursor.keyOffset);
    }
    else if (!changed.prepared)
    {
      changed.source.load();
      storeCursor.preparePatch();
      changed.prepared = true;
    }

    int entryLength = cursor.nextOffset() - cursor.offset;
    // Growth of the key: a 20-byte key patched to 26 bytes gives newLen 6 and needs 6 free bytes
    // before capacity; a shrinking key skips the check.
    int newLen = changed.length - cursor.keyLength;

    if (newLen > 0 && capacity - dataEnd < newLen)
      return false;

    int lengthOffset = 0;
    int trailerBytes;
    // Two bytes for each column after the first: 4 columns give 6 trailer bytes.
    if (changed.trailerOffset != 0)
      trailerBytes = (((Cursor)storeCursor).columns.length - 1) * 2;
    else
      trailerBytes = 0;

    // The stored length is compared with newLength byte by byte, high byte first; when they are
    // equal, lengthOffset returns to 0 so the length is neither logged nor written.
    if (changed.lengthChanged)
    {
      lengthOffset = cursor.entryBase() + ((EntryCursor)cursor).lengthOffset;
      if ((data[lengthOffset] & 0xff) == (changed.newLength >> 8 & 0xff) &&
          (data[lengthOffset + 1] & 0xff) == (changed.newLength & 0xff))
        lengthOffset = 0;
    }

    // An empty patch range writes nothing, yet the patch is still marked applied below.
    if (changed.start != changed.end)
    {
      storage.prepareWrite();

      if (txLog != null)
      {
        if (changed.trailerOffset != 0)
          txLog.logDeleteBytes(page, cursor.keyOffset + changed.trailerOffset,
                          trailerBytes);
        txLog.logDeleteBytes(page, cursor.keyOffset + changed.start,
                        changed.end - changed.start);

        if (lengthOffset != 0)
          txLog.logUpdateShort(page, lengthOffset, changed.newLength);

        if (newLen != 0)
          txLog.logUpdateShort(page, cursor.offset, (short)changed.length);
      }

      if (newLen != 0)
      {
        int ofs = cursor.keyOffset + changed.end;

        // Bytes after the patched range move by newLen; dataEnd is changed first so that
        // setDataEnd also updates the header short at 17.
        System.arraycopy(data, ofs, data, ofs + newLen, dataEnd - ofs);
        dataEnd += newLen;
        setDataEnd(dataEnd);
      }

      PrefixCompressor.writePatched(changed.buffer, changed.start,
                                    changed.end + newLen,
                                    changed.length,
                                    data, cursor.offset);

      if (lengthOffset != 0)
        Packer.packShort(data, lengthOffset, changed.newLength);

      if (changed.trailerOffset != 0)
        System.arraycopy(changed.buffer, changed.length - trailerBytes,
                         data, cursor.keyOffset + changed.trailerOffset + newLen,
                         trailerBytes);

      // The inserts logged here pair with the deletes logged before the write, covering the same
      // ranges after the shift.
      if (txLog != null)
      {
        txLog.logInsertBytes(page, cursor.keyOffset + changed.start,
                        changed.end - changed.start + newLen);
        if (changed.trailerOffset != 0)
          txLog.logInsertBytes(page, cursor.keyOffset + changed.trailerOffset +
                          newLen, trailerBytes);

        if (txLog.autoCommit)
          txLog.logRowUpdate(storage.indexId, changed.start, newLen != 0,
                                changed.trailerOffset != 0, lengthOffset != 0,
                                ((Cursor)storeCursor).keyBuffer);
      }
    }

    changed.applied = true;

    return true;
  }

  // Descends to the leftmost leaf below `startPage` and loads its first key
  private void positionCursor(StoreCursor storeCursor, int startPage)
  {
    // The row count comes from startPage before the descent; the loop follows first-child slots
    // until a leaf is loaded, and that leaf stays loaded.
    storeCursor.rowCount = countFrom(startPage);

    while (!leaf)
    {
      seekTo(getFirstSlot());
    }

    cursor.reset(dataStart, dataEnd);
    cursor.next();

    cursor.fillCursor(storeCursor, startPage, storeCursor.rowCount);
  }

  // Counts the rows below the loaded page
  private int countEntries()
  {
    int count;

    // Counts from the cursor's current position, which loadPage resets on attach. A leaf counts
    // one row per entry; an internal page with a first child of 10 and entries of 5 and 7 rows
    // gives 22.
    if (leaf)
    {
      count = 0;
      while (cursor.next())
        count++;
    }
    else
    {
      count = getLastSlot();
      while (cursor.next())
        count += cursor.rowCount();
    }

    return count;
  }

  int countFrom(int pageId)
  {
    seekTo(pageId);
    return countEntries();
  }

  // Size of a new entry with a key of `keysize` bytes
  final int getEntrySize(int keysize)
  {
    // A leaf entry is the key plus 2 bytes, matching the keySize + 2 logged on the append path;
    // internal entries share one fixed size.
    if (leaf)
      return 2 + keysize;

    return prefixCoder.entrySize;
  }

  // Inserts the cursor's key into the page, splitting it when it is full
  final void insertRecord(StoreCursor storeCursor, StoreCursor storeCursor2,
                          boolean append, boolean notify)
  {
    TxLog txLog;

    if (((DataStoreViewInfo)storage).transaction == null)
      txLog = null;
    else
      txLog = ((DataStoreViewInfo)storage).transaction.txLog;

    int insertAt;
    // Uncompressed leaves take a shortcut when the entry ends strictly before capacity, writing at
    // dataEnd with no search; otherwise positionAtEnd puts the cursor at the end and the general
    // path runs.
    if (append)
    {
      if (leaf && !((EntryCursor)cursor).compressed)
      {
        int keySize = storeCursor.keyLength();
        int entrySize = getEntrySize(storeCursor.keyLength());

        // fast path: append at the end of the page
        if (dataEnd + entrySize < capacity)
        {
          storage.prepareWrite();

          PrefixCompressor.writeEntry(0, ((Cursor)storeCursor).keyBuffer, 0,
                                      keySize, data, dataEnd);

          dirty = true;
          if (txLog != null)
          {
            txLog.logInsertBytes(page, dataEnd, keySize + 2);

            if (txLog.autoCommit)
              txLog.logInsert(storage.indexId);
          }

          setDataEnd(dataEnd + entrySize);
          return;
        }
      }

      insertAt = positionAtEnd();
    }
    else
    {
      insertAt = findKey(storeCursor);
    }

    boolean afterCurrent = false;
    int offset;
    int prevMatch;
    int nextMatch;
    // (insertAt & 0x104) == 260 places the entry at dataStart with no predecessor; bit 0x100
    // places it before the cursor entry; any other result places it after. prevMatch and nextMatch
    // are the match lengths passed to the encoder for the neighbours on each side.
    if ((insertAt & 0x104) == 260)
    {
      offset = this.dataStart;
      prevMatch = 0;
      nextMatch = storeCursor.matchLength;
    }
    else
    {
      // A result of exactly 513 returns without inserting anything.
      if (insertAt == 513)
        return;

      if ((insertAt & 0x100) == 256)
      {
        offset = cursor.offset;
        prevMatch = storeCursor.previousMatchLength;
        nextMatch = storeCursor.matchLength;
      }
      else
      {
        afterCurrent = true;
        offset = cursor.nextOffset();
        prevMatch = storeCursor.matchLength;
        nextMatch = 0;
      }
    }

    storage.prepareWrite();
    dirty = true;

    if (leaf && ((EntryCursor)cursor).compressed)
    {
      // encode the new key and re-encode the key that follows it
      this.prefixCoder.reset(0);
      // In the insert-before case the follower is encoded again after the new key, and the second
      // result minus the follower's old size becomes growth.
      int encoded = this.prefixCoder.encode(storeCursor.keyBytes(), 0,
                                            storeCursor.keyLength(), prevMatch);
      int growth;
      int oldNextSize;
      if (afterCurrent)
      {
        growth = encoded;
        oldNextSize = 0;
      }
      else
      {
        oldNextSize = cursor.nextOffset() - offset;
        encoded = this.prefixCoder.encode(cursor.keyBytes(), 0,
                                          cursor.keyBytesLength(), nextMatch);
        growth = encoded - oldNextSize;
      }

      // Without room for growth the page splits through insertEntry, which inserts the key on
      // whichever side it lands.
      if (capacity - dataEnd < growth)
      {
        insertEntry(storeCursor, storeCursor2, offset, growth, afterCurrent,
                    append, notify);
      }
      else
      {
        if (!afterCurrent)
        {
          if (txLog != null)
            txLog.logDeleteBytes(page, offset, oldNextSize);
          // Example: growth 6 and oldNextSize 20 move the bytes after the follower from offset +
          // 20 to offset + 26, where the 26 encoded bytes written next end.
          System.arraycopy(this.data, offset, this.data, offset + growth,
                           dataEnd - offset);
        }
        System.arraycopy(this.prefixCoder.buffer(), 0, this.data, offset,
                         encoded);
        if (txLog != null)
        {
          txLog.logInsertBytes(page, offset, encoded);
          if (txLog.autoCommit && notify)
            txLog.logPrefixInsert(storage.indexId, storeCursor.keyBytes(),
                                   page.data[offset + 2] & 0xff);
        }
        setDataEnd(dataEnd + growth);
        // storeCursor2 is invalidated because entries on the page have moved.
        if (storeCursor2 != null)
          storeCursor2.invalidate();
      }
    }
    else
    {
      // Uncompressed leaves and internal pages shift the tail by one fixed entry size unless the
      // entry goes after the cursor.
      int entrySize = getEntrySize(storeCursor.keyLength());
      if (capacity - dataEnd < entrySize)
      {
        insertEntry(storeCursor, storeCursor2, offset, entrySize,
                    afterCurrent, append, notify);
      }
      else
      {
        if (!afterCurrent)
          System.arraycopy(this.data, offset, this.data, offset + entrySize,
                           dataEnd - offset);

        if (leaf)
          PrefixCompressor.writeEntry(0, storeCursor.keyBytes(), 0,
                                      storeCursor.keyLength(), this.data,
                                      offset);
        else
          this.prefixCoder.writeInternalEntry(storeCursor.keyBytes(),
                                              storeCursor.childPage(),
                                              storeCursor.rowCount,
                                              this.data, offset);

        if (txLog != null)
        {
          txLog.logInsertBytes(page, offset, entrySize);
          if (txLog.autoCommit && notify)
            txLog.logInsert(storage.indexId);
        }
        setDataEnd(dataEnd + entrySize);
        if (storeCursor2 != null)
          storeCursor2.invalidate();
      }
    }
  }

  // Updates the row count stored for the child page `childId`
  final void setChildCount(int childId, int count)
  {
    // A count for the header's first child goes to offset 31; otherwise the entries are scanned
    // for the child, and an unknown child changes nothing.
    cursor.reset(dataStart, dataEnd);
    if (getFirstSlot() == childId)
    {
      cursor.writeCount(31, count);
    }
    else
    {
      while (cursor.next())
      {
        if (cursor.childPage() == childId)
        {
          cursor.writeCount(cursor.countOffset(), count);
          return;
        }
      }
    }
  }

  final boolean seekPrevPage()
  {
    // Only ids above 0 are followed; 0 ends the chain and leaves the current page loaded.
    int prev = readPrevPage();
    if (prev > 0)
    {
      seekTo(prev);
      return true;
    }
    return false;
  }

  final boolean seekNextPage()
  {
    int next = readNextPage();
    if (next > 0)
    {
      seekTo(next);
      return true;
    }
    return false;
  }

  // Advances to the next entry, continuing on the following pages
  final boolean nextEntry()
  {
    // Recurses through empty pages, so the depth grows with each empty page passed.
    if (cursor.next())
      return true;
    if (seekNextPage())
      return nextEntry();
    return false;
  }

  int compareNext(StoreCursor storeCursor)
  {
    // Returns 0 when no entry remains on this or any following page.
    if (nextEntry())
      return storeCursor.compare(cursor.prefixLength, data, cursor.keyOffset,
                                 cursor.keyLength);
    return 0;
  }

  // Positions the cursor at the key of `storeCursor` and returns the
  // comparison result
  final int findKey(StoreCursor storeCursor)
  {
    boolean seekLast = ((Cursor)storeCursor).seekLast;
    storeCursor.resetCompare();
    int result;
    if (!this.leaf)
    {
      // binary search over the fixed size entries of an internal page
      int keyStart;
      int step;
      int keyLen;
      if (this.leaf)
      {
        keyStart = this.dataStart;
        step = 0;
        keyLen = 0;
      }
      else
      {
        // Internal entries all have size step, with the key 8 bytes into each: with dataStart 49
        // and step 20, entry 3's key is at 49 + 8 + 60 = 117. An empty page returns 2.
        keyStart = this.dataStart + 8;
        step = cursor.entrySize;
        keyLen = cursor.keyLength;
      }
      int low = 0;
      int unusedIndex = -1;
      int high = (dataEnd - this.dataStart) / step - 1;
      int last = high;
      int lastResult = -1;
      if (high < 0)
      {
        cursor.reset(this.dataStart, dataEnd);
        return 2;
      }
      int index;
      while (true)
      {
        // A result of 2 moves the search right; other results move it left and keep lastResult.
        // When it ends on a 2 with high below its start, the index moves one right and takes the
        // last result recorded while moving left.
        int mid = (low + high) / 2;
        result = storeCursor.compare(0, this.data, keyStart + mid * step, keyLen);
        if (result != 513 && (!seekLast || result != 768))
        {
          if (result == 2)
          {
            if (low < high)
            {
              low = mid + 1;
              continue;
            }
            index = mid;
            if (high < last)
            {
              index++;
              result = lastResult;
            }
          }
          else
          {
            if (high > low)
            {
              lastResult = result;
              high = mid - 1;
              continue;
            }
            index = mid;
          }
        }
        else if (!seekLast)
        {
          // Without seekLast a 513 result pulls high to mid, finding the leftmost match; with
          // seekLast, 513 or 768 raises low to mid, and when low and high end up adjacent, high is
          // checked directly.
          if (high != mid)
          {
            high = mid;
            continue;
          }
          index = mid;
        }
        else
        {
          if (low != mid)
          {
            low = mid;
            continue;
          }
          if (low == high)
          {
            index = mid;
          }
          else
          {
            result = storeCursor.compare(0, this.data, keyStart + high * step,
                                         keyLen);
            if (result == 513)
            {
              index = high;
            }
            else
            {
              result = 513;
              index = mid;
            }
          }
        }
        break;
      }
      cursor.moveTo(this.dataStart + index * step);
      if (this.leaf)
        cursor.ordinal = index + 1;
    }
    else
    {
      // A leaf reuses the cursor's current entry when state and ordinal are set. A 513 result
      // advances ordinal unless the key is incomplete with columns left, which forces a restart;
      // other results restart from dataStart on bit 0x100 or result 2, then search.
      IndexBlock block = cursor;
      if (block.state != 0 && block.ordinal > 0)
      {
        // try the current position first
        if (block.prefixLength > 0)
          result = storeCursor.compare(0, block.keyBytes(), 0,
                                       block.keyBytesLength());
        else
          result = storeCursor.compare(block.prefixLength, this.data,
                                       block.keyOffset, block.keyLength);
        if (result == 513)
        {
          if (!storeCursor.keyComplete &&
              ((Cursor)storeCursor).lastColumn < storeCursor.columnCount - 1)
          {
            block.restart(this.dataStart, dataEnd);
            result = block.search(storeCursor);
          }
          else
          {
            block.ordinal++;
          }
        }
        else
        {
          if ((result & 0x100) == 256 || result == 2)
            block.restart(this.dataStart, dataEnd);
          result = block.search(storeCursor);
        }
      }
      else
      {
        if (block.state == 0)
          block.reset(this.dataStart, dataEnd);
        else if (block.offset != this.dataStart)
          block.restart(this.dataStart, dataEnd);
        result = block.search(storeCursor);
      }

      // With seekLast and a 513 or 768 result, entries are scanned forward while they give the
      // same result, and the cursor is restored to the last one that did.
      if (seekLast && (result == 513 || result == 768))
      {
        // move to the last entry with the same result
        int match = result;
        int offset = cursor.offset;
        int entryEnd = ((EntryCursor)cursor).entryEnd;
        int previous = cursor.previousOffset();
        int ordinal = cursor.ordinal;
        int prefix = cursor.prefixLength;
        while (cursor.next())
        {
          // The comparison is repeated only when matchLength is at least the entry's prefix
          // length; otherwise the previous result stands.
          if (storeCursor.matchLength >= cursor.prefixLength)
            result = storeCursor.compare(cursor.prefixLength, this.data,
                                         cursor.keyOffset, cursor.keyLength);
          if (result != match)
            break;
          offset = cursor.offset;
          entryEnd = ((EntryCursor)cursor).entryEnd;
          previous = cursor.previousOffset();
          ordinal = cursor.ordinal;
          prefix = cursor.prefixLength;
        }
        result = match;
        if (offset != cursor.offset)
          cursor.restorePosition(pageId, previous, offset, entryEnd, ordinal,
                                 prefix);
      }
    }
    // The first entry gets bits 0x104 when bit 0x100 is set, except for a 768 result with seekLast
    // on an internal page; insertRecord and getRowPosition test (result & 0x104) == 260 to mean
    // the page start.
    if (cursor.offset == this.dataStart && (result & 0x100) != 0 &&
        (!seekLast || this.leaf || result != 768))
      result |= 0x104;
    return result;
  }

  int positionAtEnd()
  {
    // insertRecord reads 2 as placing the entry after the cursor entry, at its end.
    cursor.moveToEnd();
    return 2;
  }

  // Returns the number of rows before the position found by findKey()
  final int getRowPosition(int found, StoreCursor storeCursor)
  {
    // Leaves use the ordinal; internal pages add the first child's count to the row counts of
    // entries before position. Example: a first child of 10 and entries of 4 and 6 rows give 20.
    if ((found & 0x104) == 260)
      return 0;
    if (leaf)
      return cursor.ordinal - 1;
    int before = (found & 0x100) == 256 &&
        (!leaf && !((Cursor)storeCursor).seekLast || (found & 0x300) != 768) ? 1 : 0;
    int position;
    if (before != 0)
      position = cursor.previousOffset();
    else
      position = cursor.offset;
    // The page's cached offset and total let a later lookup resume from there; loadPage clears the
    // cache on forward loads.
    int cachedOffset = page.rowCacheOffset;
    int rows;
    if (cachedOffset > 0 && cachedOffset <= position)
    {
      rows = page.rowCacheCount;
      if (cachedOffset == position)
        return rows;
      cursor.reset(cachedOffset, this.dataEnd);
    }
    else
    {
      cursor.reset(this.dataStart, this.dataEnd);
      rows = getLastSlot();
    }
    while (cursor.next() && cursor.offset < position)
      rows += cursor.rowCount();
    page.rowCacheOffset = position;
    page.rowCacheCount = rows;
    // The reset moved the cursor, so in the before case it is stepped forward again to where
    // findKey left it.
    if (before != 0)
      cursor.next();
    return rows;
  }

  // Moves to the child holding row `targetRow`, reducing `targetRow` to
  // the row within that child
  final int seekRow(StoreCursor storeCursor)
  {
    storeCursor.resetCompare();
    cursor.reset(dataStart, dataEnd);
    // Reads offset 31 directly, without getLastSlot's leaf check. Example: targetRow 25 with a
    // first child of 10 and entries of 8 and 12 rows leaves 15, then 7, and returns 2 on the
    // 12-row entry with targetRow 7.
    int firstCount = Packer.unpackInt(data, 31);
    if (firstCount > targetRow)
      return 260;
    targetRow -= firstCount;
    while (cursor.next())
    {
      int rows = cursor.rowCount();
      if (rows > targetRow)
        return 2;
      targetRow -= rows;
    }
    targetRow++;
    return 2;
  }

  void setNextPage(int next)
  {
    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logSetInt(page, 23, next);
    Packer.packInt(this.data, 23, next);
  }

  void setPrevPage(int prev)
  {
    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logSetInt(page, 19, prev);
    Packer.packInt(this.data, 19, prev);
  }

  void setDataEnd(int end)
  {
    // Writes the short high byte first and logs nothing; callers log their own byte changes.
    this.dataEnd = end;
    data[17] = (byte)(end >> 8);
    data[18] = (byte)end;
  }

  // Reinitializes the page `id` as an empty leaf or internal page
  final void formatPage(int id, boolean asLeaf, boolean indexPage)
  {
    seekTo(id);
    storage.prepareWrite();
    // leaf must be set before writeHeader, which takes the leaf and compression bits from it.
    if (asLeaf)
    {
      leaf = true;
    }
    else
    {
      leaf = false;
      setFirstSlot(0);
    }
    dataStart = computeFlags(asLeaf, indexPage);
    writeHeader(page, indexPage);
    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logUpdateShort(page, 17,
          (short)dataStart);
    setDataEnd(dataStart);
    setPrevPage(0);
    setNextPage(0);
    // The final seekTo reloads flags and dataStart from the rewritten header and attaches the
    // cursor again.
    seekTo(id);
  }

  final boolean isLoaded(int id)
  {
    // Both the remembered id and the cache entry's key must match, the same test loadPage uses to
    // decide whether to read the page again.
    return pageId == id && page.key == pageId;
  }

  // Writes the stamp and checksum into `target`
  private final void writeStamp(CacheEntry target)
  {
    if (((DataStoreViewInfo)storage).transaction != null)
    {
      ((DataStoreViewInfo)storage).transaction.txLog.logSetInt(target, 11,
          this.stamp);
      ((DataStoreViewInfo)storage).transaction.txLog.logUpdateShort(target, 15,
          (short)this.checksum);
    }

    Packer.packInt(target.data, 11, this.stamp);
    Packer.packShort(target.data, 15, this.checksum);
  }

  // Writes the flags byte, stamp and checksum into `target`
  private final void writeHeader(CacheEntry target, boolean largeHeader)
  {
    int headerFlags;

    // Compression is taken from the cursor's compressed flag rather than the page being written.
    if (leaf)
    {
      if (((EntryCursor)cursor).compressed)
        headerFlags = (byte)(this.flags | 0x40 | 2);
      else
        headerFlags = (byte)(this.flags | 0x40);
    }
    else
      headerFlags = (byte)this.flags;

    if (largeHeader)
      headerFlags |= 4;

    if (((DataStoreViewInfo)storage).transaction != null)
      ((DataStoreViewInfo)storage).transaction.txLog.logUpdateByte(target, 9,
          (byte)headerFlags);

    target.data[9] = (byte)headerFlags;

    writeStamp(target);
  }

  private final void seekAndFlush(int pageId)
  {
    seekTo(pageId);
    storage.prepareWrite();
  }

  // Offset of the first entry for the given page kind
  static final int computeFlags(boolean leaf, boolean largeHeader)
  {
    // Example from the header layout: a small-header leaf starts entries at 27, right after the
    // next-page int at 23; an internal page starts at 35, after the two child ints; the large
    // header starts both at 49.
    if (largeHeader)
      return 49;

    if (leaf)
      return 27;

    return 35;
  }

  final void loadPage(int id, boolean reverse)
  {
    // The page is read again only when the id or the cache key differs, but flags, leaf and
    // dataStart are worked out again on every call.
    if (this.pageId != id || this.page.key != id)
    {
      this.pageId = id;
      this.page = pageManager.readPage(id, storage);
      this.data = this.page.data;
      this.dataEnd = readEndOffset();
    }

    int pageFlags = this.data[9] & 0xff;
    this.leaf = (pageFlags & 0x40) != 0;

    this.dataStart = computeFlags(this.leaf, (pageFlags & 4) != 0);

    // Reverse loads keep the row-position cache, which getRowPosition uses; forward loads clear
    // it.
    if (reverse)
    {
      cursor.attachReverse(this, dataStart);
    }
    else
    {
      page.rowCacheOffset = 0;
      cursor.attach(this, dataStart);
    }
  }

  final void seekTo(int pageId)
  {
    loadPage(pageId, false);
  }

  final void seekReverse(int pageId)
  {
    loadPage(pageId, true);
  }

  int getCapacity()
  {
    return this.capacity;
  }

  final void setStamp(int newStamp, int newChecksum)
  {
    this.stamp = newStamp;
    this.checksum = newChecksum;
  }

  BTreePage(StreamProperties aProperties, IndexStorage aStorage,
            IndexBlock aCursor, PrefixCompressor aPrefixCoder,
            int aCapacity, int aDataMax)
  {
    this.flags = aProperties.pageFlags;
    this.journal = aProperties.blobHolder;
    this.pageManager = aProperties.pageManager;
    this.storage = aStorage;
    this.cursor = aCursor;
    this.prefixCoder = aPrefixCoder;

    // The -1 makes the first loadPage read a page before page is ever dereferenced, since its id
    // test succeeds before page.key is read.
    this.pageId = -1;
    this.pendingPageId = -1;
    this.capacity = aCapacity;
    // Rounds down: a capacity of 4095 gives 2047.
    this.halfCapacity = aCapacity / 2;
    this.properties = aProperties;
  }
}
