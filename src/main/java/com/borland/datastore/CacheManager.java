package com.borland.datastore;

import java.beans.Beans;

/**
 * Internal utility class responsible for managing the shared in-memory
 * buffer cache
 */
class CacheManager {
  // fields
  private int bucketCount;
  /**
   * Hash chains indexed by key % bucketCount and linked through CacheEntry.next; an entry in slots
   * with a live key is linked into the chain for that key.
   */
  private CacheEntry[] buckets;
  /**
   * Flat table of all entries. Scans and allocation walk it by index and wrap at capacity.
   */
  private CacheEntry[] slots;
  private int capacity;
  /**
   * Slot of the latest allocation. allocEntry advances it before use, and scans with no valid
   * start position begin here.
   */
  int cursor;
  private CacheListener listener;
  private CacheShutdownHook shutdownHook;
  /**
   * Secondary cache with a fifth of the capacity, created only for a primary cache.
   */
  CacheManager overflow;
  // globals
  private static CacheManager instance = null;

  /**
   * Signals the cache listener in the global cache, if it exists
   */
  static final void flushCurrent() {
    CacheManager current = current();
    if (current != null && current.listener != null) current.listener.signal();
  }

  /**
   * Clears the pending flag of the given buffer
   * @param element the cache buffer to reset
   */
  final synchronized void clearPending(CacheEntry element) {
    element.flags &= ~8;
  }

  /**
   * Writes or moves the pending, altered buffers of the passed data set.
   * @param txLog the TxLog instance with which to save the slots
   * @param dataSet the buffers of which to update
   * @param cutoffIndex the cache index at which to stop; negative for the
   * whole cache
   * @return true if no pending buffer had to be skipped
   */
  final boolean flushSlots(TxLog txLog, BlobLocator dataSet, int cutoffIndex,
                           boolean flushDirty) {
    CacheEntry element = null;
    LogManager logManager = txLog.logManager;
    boolean isAll = true;
    // A negative cutoff covers every slot.
    if (cutoffIndex < 0) cutoffIndex = capacity;
    int ndx = 0;
    int moves, written = 0, firstModded = 0, numModded = 0;
    // Work proceeds in batches. The inner loop ends after one block goes to the log or after 33
    // owner writes; then the locks are dropped and the writer flushed. The entry that ended a
    // batch has already lost its pending bit, so resuming at the same ndx skips it.
    while (ndx < cutoffIndex) {
      moves = 0;
      // Locks are taken as writeLock, then the log manager, then this cache. Other code holding
      // these must take them in the same order to avoid deadlock.
      synchronized (logManager.writeLock) {
        synchronized (logManager) {
          synchronized (this) {
            for (; ndx < cutoffIndex; ++ndx) {
              element = slots[ndx];
              if (element == null || element.owner != dataSet ||
                  (element.flags & 8) == 0) {
                continue;
              }
              // Without state bit 2 or 4 there is nothing to write, so the pending bit is simply
              // dropped.
              if ((element.state & 6) == 0) {
                element.flags &= ~8;
                continue;
              }
              try {
                // Entries that cannot be evicted now stay pending and make the result false.
                if (!canEvict(element)) {
                  isAll = false;
                  if (++numModded == 1) {
                    firstModded = ndx;
                  }
                  continue;
                }
                clearPending(element);
                // An entry its owner cannot write is saved to the transaction log instead. This
                // ends the batch with moves unchanged.
                if (!element.owner.canWrite(element)) {
                  int key = element.key;
                  int capac = TxLog.computeBlockSize(element.data);
                  txLog.logOpBytes(key, element.data, capac);
                  ++written;
                  break;
                }
                element.owner.write(element);
                // Up to 32 owner writes continue the loop; the 33rd ends the batch.
                if (++moves <= 32) {
                  continue;
                }
              } finally {
                // Clears the reserve bit that canEvict set, on every path out of this entry,
                // including exceptions.
                element.flags &= ~2;
              }
              break;
            }
          }
        }
      }
      // The writer is flushed outside the locks, and only when owner writes happened.
      if (moves > 0) {
        dataSet.fileStore.writer.flush();
      }
    }
    return isAll;
  }

  /**
   * Marks the buffers of the data set as pending and flushes them
   * @param txLog the txLog into which to write the blobs
   * @param dataSet the data set owner
   * @param ignored not used
   * @return the result returned by flushSlots at the end
   */
  final boolean flushDataSet(TxLog txLog, BlobLocator dataSet, long ignored) {
    // Pending bits are marked 100 slots at a time. Each pass leaves and re-enters the monitor, so
    // other threads can run between chunks.
    int FLUSH_CUTOFF = 100;
    int ndx = 0, len;
    LogManager logManager = txLog.logManager;
    while (true) {
      synchronized (this) {
        if ((len = ndx + FLUSH_CUTOFF) > capacity) {
          len = capacity;
        }
        for (; ndx < len; ++ndx) {
          CacheEntry element = slots[ndx];
          if (element != null && element.owner == dataSet &&
              (element.data[10] & (1 << 7)) == 0) {
            element.flags |= 8;
          }
        }
        if (len != capacity) {
          continue;
        }
      }
      break;
    }
    dataSet.reset(0L);
    // len equals capacity as read in the last chunk, so slots added later by grow are not flushed.
    return flushSlots(txLog, dataSet, len, true);
  }

  /**
   * Removes buffers of an owner from the list.
   * @param owner the owner whose buffers to remove
   * @param ctx the save context; if non-null, buffers will be removed only if
   * their save context releases them to it
   */
  final void removeEntries(CacheOwner owner, SaveContext ctx) {
    CacheEntry element;
    for (int ndx = 0; ndx < capacity; ++ndx) {
      // Unsynchronized check first. The slot is read again under the lock because it may have
      // changed meanwhile.
      if ((element = slots[ndx]) != null && element.owner == owner) {
        synchronized (this) {
          element = slots[ndx];
          if (element != null && element.owner == owner) {
            // A locked entry is released first, which copies its data into referencing buffers of
            // the same key.
            if ((element.flags & 1) != 0) {
              releaseEntry(element, 3);
            }
            if (ctx == null || (element.context.releaseTo(ctx, element) &&
                                ctx == element.context)) {
              // Unlinked before the key is cleared, because unlinkEntry finds the chain by the
              // current key.
              unlinkEntry(element);
              slots[ndx] = null;
              element.key = -1;
              element.context = null;
            }
          }
        }
      }
    }
  }

  /**
   * Restarts the scan position of owner and writes out its buffers
   * @param owner the owner whose buffers to process
   */
  final synchronized void resetEntries(CacheOwner owner) {
    // A negative scan position makes scanEntries start at the cursor.
    owner.scanPosition = -1;
    int lim = capacity;
    scanPass(owner, lim);
  }

  /**
   * Returns whether a buffer can be effectively flushed, saved if needed,
   * and removed, or in other words, whether it can be "evicted".
   * Also mark the buffer as reserved.
   */
  private final boolean canEvict(CacheEntry e) {
    // Locked entries are never evictable and do not get the reserve bit.
    if ((e.flags & 1) != 0) return false;
    // The reserve bit is set even when false is returned, so callers must clear it.
    e.flags |= 2;
    if (e.context.canSave(e) && ((e.state & 4) == 4) &&
        (!e.isShared() || !e.context.isSaving())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Scans buffers in search of candidates for removal from the cache.
   * @param owner the buffer owner being scanned
   * @param cutoffIndex no more than these many buffers will be written
   * @param state the state flags for which to search
   * @return how many buffers were written
   */
  final synchronized int scanEntries(CacheOwner owner, int cutoffIndex,
                                     int state) {
    CacheEntry element = null;
    if (!owner.isOpen()) return 0;
    int removed = 0;
    int started = owner.scanPosition;
    // The visit budget is twice the quota. Cutoff 16 gives max 32, and since max is decremented
    // before each visit, at most 31 slots are examined. A negative result, from a negative or very
    // large cutoff, falls back to capacity.
    int max = cutoffIndex << 1;
    if (max < 0) {
      max = capacity;
    }
    // An unset or out-of-range scan position restarts from the cursor.
    if (started < 0 || started > capacity) {
      started = cursor;
    }
    int pos = started;
    try {
      do {
        if (removed >= cutoffIndex) break;
        if (--max <= 0) break;
        // pos advances before use, so the start slot itself is examined last, when the scan wraps
        // back to it.
        if (++pos >= capacity) {
          pos = 0;
        }
        element = slots[pos];
        if (element != null && element.owner == owner &&
            (element.state & state) == state) {
          // The reserve bit is set before the release so that findEntry returns null for this
          // entry meanwhile.
          if ((element.flags & 1) != 0) {
            element.flags |= 2;
            if (element.context.canSave(element)) {
              releaseEntry(element, 2);
            }
          }
          if (canEvict(element) && owner.canWrite(element) &&
              (element.flags & 2) != 0) {
            element.owner.write(element);
            ++removed;
          }
          // Cleared for each matching entry. The finally block covers an exception thrown midway.
          element.flags &= ~2;
        }
      } while (pos != started);
    } finally {
      if (element != null) {
        element.flags &= ~2;
      }
    }
    // The next scan for this owner resumes after the last slot visited.
    owner.scanPosition = pos;
    return removed;
  }

  /**
   * Scans buffers looking for candidates for removal.
   */
  final int scanPass(CacheOwner owner, int cutoff) {
    int removed = 0;
    // Entries with both state bits 2 and 4 are tried first, and only when the owner counts dirty
    // entries; state 4 fills the rest. The second pass has its own quota, so the total can reach 2
    // * cutoff - 1.
    if (owner.dirtyCount > 0) {
      removed = scanEntries(owner, cutoff, 6);
    }
    if (removed < cutoff) {
      removed += scanEntries(owner, cutoff, 4);
    }
    return removed;
  }

  /**
   * Utility method to allocate a new buffer
   */
  static final byte[] allocBytes(int l) {
    byte[] b = new byte[l];
    // Both ends are set to 0x55. l must be at least 1, and for l == 1 both writes hit the same
    // byte.
    b[0] = 0x55;
    b[l - 1] = 0x55;
    return b;
  }

  /**
   * Allocates a new buffer.  can return an existing buffer that was free
   * or recycled.  Otherwise, creates a new one.
   * @param key the key of the new buffer
   * @param capacity the length of the new buffer
   * @param owner the owner of the new buffer
   * @param context the save context associated with the new buffer
   * @return the new buffer
   */
  final synchronized CacheEntry allocEntry(int key, int capacity, CacheOwner owner,
                                           SaveContext context) {
    CacheEntry element = null;
    int checks = 0, other = 0, skipped = 0;
    byte[] old = null;
    int start;
    start = cursor;
    while (true) {
      // The parameter capacity is the buffer length, while this.capacity is the slot count. The
      // cursor moves round-robin, and the result always lands in slots[cursor].
      if (++cursor >= this.capacity) {
        cursor = 0;
      }
      // Once more slots have been checked than exist, each further check grows the cache by 128
      // slots so the cursor can reach empty ones.
      if (++checks > this.capacity) {
        if (other < 10) {
          growDefault();
        } else {
          Thread.yield();
        }
      }
      if ((element = slots[cursor]) == null) {
        break;
      }
      // Only entries with neither bit 1 nor bit 0x10 may be recycled. Bit 2 reserves the entry
      // while it is examined.
      if ((element.flags & 0x11) == 0) {
        element.flags |= 2;
        if (!element.owner.canRelease(element) || element.isShared() ||
            element.isShared()) {
          element.flags &= ~2;
          continue;
        }
        // Entries with state bit 4 are written out by their owner before reuse.
        if ((element.state & 4) == 4) {
          element.owner.write(element);
        }
        // Unlinked while the old key still selects its chain.
        unlinkEntry(element);
        old = element.data;
        // With the same save context, the entry object is reset and reused under the new key.
        // Otherwise it is detached and only its byte array is kept.
        if (element.context == context) {
          element.flags = 0;
          element.state = 0;
          element.next = null;
          element.attachment = null;
          element.address = 0L;
          element.contextId = 0;
          element.key = key;
          element.owner = owner;
          element.counter = 0;
          break;
        }
        element.context = null;
        element.owner = null;
        element.data = null;
        element = null;
        break;
      }
      element.flags &= ~2;
    }
    // A recycled array is reused only when its length equals the requested length exactly.
    if (old == null || old.length != capacity) {
      old = allocBytes(capacity);
    }
    if (element == null) {
      element = new CacheEntry(key, owner, old, context);
    }
    element.context = context;
    element.data = old;
    element.contextId = context.id;
    element.state |= 0x40;
    // Linked after the key is final, since linkEntry hashes by key.
    slots[cursor] = element;
    linkEntry(element);
    return element;
  }

  /**
   * Removes the passed buffer from the hashtable
   */
  private final void unlinkEntry(CacheEntry entry) {
    // Keys must be non-negative, since a negative remainder is an invalid index. The entry must be
    // linked under its current key; otherwise the walk reaches null and throws.
    int ndx = entry.key % bucketCount;
    CacheEntry prev = null;
    CacheEntry current = buckets[ndx];
    if (current == entry) {
      buckets[ndx] = current.next;
    } else {
      do {
        prev = current;
      } while ((current = current.next) != entry);
      prev.next = current.next;
    }
    entry.next = null;
  }

  /**
   * Adds the passed buffer to the hashtable
   */
  private final void linkEntry(CacheEntry entry) {
    // Inserts at the chain head. entry.next must be null beforehand, or a stale link is kept when
    // the bucket is empty.
    int ndx = entry.key % bucketCount;
    if (buckets[ndx] == null) {
      buckets[ndx] = entry;
    } else {
      entry.next = buckets[ndx];
      buckets[ndx] = entry;
    }
  }

  /**
   * Does nothing.
   * @param ee the entry that was touched
   */
  final synchronized void touch(CacheEntry ee) {
  }

  /**
   * Releases the lock of the passed buffer if its save context allows it;
   * returns whether it did
   */
  final boolean tryRelease(CacheEntry entry, int mode) {
    boolean result = false;
    // The reserve bit hides the entry from findEntry while canSave runs.
    entry.flags |= 2;
    if (entry.context.canSave(entry)) {
      releaseEntry(entry, mode);
      result = true;
    }
    entry.flags &= ~2;
    return result;
  }

  /**
   * Processes a buffer that was previously locked to prevent
   * removal from the cache, copying its content into the referencing
   * buffers of the same key.
   * @param e the buffer that was locked and now is free
   * @param mode not used
   */
  private final void releaseEntry(CacheEntry e, int mode) {
    if ((e.flags & 1) != 0) {
      // Copies e's data into every entry with the same key that has bit 4 set and whose owner's
      // base is e's owner, then clears bit 4 on it.
      for (CacheEntry ee = bucketFor(e.key); ee != null; ee = ee.next) {
        if (ee.key == e.key && (ee.flags & 4) != 0 &&
            ee.owner.base == e.owner) {
          // Copies e.data.length bytes, so the target array must be at least that long.
          System.arraycopy(e.data, 0, ee.data, 0, e.data.length);
          // When e has no address, the address is read as a packed long starting at byte 1 of the
          // copied data.
          if (e.address == 0) {
            ee.address = Packer.unpackLong(ee.data, 1);
          } else {
            ee.address = e.address;
          }
          ee.flags &= ~4;
        }
      }
    }
    // The lock bit is cleared even when no copy was made.
    e.flags &= ~1;
  }

  /**
   * Looks for the requested buffer; returns it if it exists.
   * @param key the buffer key
   * @param owner the cache owner
   * @param context the new save context for the buffer
   * @return the buffer, or null if not found or reserved
   */
  final CacheEntry findEntry(int key, CacheOwner owner,
                             SaveContext context) {
    // The chain is walked without the lock. Changes to the found entry are re-checked under it.
    CacheEntry entry = buckets[key % bucketCount];
    if (entry != null) {
      do {
        if (entry.key == key && entry.owner == owner) {
          break;
        }
      } while ((entry = entry.next) != null);
      if (entry != null) {
        if ((entry.flags & 3) != 0) {
          if ((entry.flags & 2) != 0) {
            return null;
          }
          if ((entry.flags & 1) != 0) {
            synchronized (this) {
              // Re-checked under the lock, since another thread may have reserved the entry after
              // the first test.
              if ((entry.flags & 2) == 0) {
                entry.flags |= 2;
                if (entry.context.canSave(entry)) {
                  releaseEntry(entry, 1);
                }
                entry.flags &= ~2;
              }
            }
          }
        }
        // contextId is updated even if null is returned below.
        entry.contextId = context.id;
        if ((entry.flags & 2) != 0) {
          return null;
        }
        if (entry.context != context) {
          synchronized (this) {
            if (entry.context == null) {
              return null;
            }
            // The entry may have been recycled by allocEntry between the lookup and the lock.
            if (entry.key != key || entry.owner != owner) {
              return null;
            }
            // A closed context, or one for which isOwnedBy holds, is replaced outright. Otherwise
            // the two contexts are merged.
            if (!entry.context.isOpen()) {
              entry.context = context;
            } else {
              if (entry.isOwnedBy(entry.context, owner)) {
                entry.context = context;
              } else {
                entry.context = entry.context.merge(context, entry);
              }
            }
          }
        }
      }
    }
    return entry;
  }

  /**
   * Returns the save context associated with the requested buffer
   */
  final synchronized ListenerInfo findHandler(int key,
      CacheOwner owner) {
    CacheEntry entry = buckets[key % bucketCount];
    if (entry != null) {
      do {
        if (entry.key == key && entry.owner == owner) {
          break;
        }
      } while ((entry = entry.next) != null);
    }
    return entry != null ? entry.context : null;
  }

  /**
   * Computes and returns the bucket in the hashtable corresponding to
   * the passed key
   */
  final CacheEntry bucketFor(int key) {
    return buckets[key % bucketCount];
  }

  /**
   * Links the passed chain of buffers into the hashtable again
   * @param head the first buffer of the chain
   */
  private final void rehashChain(CacheEntry head) {
    if (head != null) {
      // Recursion reaches the tail first, so chain order is kept within each new bucket. Recursion
      // depth equals chain length.
      rehashChain(head.next);
      head.next = null;
      linkEntry(head);
    }
  }

  /**
   * Increases the cache capacity to total capacity
   * @param total new capacity to set up
   */
  final synchronized void grow(int total) {
    // The cache never shrinks; a smaller or equal total is ignored.
    if (total > capacity) {
      CacheEntry[] old = buckets;
      // About a quarter as many buckets as slots: total 640 gives nextPrime(160) = 163.
      int cap = nextPrime(total / 4);
      buckets = new CacheEntry[cap];
      bucketCount = cap;
      CacheEntry[] newSlots = new CacheEntry[total];
      for (int ii = 0; ii < capacity; ++ii) {
        newSlots[ii] = slots[ii];
      }
      slots = newSlots;
      capacity = total;
      // Rehashed after bucketCount is updated, since linkEntry uses the new modulus.
      for (int ii = 0; ii < old.length; ++ii) {
        rehashChain(old[ii]);
      }
    }
  }

  /**
   * Increases the cache capacity by a minimum step
   */
  private final void growDefault() {
    final int bump = 128;
    grow(capacity + bump);
  }

  /**
   * Clears the hook and closes the listener if any exists
   */
  final void close() {
    shutdownHook.cacheManager = null;
    shutdownHook = null;
    if (listener != null) {
      listener.close();
    }
  }

  /**
   * Looks up a listener in this cache's listener chain.
   * @param startNode the listener to look up
   * @return the listener found
   */
  synchronized StoreListener getListener(StoreListener startNode) {
    return CacheListener.find(listener, startNode);
  }

  /**
   * Adds a listener to this cache.
   * @param host the listener to set
   */
  synchronized void setListener(StoreListener host) {
    listener = CacheListener.add(listener, host);
  }

  /**
   * Sets a listener and its lapse time.
   * @param host the listener to add to the cache
   * @param lapse the lapse time to set
   */
  synchronized void setListenerTimed(StoreListener host, long lapse) {
    listener = CacheListener.addTimed(listener, host, lapse);
  }

  /**
   * Enables or disables the given cache listener
   * @param enable whether to enable or not
   */
  synchronized void setEnabled(boolean enable) {
    listener = listener.setEnabled(enable);
  }

  /**
   * Initializes the buffer cache with a capacity of capacity
   * @param capacity desired cache capacity
   * @param blobFlag whether this is a secondary cache, which gets no
   * shutdown hook and no overflow cache
   */
  CacheManager(int capacity, boolean blobFlag) {
    if (!blobFlag) {
      installHook();
    }
    cursor = 0;
    // A primary cache below 48 slots is raised to 256 at design time, else 512. A secondary cache
    // keeps its size.
    if (capacity < 48 && !blobFlag) {
      if (Beans.isDesignTime()) {
        capacity = 256;
      } else {
        capacity = 512;
      }
    }
    // Capacity 512 gives nextPrime(128) = 131 buckets.
    bucketCount = nextPrime(capacity / 4);
    buckets = new CacheEntry[bucketCount];
    this.capacity = capacity;
    slots = new CacheEntry[this.capacity];
    if (!blobFlag) {
      int val = capacity / 5;
      if (val > 8000) {
        val = 8000;
      }
      // Capacity 512 gives an overflow cache of 102 slots.
      overflow = new CacheManager(capacity / 5, true);
    }
  }

  /**
   * Utility method for prime size choices
   */
  private final int nextPrime(int below) {
    // Even candidates are skipped, so 2 is never returned. For 3 the first divisor tried is 3
    // itself, so 2 and 3 both give 5; 9 gives 11. Trial division stops near the square root, since
    // end = pp / qq + 1.
    if (below <= 1) return 1;
    int pp = below;
    boolean parity, prime;
    int end, qq;
    do {
      parity = (pp & 1) != 0;
      prime = parity;
      if (parity) {
        for (qq = 3, end = pp, prime = true; qq <= end; end = pp / qq + 1,
             qq += 2) {
          if ((pp % qq) == 0) {
            prime = false;
            break;
          }
        }
      }
    } while (!prime && ++pp < Integer.MAX_VALUE);
    // -1 only when no prime is found below Integer.MAX_VALUE.
    return prime ? pp : -1;
  }

  /**
   * Returns the capacity of the global cache
   */
  static final int currentCapacity() {
    return instance == null ? 0 : instance.capacity;
  }

  /**
   * Removes the shutdown hook and starts it
   */
  private final void removeHook() {
    if (shutdownHook != null) {
      try {
        // A failure to remove the hook is ignored. Either way the hook thread is started here,
        // with its back-reference cleared first.
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
      } catch (Throwable ex) {
      } finally {
        shutdownHook.cacheManager = null;
        shutdownHook.start();
        shutdownHook = null;
      }
    }
  }

  /**
   * Installs the shutdown hook
   */
  private final void installHook() {
    try {
      shutdownHook = new CacheShutdownHook(this, true);
      // If registration fails, for example once shutdown has begun, removeHook starts the hook at
      // once.
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    } catch (Throwable ex) {
      removeHook();
    }
  }

  /**
   * Returns the buffer cache instance
   */
  static final CacheManager current() {
    return instance;
  }

  /**
   * Frees the current instance of the cache unless it still has a cache
   * listener; returns whether no instance remains.
   */
  static final synchronized boolean release() {
    // release and acquire share the class lock, not the instance monitor used by instance methods.
    // The instance is kept while a listener is attached.
    if (instance != null && instance.listener == null) {
      instance.removeHook();
      instance = null;
    }
    return instance == null;
  }

  /**
   * Returns the global cache, creating it if needed, grown to capacity
   */
  static final synchronized CacheManager acquire(int capacity) {
    if (instance == null) {
      instance = new CacheManager(capacity, false);
    }
    // An existing instance only grows; a smaller request leaves it unchanged.
    instance.grow(capacity);
    return instance;
  }


}
