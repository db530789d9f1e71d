package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * One B-tree of the store, a table or an index, as the cursors of one view use it. A table tree is
 * keyed by the internal row number and its leaf entries are whole rows, [row number][column 1]...;
 * an index tree holds the encoded key columns followed by the internal row number, written so it
 * can be read from the end. The root page keeps its id for the life of the tree, which is also the
 * tree's id; its larger header holds the row count (offset 35) and the next internal row number
 * (offset 39). Operations on the trees of a store are serialised on its page manager.
 */
class IndexStorage extends DataStoreViewInfo
{
  BTreePage btree;
  IndexBlock leaf; // the page cursor of btree; between operations the leaf context
  BlobLocator pageAllocator; // the page manager of the store
  StreamProperties properties;
  int indexId; // id of the tree, its root page
  boolean table; // keyed by the internal row number
  StoreCursor cursor; // the cursor of the view
  StoreCursor keyCursor; // searches by key or internal row
  StoreCursor searchCursor; // locates by column values
  int keyPos; // row ordinal of the position found or moved to
  int keyMark; // offset of that row in its leaf
  long internalRow; // internal row number of that row
  Object sqlState;
  ViewEvents events;
  /**
   * Kept in a WeakHashMap keyed by page manager, so a manager's entry can go once nothing else
   * refers to that manager.
   */
  boolean shared; // other storages work on the same tree (their change count covers it)

  private int layout; // kept in the root, see the constructor
  private StoreCursor a, b; // split keys handed up the tree
  private StoreCursor work; // scratch key
  private int[] path = new int[16]; // pages from the root down to the leaf's parent
  private int[] pathChild = new int[16]; // the child taken on each of them
  private int depth;
  private boolean onRow; // bytes holds the row keyPos
  private byte[] rowBytes = new byte[64];
  private int rowLength;
  private CacheEntry[] held = new CacheEntry[16];
  private int heldCount;

  /**
   * Change counts of the trees of each page manager, one shared by all storages of a tree: a
   * storage trusts its leaf context only while the count of its tree is the one it saw.
   */
  private static final java.util.WeakHashMap versions = new java.util.WeakHashMap();
  private int[] version;
  private int seen;

  /**
   * A storage for the tree whose root page is properties.id. The root keeps the tree's layout at
   * offset 47: bit 0x8000 table, 0x4000 compressed leaves, the low bits the key width of internal
   * entries. The cursors get the key elements of properties.columns (and of properties.sort for
   * an index) when it names them.
   */
  IndexStorage(StreamProperties properties, Object view)
  {
    // Read from the root as an unsigned 16-bit value.
    this(properties, view, Packer.unpackShort(
        properties.pageManager.readPage(properties.id, null).data, 47) & 0xffff);
    setRoot(properties.id);
  }

  // Gives the cursors of the tree the key elements of the columns of properties: for a table the
  // internal row and then the columns, for an index its keys and then the internal row. The
  // descending keys of a sort that also has ascending ones are inverted; a sort that descends as
  // a whole keeps its keys ascending and is read backwards (DirectIndex.isInverted). Each cursor
  // has its own copies, as an element writes through its cursor.
  private final void setElements()
  {
    Column[] columns = properties.columns;
    if (columns == null)
      return;
    DataStore store = pageAllocator.store;
    // A table has one extra element in front, the internal row number.
    KeyElement[] proto = new KeyElement[table ? columns.length + 1 : columns.length];
    int size = 16;
    for (int i = 0; i < proto.length; i++)
    {
      Column c = !table ? columns[i] : i == 0 ? new Column("INTERNALROW", null, Variant.LONG)
          : columns[i - 1];
      proto[i] = BlobLocator.createKeyElement(c, false, false, 64, false, false, null,
                                              store.locale, null, store.version,
                                              store.storeOptions, false, false);
      // The last element never gets the descending flags, so it is always compared ascending.
      if (!table && i < proto.length - 1 && properties.sort.isDescending(i) &&
          !properties.sort.isDescending())
        proto[i].flags |= KeyElement.FLAG_DESCENDING | KeyElement.FLAG_INVERT;
      if (!table && properties.sort.isCaseInsensitive() && proto[i] instanceof StringElement)
        proto[i].flags |= KeyElement.FLAG_CASE;
      size += proto[i].getValueSize();
    }
    StoreCursor[] cursors = {cursor, keyCursor, searchCursor};
    for (int c = 0; c < cursors.length; c++)
    {
      StoreCursor sc = cursors[c];
      sc.keyElements = new KeyElement[proto.length];
      for (int i = 0; i < proto.length; i++)
      {
        sc.keyElements[i] = (KeyElement)proto[i].clone();
        sc.keyElements[i].attach(sc);
      }
      // In a table the data columns follow the internal row element at 0, and the whole row counts
      // as one column. In an index every key element is a column.
      sc.dataOrdinal = table ? 1 : 0;
      sc.columnCount = table ? 1 : proto.length;
      sc.rowSize = size;
      sc.allocateBuffer();
    }
  }

  /**
   * A storage for a new tree, which create() makes. keySlot is the key width kept in internal
   * entries.
   */
  IndexStorage(StreamProperties properties, Object view, boolean table,
               boolean compressed, int keySlot)
  {
    // Example: a table with keySlot 20 gives 0x8014. Compression is never set for a table, and
    // keySlot must fit in 0x3fff or it spills into the flag bits.
    this(properties, view, (table ? 0x8000 : 0) |
         (compressed && !table ? 0x4000 : 0) | keySlot);
  }

  private IndexStorage(StreamProperties properties, Object view, int layout)
  {
    this.properties = properties;
    this.view = view;
    this.layout = layout;
    this.table = (layout & 0x8000) != 0;
    this.pageAllocator = properties.pageManager;
    leaf = new IndexBlock();
    PrefixCompressor coder = new PrefixCompressor((layout & 0x4000) != 0,
                                                  layout & 0x3fff, table);
    btree = new BTreePage(properties, this, leaf, coder,
                          pageAllocator.fileStore.blockSize - 1, 0);
    int columnCount = table ? 1 : 0;
    cursor = newCursor(columnCount);
    keyCursor = newCursor(columnCount);
    searchCursor = newCursor(columnCount);
    a = newCursor(columnCount);
    b = newCursor(columnCount);
    work = newCursor(columnCount);
    setElements();
  }

  private final StoreCursor newCursor(int columnCount)
  {
    StoreCursor c = new StoreCursor(this);
    c.columnCount = columnCount;
    return c;
  }

  private final void setRoot(int root)
  {
    indexId = root;
    btree.setStamp(root, (root * 31 + 7) & 0xffff);
    // The lookup and the put must happen together, so that every storage of one tree shares a
    // single count array.
    synchronized (versions)
    {
      java.util.Hashtable trees = (java.util.Hashtable)versions.get(pageAllocator);
      if (trees == null)
        versions.put(pageAllocator, trees = new java.util.Hashtable());
      version = (int[])trees.get(Integer.valueOf(root));
      if (version == null)
        trees.put(Integer.valueOf(root), version = new int[1]);
    }
  }

  /** The tree was changed: every storage of it gives up its leaf context. */
  final void changed()
  {
    // Only equality with seen is tested, so the count may wrap.
    version[0]++;
    resetPosition();
  }

  private final TxLog txLog()
  {
    return transaction == null ? null : transaction.txLog;
  }

  /**
   * Makes a new empty tree, a leaf root with row count 0 and next internal row 1, and sets
   * properties.id to its root.
   */
  final int create()
  {
    // All tree operations of a store lock its page manager.
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        int id = pageAllocator.allocatePage(this, transaction, false);
        setRoot(id);
        properties.id = id;
        btree.formatPage(id, true, true);
        CacheEntry root = btree.page;
        TxLog txLog = txLog();
        // Every change to the root is logged before the page bytes are written.
        if (txLog != null)
        {
          txLog.logSetInt(root, 35, 0);
          txLog.logUpdateLong(root, 39, 1L);
          txLog.logUpdateShort(root, 47, (short)layout);
        }
        Packer.packInt(root.data, 35, 0);
        // Internal row numbers start at 1.
        Packer.packLong(root.data, 39, 1L);
        Packer.packShort(root.data, 47, layout);
        actionComplete();
        return id;
      }
      finally
      {
        endOperation();
      }
    }
  }

  /** Ends the logged action of an operation. */
  private final void actionComplete()
  {
    TxLog txLog = txLog();
    if (txLog != null)
      txLog.logActionComplete();
  }

  /** Pins a page read for the running operation; endOperation lets go of it. */
  final void hold(CacheEntry e)
  {
    e.counter++;
    // The held array doubles when it is full. Every pinned page is released by endOperation.
    if (heldCount == held.length)
    {
      CacheEntry[] larger = new CacheEntry[heldCount * 2];
      System.arraycopy(held, 0, larger, 0, heldCount);
      held = larger;
    }
    held[heldCount++] = e;
  }

  // Another storage, or a rollback, may have changed the pages since the last operation, so the
  // first page an operation loads is read again.
  private final void beginOperation()
  {
    btree.pageId = -1;
  }

  private final void endOperation()
  {
    // Slots are cleared so a released page is not referenced from here.
    while (heldCount > 0)
    {
      held[--heldCount].release();
      held[heldCount] = null;
    }
  }

  private final void markDirty(CacheEntry e)
  {
    TxLog txLog = txLog();
    if (txLog != null)
      txLog.markDirty(e);
    else if ((e.state & 4) == 0)
    {
      e.state |= 4;
      e.owner.dirtyCount++;
    }
  }

  /** A page BTreePage changes directly, marked dirty. */
  final CacheEntry getPage(int id)
  {
    CacheEntry e = pageAllocator.readPage(id, this);
    markDirty(e);
    return e;
  }

  /** The loaded page is about to change. */
  final void prepareWrite()
  {
    markDirty(btree.page);
  }

  private final CacheEntry rootPage()
  {
    return pageAllocator.readPage(indexId, this);
  }

  /** Rows in the tree, kept in the root. */
  final int size()
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        return Packer.unpackInt(rootPage().data, 35);
      }
      finally
      {
        endOperation();
      }
    }
  }

  final int getRowCount()
  {
    return size();
  }

  // Descends from the root to the leaf for the key of sc, noting the path, and returns the status
  // of the leaf search. keyPos is set to the row ordinal of the entry found. Without sc, descends
  // along the last child of each level to the end of the last leaf.
  private final int descend(StoreCursor sc)
  {
    int rows = 0;
    depth = 0;
    btree.seekTo(indexId);
    while (!btree.leaf)
    {
      int child;
      // An internal page without entries has only its first-slot child.
      if (btree.dataEnd == btree.dataStart)
        child = btree.getFirstSlot();
      else if (sc == null)
      {
        btree.positionAtEnd();
        child = btree.getCursorKey();
      }
      else
      {
        int found = btree.findKey(sc);
        rows += btree.getRowPosition(found, sc);
        boolean before = (found & 0x100) != 0 &&
            (!((Cursor)sc).seekLast || (found & 0x300) != 0x300);
        child = before ? btree.getCursorSlot() : btree.getCursorKey();
      }
      push(btree.pageId, child);
      btree.seekTo(child);
    }
    if (sc == null)
    {
      btree.positionAtEnd();
      return 0;
    }
    leaf.state = 0;
    int found = btree.findKey(sc);
    keyPos = rows + btree.getRowPosition(found, sc);
    // Base is the ordinal of the leaf's first row: keyPos 57 on the third entry gives 55.
    setLeafContext(keyPos - (leaf.ordinal > 0 ? leaf.ordinal - 1 : 0));
    return found;
  }

  private final void push(int page, int child)
  {
    // Both path arrays grow together, so they keep the same length.
    if (depth == path.length)
    {
      int[] larger = new int[depth * 2];
      System.arraycopy(path, 0, larger, 0, depth);
      path = larger;
      larger = new int[depth * 2];
      System.arraycopy(pathChild, 0, larger, 0, depth);
      pathChild = larger;
    }
    path[depth] = page;
    pathChild[depth] = child;
    depth++;
  }

  // Notes the loaded leaf as the leaf context, with `base` the ordinal of its first row, and
  // copies the current row when there is one.
  private final void setLeafContext(int base)
  {
    int off = leaf.offset;
    boolean on = leaf.state != 0;
    int ordinal = leaf.ordinal;
    // The walk to the end counts the leaf's entries but loses the position, which moveTo(off)
    // restores below.
    while (leaf.next())
    {
    }
    leaf.entryCount = leaf.ordinal;
    leaf.blockIndex = btree.pageId;
    // The leaf context is valid only while the tree's count stays at this value.
    seen = version[0];
    leaf.used = btree.dataEnd;
    leaf.height = depth;
    leaf.base = base;
    if (on)
    {
      leaf.moveTo(off);
      keyMark = off;
      loadRow();
    }
    else
    {
      leaf.reset(btree.dataStart, btree.dataEnd);
      onRow = false;
    }
  }

  // Copies the entry at the page cursor as the current row.
  private final void loadRow()
  {
    byte[] key = leaf.keyBytes();
    int len = leaf.keyBytesLength();
    if (rowBytes.length < len)
      rowBytes = new byte[len * 2];
    System.arraycopy(key, 0, rowBytes, 0, len);
    rowLength = len;
    bytes = rowBytes;
    offset = 0;
    // A table row starts with its internal row number; an index entry ends with it, so it is read
    // from the last byte backwards.
    internalRow = table ? Packer.unpackAsciiLong(rowBytes, 0)
        : Packer.unpackTrailingAsciiLong(rowBytes, len - 1);
    cursor.getDataBlock().setRow(rowBytes, 0);
    onRow = true;
  }

  final boolean positioned()
  {
    return onRow;
  }

  /** Forgets the leaf context, so the next move searches from the root. */
  final void resetPosition()
  {
    leaf.blockIndex = 0;
    leaf.entryCount = 0;
    onRow = false;
  }

  /** Searches for the key of the view's cursor; keyPos is the ordinal of the entry found. */
  final int findKey(boolean seekLast)
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        ((Cursor)cursor).seekLast = seekLast;
        return descend(cursor);
      }
      finally
      {
        endOperation();
      }
    }
  }

  /**
   * Looks the key of sc up. A search that ends after the last entry of a leaf compares the first
   * entry of the next leaf as well, since a partial key may match there first.
   */
  final int findStatus(StoreCursor sc)
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        int found = descend(sc);
        if (found == 2 && leaf.nextOffset() == btree.dataEnd)
        {
          found = btree.compareNext(sc);
          if (found != 0)
          {
            keyPos++;
            setLeafContext(keyPos - (leaf.ordinal - 1));
          }
        }
        return found;
      }
      finally
      {
        endOperation();
      }
    }
  }

  /** Moves to the row with this ordinal; false if there is none. */
  final boolean moveTo(int row)
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        // Valid rows run from 0 to the root's row count minus 1.
        if (row < 0 || row >= Packer.unpackInt(rootPage().data, 35))
        {
          onRow = false;
          return false;
        }
        int target;
        boolean near = false;
        // The cached leaf is used only if no change was counted and the row falls in its range.
        // The data end is compared as well, as a further check that the page is still the one
        // seen.
        if (seen == version[0] && leaf.blockIndex != 0 && row >= leaf.base &&
            row < leaf.base + leaf.entryCount)
        {
          // the leaf of the last position, if it has not changed since
          btree.seekTo(leaf.blockIndex);
          near = btree.leaf && btree.dataEnd == leaf.used;
        }
        if (near)
          target = row - leaf.base;
        else
        {
          depth = 0;
          btree.seekTo(indexId);
          btree.targetRow = row;
          while (!btree.leaf)
          {
            int found = btree.seekRow(work);
            int child = found == 260 ? btree.getFirstSlot() : btree.getCursorKey();
            push(btree.pageId, child);
            btree.seekTo(child);
          }
          target = btree.targetRow;
        }
        leaf.reset(btree.dataStart, btree.dataEnd);
        // target is 0-based, so target + 1 steps land on it; target 0 takes one step.
        for (int i = 0; i <= target; i++)
          leaf.next();
        keyPos = row;
        // The leaf's first row is row - target.
        setLeafContext(row - target);
        return true;
      }
      finally
      {
        endOperation();
      }
    }
  }

  /** Moves to the row with this internal row number (table trees). */
  final boolean moveToInternalRow(long row)
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        setRowKey(work, row);
        // 513 is the status of an equal entry, as insertEntry also uses it.
        if (descend(work) == 513)
          return true;
        onRow = false;
        return false;
      }
      finally
      {
        endOperation();
      }
    }
  }

  private final void setRowKey(StoreCursor sc, long row)
  {
    // packAsciiLong returns the encoded length, which becomes the key length.
    sc.setKeyLength(Packer.packAsciiLong(sc.keyBuffer, 0, row, true));
    sc.keyComplete = true;
    ((Cursor)sc).seekLast = false;
    sc.resetCompare();
  }

  /**
   * Inserts the key of sc as a leaf entry. append puts it after the last entry, which the key must
   * follow. Returns false when an equal entry exists.
   */
  final boolean insert(StoreCursor sc, boolean append)
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        if (!insertEntry(sc, append))
          return false;
        actionComplete();
        return true;
      }
      finally
      {
        endOperation();
      }
    }
  }

  private final boolean insertEntry(StoreCursor sc, boolean append)
  {
    // A leaf must take at least two entries, and an index entry must fit the key slot of the
    // internal entries whole, so that separators compare as the keys do.
    int limit = table ? (btree.capacity - 49) / 2 - 8 : btree.prefixCoder.entrySize - 8;
    if (sc.keyLength() > limit)
      DataStoreException.throwRowTooWide();
    TxLog txLog = txLog();
    if (append)
    {
      descend(null);
      if (btree.prefixCoder.enabled)
        sc.resetCompare();
    }
    else if (descend(sc) == 513)
      return false;
    onRow = false;
    a.invalidate();
    btree.insertRecord(sc, a, append, txLog == null || !txLog.isRollingBack());
    // The counts on the path are brought up to date, and any split reaches the root, before the
    // total in the root changes.
    propagate(1);
    CacheEntry root = getPage(indexId);
    if (txLog != null)
      txLog.logIncRowCount(root);
    Packer.packInt(root.data, 35, Packer.unpackInt(root.data, 35) + 1);
    // Every storage of the tree gives up its leaf context, including this one.
    changed();
    return true;
  }

  // Brings the row counts on the path up to date after a leaf gained or lost `delta` rows, and
  // inserts the split keys handed up in a; a split of the root adds a level.
  private final void propagate(int delta)
  {
    propagateFrom(depth - 1, delta);
  }

  private final void propagateFrom(int level, int delta)
  {
    for (int i = level; i >= 0; i--)
    {
      int parent = path[i];
      int child = pathChild[i];
      btree.seekTo(parent);
      prepareWrite();
      if (a.valid)
      {
        // A child that split lost rows to its new sibling, so its count is recomputed rather than
        // adjusted by delta.
        int rows = btree.countFrom(child);
        btree.seekTo(parent);
        prepareWrite();
        btree.setChildCount(child, rows);
        // b is invalidated first, so it is valid afterwards only if this insert split the parent.
        // The swap then hands that key up as a.
        b.invalidate();
        btree.insertRecord(a, b, false, false);
        StoreCursor t = a;
        a = b;
        b = t;
      }
      else
        addChildCount(child, delta);
    }
    // A split key still pending after the top level means the root split. The root keeps its id,
    // so splitPage adds the new level below it.
    if (a.valid)
    {
      int rows = btree.countFrom(indexId);
      btree.splitPage(a, rows);
    }
  }

  /**
   * Which neighbours of `child` share its parent, as BTreePage.updateEntry takes it: 0 none,
   * 1 only the next page, 3 only the previous page, 2 both.
   */
  private final int siblingCode(int parent, int child)
  {
    btree.seekTo(parent);
    // The first slot holds the child to the left of the first entry; entries hold the rest, so the
    // last entry's child is the last one.
    boolean first = btree.getFirstSlot() == child;
    int last = btree.getFirstSlot();
    leaf.reset(btree.dataStart, btree.dataEnd);
    while (leaf.next())
      last = leaf.childPage();
    if (first)
      return last == child ? 0 : 1;
    return last == child ? 3 : 2;
  }

  /**
   * After a delete, BTreePage moved entries between the leaves left and right, children of the
   * last page of the path, or merged right into left and freed it. The parent gets the new count
   * of left and loses the entry of right; when right stays, a holds its new first key and count,
   * which go back in as its entry. The levels above lose one row, and a root left with a single
   * child takes its place.
   */
  private final void shiftLeaves(int left, int right, boolean merged)
  {
    btree.seekTo(path[depth - 1]);
    prepareWrite();
    // work.rowsInPage is the row count BTreePage left for the left page.
    btree.setChildCount(left, work.rowsInPage);
    leaf.reset(btree.dataStart, btree.dataEnd);
    while (leaf.next())
    {
      if (leaf.childPage() == right)
      {
        int start = leaf.offset;
        int end = start + btree.prefixCoder.entrySize;
        TxLog txLog = txLog();
        // The entry is logged as deleted before its bytes are moved over.
        if (txLog != null)
          txLog.logDeleteBytes(btree.page, start, end - start);
        System.arraycopy(btree.data, end, btree.data, start, btree.dataEnd - end);
        btree.setDataEnd(btree.dataEnd - (end - start));
        break;
      }
    }
    if (merged)
      a.invalidate();
    else
    {
      b.invalidate();
      btree.insertRecord(a, b, false, false);
      StoreCursor t = a;
      a = b;
      b = t;
    }
    // The parent was handled above; the levels above it each lose one row.
    propagateFrom(depth - 2, -1);
    btree.seekTo(indexId);
    // A root left with one child takes that child's contents, so the tree's id (the root page)
    // stays the same and the child page is freed.
    if (!btree.leaf && btree.dataEnd == btree.dataStart)
    {
      int child = btree.getFirstSlot();
      btree.seekTo(child);
      btree.copyPageTo(indexId);
      pageAllocator.freePage(child, this, transaction);
    }
  }

  // Adds delta to the row count the loaded internal page keeps for `child`.
  private final void addChildCount(int child, int delta)
  {
    // The first child's count is kept apart from the entries, so it is not found by the walk.
    if (btree.getFirstSlot() == child)
    {
      btree.setChildCount(child, btree.getLastSlot() + delta);
      return;
    }
    leaf.reset(btree.dataStart, btree.dataEnd);
    while (leaf.next())
    {
      if (leaf.childPage() == child)
      {
        leaf.writeCount(leaf.countOffset(), leaf.rowCount() + delta);
        return;
      }
    }
  }

  /** Removes the leaf entry matching the key of sc; false if there is none. */
  final boolean delete(StoreCursor sc)
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        if (!deleteEntry(sc))
          return false;
        actionComplete();
        return true;
      }
      finally
      {
        endOperation();
      }
    }
  }

  // A leaf that falls below half full after a delete takes entries from a neighbour under the same
  // parent, or is merged with it and the right one of the two freed (shiftLeaves).
  private final boolean deleteEntry(StoreCursor sc)
  {
    // BTreePage may load the next key into the cursor it is given, so it gets a copy. A table row
    // is found by its internal row number alone.
    byte[] key = sc.keyBytes();
    // For a table, only the leading internal row number is searched for; its length comes from its
    // first byte.
    work.setKey(key, table ? (key[0] & 0x1f) + 1 : sc.keyLength());
    work.keyComplete = table || sc.keyComplete;
    ((Cursor)work).seekLast = false;
    ((Cursor)work).lastColumn = ((Cursor)sc).lastColumn;
    work.resetCompare();
    if (descend(work) != 513)
      return false;
    onRow = false;
    int page = btree.pageId;
    // A root leaf has no parent, so it has no neighbours to balance with.
    int position = depth > 0 ? siblingCode(path[depth - 1], page) : 0;
    btree.seekTo(page);
    // The neighbours are read before updateEntry changes the leaf.
    int prev = btree.readPrevPage();
    int next = btree.readNextPage();
    leaf.state = 0;
    work.resetCompare();
    work.pageId = 0;
    a.invalidate();
    btree.updateEntry(work, position != 0 ? a : null, position);
    if (work.pageId != 0)
      shiftLeaves(work.pageId, work.pageId == page ? next : page, !a.valid);
    else
    {
      // a new first key of the leaf: its separator, smaller, still holds
      a.invalidate();
      propagate(-1);
    }
    CacheEntry root = getPage(indexId);
    TxLog txLog = txLog();
    if (txLog != null)
      txLog.logDecRowCount(root);
    Packer.packInt(root.data, 35, Packer.unpackInt(root.data, 35) - 1);
    changed();
    return true;
  }

  /**
   * Replaces the leaf entry matching the key of old by the key of sc, which keeps its place in
   * the order (the same internal row in a table).
   */
  final boolean update(StoreCursor old, StoreCursor sc)
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        if (!deleteEntry(old))
          return false;
        insertEntry(sc, false);
        actionComplete();
        return true;
      }
      finally
      {
        endOperation();
      }
    }
  }

  /** The internal row number the next row of the table takes. */
  final long nextRow()
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        return Packer.unpackLong(rootPage().data, 39);
      }
      finally
      {
        endOperation();
      }
    }
  }

  /**
   * Encodes a new row of a table into the key of the view's cursor: values[0], the internal row
   * column, gets the next internal row number, then come the values of the columns. commitRow
   * stores it.
   */
  final void insertRow(RowVariant[] values, short flags)
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        StoreCursor c = cursor;
        // The next internal row number is only read here; commitRow raises it after the row is
        // stored.
        long row = Packer.unpackLong(rootPage().data, 39);
        values[0].setLong(row);
        c.writeRow(values, 0, values.length);
        c.setKey(c.buffer, c.bufferPos);
        c.keyComplete = true;
        ((Cursor)c).seekLast = false;
        c.resetCompare();
      }
      finally
      {
        endOperation();
      }
    }
  }

  /** Stores the row insertRow encoded and takes its internal row number. */
  final void commitRow(StoreCursor sc)
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        // Internal row numbers only grow, so a new row always goes after the last entry.
        insertEntry(sc, true);
        CacheEntry root = getPage(indexId);
        TxLog txLog = txLog();
        if (txLog != null)
          txLog.logIncNextRow(root);
        Packer.packLong(root.data, 39, Packer.unpackLong(root.data, 39) + 1L);
        actionComplete();
      }
      finally
      {
        endOperation();
      }
    }
  }

  /** Removes all rows. The root stays, and so does the next internal row number. */
  final void truncate()
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        btree.seekTo(indexId);
        int first = btree.getFirstSlot();
        // Frees one level at a time: the leftmost page of the level below comes from the first
        // slot, then the level is followed along its next-page links.
        while (first != 0)
        {
          btree.seekTo(first);
          int below = btree.getFirstSlot();
          int page = first;
          while (page != 0)
          {
            btree.seekTo(page);
            int next = btree.readNextPage();
            pageAllocator.freePage(page, this, transaction);
            page = next;
          }
          first = below;
        }
        // The root becomes an empty leaf again. Offset 39 is not written, so the next internal row
        // number is kept.
        btree.formatPage(indexId, true, true);
        CacheEntry root = btree.page;
        TxLog txLog = txLog();
        if (txLog != null)
          txLog.logSetInt(root, 35, 0);
        Packer.packInt(root.data, 35, 0);
        actionComplete();
        changed();
      }
      finally
      {
        endOperation();
      }
    }
  }

  /** Logical undo of an insert: removes the entry key[off..off+len). */
  final void undoInsert(byte[] key, int off, int len)
  {
    setUndoKey(key, off, len);
    delete(keyCursor);
  }

  /** Logical undo of a delete: puts the entry key[off..off+len) back. */
  final void undoDelete(byte[] key, int off, int len)
  {
    setUndoKey(key, off, len);
    insert(keyCursor, false);
  }

  /**
   * Logical undo of an in-place change of the row internalRow: the bytes from start, which the
   * change made old.length + growth long, get the old bytes back.
   */
  final void undoUpdate(long internalRow, int start, byte[] old, int growth)
  {
    // Nothing is undone when the row is gone.
    if (old == null || !moveToInternalRow(internalRow))
      return;
    int end = start + old.length + growth;
    // Example: rowLength 50, start 10, 4 old bytes and growth 2 give end 16 and a 48-byte row: 10
    // bytes kept, 4 restored, then 34 from offset 16.
    byte[] row = new byte[rowLength - growth];
    System.arraycopy(rowBytes, 0, row, 0, start);
    System.arraycopy(old, 0, row, start, old.length);
    System.arraycopy(rowBytes, end, row, start + old.length, rowLength - end);
    setUndoKey(row, 0, row.length);
    // One cursor serves as both old and new key: in a table the row is matched by its internal row
    // number alone.
    update(keyCursor, keyCursor);
  }

  private final void setUndoKey(byte[] key, int off, int len)
  {
    byte[] entry = new byte[len];
    System.arraycopy(key, off, entry, 0, len);
    keyCursor.setKey(entry, len);
    keyCursor.keyComplete = true;
    ((Cursor)keyCursor).seekLast = false;
    keyCursor.resetCompare();
  }

  /**
   * Frees every page of the tree, the root included. Under logical logging a rollback could not
   * give the pages back, so the tree is left whole and freed when the transaction commits
   * (BlobLocator.dropDeferred).
   */
  final void drop()
  {
    TxLog txLog = txLog();
    if (txLog != null && txLog.autoCommit && txLog.connection != null
        && txLog.connection.storageManager != null)
    {
      txLog.connection.storageManager.deferDrop(indexId);
      return;
    }
    free();
  }

  /** Frees every page of the tree now. */
  final void free()
  {
    // truncate runs its own locked operation; only the root is left to free.
    truncate();
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        pageAllocator.freePage(indexId, this, transaction);
        actionComplete();
      }
      finally
      {
        endOperation();
      }
    }
  }

  /** Makes the next internal row number at least `next`. */
  final void setNextRow(long next)
  {
    synchronized (pageAllocator)
    {
      beginOperation();
      try
      {
        CacheEntry root = getPage(indexId);
        // The next internal row number only ever rises here.
        if (Packer.unpackLong(root.data, 39) < next)
        {
          TxLog txLog = txLog();
          if (txLog != null)
            txLog.logUpdateLong(root, 39, next);
          Packer.packLong(root.data, 39, next);
          actionComplete();
        }
      }
      finally
      {
        endOperation();
      }
    }
  }

  /**
   * Finds the first row from pos (mode 32 or 130), or the last row before pos (mode 132), whose
   * columns equal the key of sc, built by buildKey with the columns' ordinals. Returns its ordinal
   * with the storage on it, or -1.
   */
  final int locate(StoreCursor sc, int pos, int mode, Object unused)
  {
    int n = size();
    if (mode == 132)
    {
      // Each moveTo reuses the leaf context while the rows stay within one leaf, so a scan does
      // not search from the root for every row.
      for (int row = pos - 1; row >= 0; row--)
        if (moveTo(row) && matches(sc))
          return row;
      return -1;
    }
    for (int row = pos; row < n; row++)
      if (moveTo(row) && matches(sc))
        return row;
    return -1;
  }

  // True if the fields of the current row named by the key's ordinals hold the key's values.
  private final boolean matches(StoreCursor sc)
  {
    KeyElement[] elements = sc.keyElements;
    int[] ordinals = sc.keyOrdinals;
    byte[] key = sc.keyBytes();
    int keyAt = 0;
    // Without ordinals, the first lastColumn + 1 fields are compared in order.
    int count = ordinals == null ? ((Cursor)sc).lastColumn + 1 : ordinals.length;
    // setLocateMode may limit the match to the first columns of the key
    if (sc.locateLimit > 0 && sc.locateLimit < count)
      count = sc.locateLimit;
    for (int k = 0; k < count; k++)
    {
      // Ordinals count data columns, so they are shifted past the internal row element of a table.
      int column = ordinals == null ? k : sc.dataOrdinal + ordinals[k];
      int at = offset;
      // Encoded fields vary in length, so the field is found by walking from the start of the row.
      for (int i = 0; i < column; i++)
        at += elements[i].getEncodedLength(bytes, at);
      KeyElement e = elements[column];
      int len = e.getEncodedLength(bytes, at);
      // Fields match only when their encodings are the same length and byte for byte equal.
      if (len != e.getEncodedLength(key, keyAt))
        return false;
      for (int i = 0; i < len; i++)
        if (bytes[at + i] != key[keyAt + i])
          return false;
      keyAt += len;
    }
    return true;
  }
}
