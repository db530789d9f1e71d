package com.borland.datastore;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Allocation map of a block file. Map block k covers the ids
 * [k*span, (k+1)*span); map block 0 is block 1, map block k is block k*span.
 * One bit per block, set when the block is in use.
 */
class Allocator {
  /**
   * Bytes at the front of a map block before the bitmap; bit k of byte MAP_BASE + k/8 is the
   * bitmap's bit k.
   */
  static final int MAP_BASE = 32;
  /** blocks reserved at creation: header, map, two spare, the two anchors */
  static final int RESERVED = 6;

  private final BlobLocator locator;
  private final BlockFile file;
  final int span;
  private int hint = RESERVED;
  /** blocks freed by a transaction that has not ended: not reused before it does */
  private final Hashtable held = new Hashtable();

  Allocator(BlobLocator locator, BlockFile file) {
    this.locator = locator;
    this.file = file;
    // One bit per byte after MAP_BASE, leaving out the last byte, which holds the page's guard
    // (see BlobLocator.allocatePage). For a 4096-byte block: (4096 - 32 - 1) * 8 = 32504 ids per
    // map block.
    span = (file.blockSize - MAP_BASE - 1) * 8;
  }

  /** The map block whose bits cover id. */
  final int blockOwner(int id) {
    // Ids 0..span-1 are covered by block 1, as block 0 is the header. Every later map block sits
    // at the first id it covers: with span 32504, id 40000 is covered by block 32504.
    int k = id / span;
    return k == 0 ? 1 : k * span;
  }

  private final int bitOffset(int id) {
    // span is a multiple of 8, so id & 7 in the callers is the bit within this byte.
    return MAP_BASE + (id % span) / 8;
  }

  final boolean isSet(byte[] map, int id) {
    return (map[bitOffset(id)] & (1 << (id & 7))) != 0;
  }

  final void setBit(byte[] map, int id, boolean used) {
    int off = bitOffset(id);
    if (used) {
      map[off] |= (byte) (1 << (id & 7));
    }
    else {
      map[off] &= (byte) ~(1 << (id & 7));
    }
  }

  /** The map block covering id, pinned; a map block always marks itself used. */
  private final CacheEntry map(int id) {
    int mapId = blockOwner(id);
    CacheEntry e = locator.pinRecord(mapId);
    // A map block of k >= 1 is one of the ids it covers, so its first use marks itself used. Block
    // 1 is marked by format, as one of the RESERVED ids.
    if (mapId >= span && !isSet(e.data, mapId)) {
      setBit(e.data, mapId, true);
    }
    return e;
  }

  /** Formats the bitmap of a new store into map. */
  static void format(byte[] map, int reserved) {
    // Marks ids 0..reserved-1 used; they must all fall in the first map block.
    for (int id = 0; id < reserved; id++) {
      map[MAP_BASE + id / 8] |= (byte) (1 << (id & 7));
    }
  }

  private final boolean isHeld(int id) {
    for (java.util.Enumeration e = held.elements(); e.hasMoreElements(); ) {
      if (((Vector) e.nextElement()).contains(Integer.valueOf(id))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Allocates a block and logs it through log (null for a store without a log).
   */
  final synchronized int allocate(TxLog log) {
    // The search starts at hint, the lowest id that may be free.
    int id = hint;
    while (true) {
      CacheEntry m = map(id);
      try {
        // end is the first id of the next map block. When this block has no free bit, the outer
        // loop goes on with the next map block.
        int end = (id / span + 1) * span;
        for (; id < end; id++) {
          // A block freed by a transaction that has not ended stays unavailable, so that
          // transaction's undo can still take it back.
          if (!isSet(m.data, id) && !isHeld(id)) {
            logChange(log, m, id, true);
            // An id past the file's last block grows the file's block count.
            if (id >= file.blockCount) {
              file.blockCount = id + 1;
            }
            hint = id + 1;
            return id;
          }
        }
      }
      finally {
        // The map block is unpinned on every path, the return included.
        m.release();
      }
    }
  }

  /**
   * Frees block id; the block is not reused before log's transaction ends.
   */
  final synchronized void free(TxLog log, int id) {
    mark(log, id, false);
    // With a log the id waits in held until endTx. Without one it is free at once and may lower
    // hint.
    if (log != null) {
      Vector v = (Vector) held.get(log);
      if (v == null) {
        held.put(log, v = new Vector());
      }
      v.addElement(Integer.valueOf(id));
    }
    else if (id < hint) {
      hint = id;
    }
  }

  /** Marks id used or free again while a transaction is undone. */
  final synchronized void undo(TxLog log, int id, boolean used) {
    // Undoing an allocation frees the id at once and may lower hint. Undoing a free marks it used
    // again.
    mark(log, id, used);
    if (!used && id < hint) {
      hint = id;
    }
  }

  /** Sets the bit of id to used in its map block, logged. */
  private final void mark(TxLog log, int id, boolean used) {
    CacheEntry m = map(id);
    try {
      logChange(log, m, id, used);
    }
    finally {
      m.release();
    }
  }

  /** Redoes a logged allocation or free of id with the lsn of its record. */
  final synchronized void redo(TxLog log, int id, long lsn, boolean used) {
    CacheEntry m = map(id);
    try {
      // Only a map block stamped with an LSN below the record's takes the change, so redoing the
      // same record twice does nothing.
      if (Packer.unpackLong(m.data, 1) < lsn) {
        setBit(m.data, id, used);
        log.markDirty(m);
      }
    }
    finally {
      m.release();
    }
    // The file's count covers the id even when the map block already had the change.
    if (id >= file.blockCount) {
      file.blockCount = id + 1;
    }
  }

  private final void logChange(TxLog log, CacheEntry m, int id, boolean used) {
    // Without a log the map block is only counted dirty. With one, the log records the bit change.
    m.touch();
    setBit(m.data, id, used);
    if (log == null) {
      locator.markWritten(m);
    }
    else if (used) {
      log.logAllocBlock(m, id);
    }
    else {
      log.logDeleteBlock(m, id);
    }
  }

  /**
   * Lets the blocks that log's transaction freed be reused. While read-only
   * transactions run, which may still read them, they wait for those to end
   * (the store's ReadOnlyPool ends them).
   */
  final synchronized void endTx(Object log) {
    Vector v = (Vector) held.remove(log);
    ReadOnlyPool pool = locator.store.readOnlyPool;
    // Blocks freed here may still be read by running read-only transactions. Their ids move to the
    // pool's list, which is released only when endTx is called with the pool itself.
    if (v != null && log != pool && pool != null && pool.isActive()) {
      Vector kept = (Vector) held.get(pool);
      if (kept == null) {
        held.put(pool, v);
      }
      else {
        kept.addAll(v);
      }
      return;
    }
    // Released ids may lower hint, so the next allocate finds them.
    if (v != null) {
      for (int i = 0; i < v.size(); i++) {
        int id = ((Integer) v.elementAt(i)).intValue();
        if (id < hint) {
          hint = id;
        }
      }
    }
  }

  /** Forgets cached positions after the map blocks changed underneath. */
  final synchronized void reload() {
    // hint and held describe the map as it was. The search starts again at the first block after
    // the reserved ones.
    hint = RESERVED;
    held.clear();
  }

  /**
   * Reclaims the blocks of deleted streams.
   */
  final boolean freeDeletedFiles(DataStoreConnection c, int flags) {
    return c.storageManager.freeDeleted(c);
  }
}
