/*
 * Keeps a connection's transaction log: it writes change records for cached blocks into a buffer
 * and reads them back to redo, undo, dump or rebuild blocks. Writers call beginTransaction first,
 * which puts down a header row (length, connection id, sequence, timestamp, prior LSN) and a NAME
 * record, then add log* records; flushLogBuffer closes the log record, starts a new header and
 * commits the blocks on dirtyList. The prior-LSN column chains each transaction's records
 * backward, and prior() and undoToSavepoint walk that chain. replayLog redoes the log after a
 * crash, tracking transactions in a table that finishTransactions or the undo passes then drain.
 * getRecord rebuilds an older or newer copy of a block for a reader's LSN window by pinning a
 * private copy and redoing or undoing records onto it.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Vector;

class TxLog
  extends Cursor {
  /**
   * Row update being gathered by applyRollback: a LOG_UPDATE creates it, and earlier DELETE and
   * UPDATE_SHORT records clear its flag bits as they supply images; undoManager.undoUpdate gets it
   * once the flags reach zero.
   */
  private PendingOp pendingRecord;
  boolean flushed;
  boolean writeMode;
  /**
   * True only while applyRollback runs under the mainLocator lock inside undoToSavepoint, so
   * isRollingBack can report it.
   */
  private boolean rollingBack;
  /**
   * Prefix length read by readPrefix into logBuffer for a LOG_PREFIX_INSERT; the matching INSERT
   * appends after it.
   */
  private int blobLength;
  /**
   * Bytes saved in logBuffer by the DELETE armed by a LOG_PREFIX_DELETE; LOG_PREFIX moves them
   * behind its own bytes.
   */
  private int prefixLength;
  /**
   * Stream offset and length from the last LOG_FILE_WRITE, handed to undoFileWrite with the SET or
   * CLEAR that follows in undo order.
   */
  private int streamLength;
  private int streamOffset;
  /**
   * Scratch space for logical undo, grown by ensureBuffer and dropped when undoToSavepoint ends.
   */
  private byte[] logBuffer;
  /**
   * Id parsed by readTableId from the last logical record; the physical record met next in undo
   * order is applied against it.
   */
  private int blockId;
  /**
   * Opcode of a logical record waiting for its physical record in applyRollback; reset to 0 once
   * that record consumes it.
   */
  private int pendingOp;
  boolean autoCommit;
  private long limitLsn;
  private boolean replaying;
  long mark;
  TxLog peer;
  /**
   * Long.MAX_VALUE while no limit is set; read and written only under the logManager lock.
   */
  private long stopLsn;
  /**
   * Transactions seen during replay, keyed by connection id and sequence; XA records can link one
   * as the branch of another.
   */
  private TxTable transactions = new TxTable();
  /**
   * True during replayLog; only then are CHECK and FIXED_UPDATEKEY records resolved to a block by
   * recordFor, and only then does redo copy CHECK images.
   */
  private boolean recovering;
  /**
   * Set while flushDirty writes a block image or while logCommit flushes, so that no further block
   * image is logged from within that flush.
   */
  private boolean flushing;
  /**
   * LSN taken from a BACKLINK for the pinned block during undo with reloading; fetchForward jumps
   * to it.
   */
  private long backlinkLsn;
  /**
   * Set when a record actually applied to the pinned or cached block; the fetch loops use it to
   * decide which LSN the copy has reached.
   */
  private boolean applying;
  /**
   * When non-null, the private block copy being rebuilt: records change only this block, nothing
   * is logged and nothing enters recordCache.
   */
  private CacheEntry pinnedRecord;
  int flags;
  /**
   * LSN of the record now in recordBuffer; next() sets it before reading.
   */
  long currentLsn;
  long prevLsn;
  /**
   * LSN this transaction's last written record got; resetHeader writes it as the prior-LSN column,
   * which chains the records backward.
   */
  long priorLsn;
  /**
   * First LSN of the transaction; undoToSavepoint stops at it when no savepoint is given, and 0
   * lets it walk to the start of the chain.
   */
  long txLsn;
  TxLog sibling;
  /**
   * Blocks looked up while redoing or undoing; exists only for the length of replayLog or
   * undoToSavepoint.
   */
  private RecordCache recordCache;
  Object lockToken;
  /**
   * Blocks changed since the last flush, linked through nextDirty; state bit 0x10 marks membership
   * so a block is linked once.
   */
  CacheEntry dirtyList;
  /**
   * Connection name as encoded by the constructor; beginTransaction copies it into each NAME
   * record.
   */
  private byte[] nameBytes;
  private HeaderElement headerElement;
  private static Column[] logColumns;
  LogManager logManager;
  boolean savepointMode;
  private BlobLocator blockManager;
  DataStoreConnection connection;
  int txId;
  /**
   * LSN of the next record to read; 0 or below means there is none.
   */
  private long position;
  /**
   * buffer index of the 3-byte body-length prefix of the open log record; writeBlockHeader fills
   * it in.
   */
  private int headerStart;
  private int flushStart;
  /**
   * First body byte of the open log record; bufferPos beyond it means records are pending.
   */
  private int recordStart;
  private boolean logEnabled;
  private boolean skipUnknown;
  /**
   * Set once undo meets ACTION_COMPLETE; after that a FIXED_UPDATEKEY undo finds its target by key
   * search.
   */
  private boolean actionComplete;
  /**
   * While false during recovery, or while false with autoCommit, an ACTION_COMPLETE met by undo
   * throws BAD_TX_STATE.
   */
  private boolean committing;
  /**
   * End of the body of the log record in recordBuffer; the per-record walks stop there.
   */
  int bufferEnd;
  byte[] recordBuffer;
  CursorSlot slot;
  /**
   * rowSize minus the 3-byte length prefix; every writer flushes first if its record would pass
   * this.
   */
  private int maxRecordSize;
  /**
   * Smallest position passed to markTouched since the bitmap was last taken.
   */
  private int minModified;
  /**
   * Touched positions as bits, one lazily made 128-byte chunk per 1024 positions.
   */
  private byte[][] touchedBitmap;

  private static final int BITMAP_SPAN = 1024;
  /**
   * 128 bytes hold 1024 bits, so one chunk covers exactly one BITMAP_SPAN.
   */
  private static final int BITMAP_BYTES = 128;

  /**
   * True for any connection mode other than 1.
   */
  final boolean isMultiUser() {
    return connection.connectionMode != 1;
  }

  /**
   * Prints each record of a log-record body from offset on, stepping by recordSize until a record
   * ends exactly at bufferEnd, and returns the offset of the last record. Records that recordBlock
   * ties to a block print the block and their fields; the rest print their id or LSN. A COMMIT
   * clears tx.lastLsn so dumpTransaction does not report that transaction as unfinished.
   */
  private int dumpRecords(PrintStream out, byte[] buffer, int offset,
                          TxRecord tx) {
    for (; ; ) {
      int size = recordSize(buffer, offset);

      out.print(" " + opName(buffer, offset) + " length:  " + size);

      int blockId = recordBlock(buffer, offset);
      if (blockId != -1) {
        out.print(" block:  " + blockId);
        switch (buffer[offset]) {
          case 1: {
            int rowLength = size - 9;
            out.println(" off:  " + getRecordLength(offset));
            break;
          }

          case 2:
            out.println(" off:  " + getRecordLength(offset));
            break;

          case 3: {
            int rowLength = size - 9;
            out.println();
            break;
          }

          case 4:
            out.println(" off:  " + getRecordLength(offset));
            break;

          case 7:
            out.print(" off:  " +
                      Packer.unpackShort(buffer, offset + 1 + 4));
            out.println(" count:  " +
                        Packer.unpackInt(buffer, offset + 1 + 4 + 2));
            break;

          case 8:
            out.print(" off:  " +
                      Packer.unpackShort(buffer, offset + 1 + 4));
            out.println(" new byte:  0x" +
                        Integer.toHexString(buffer
                                            [offset + 1 + 4 + 2 + 1] & 0xFF));
            break;

          case 9:
            out.print(" off:  " +
                      Packer.unpackShort(buffer, offset + 1 + 4));
            out.println(" new short:  0x" +
                        Integer.toHexString(Packer.unpackShort(buffer,
                offset + 1 + 4 + 2 + 2)));
            break;

          case 10:
          case 45:
            out.print("  off:  " +
                      Packer.unpackShort(buffer, offset + 1 + 4));
            out.println(" new int:  0x" +
                        Integer.toHexString(Packer.unpackInt(buffer,
                offset + 1 + 4 + 2 + 4)));
            break;

          case 11:
            out.print(" off:  " +
                      Packer.unpackShort(buffer, offset + 1 + 4));
            out.println(" new long:  0x" +
                        Long.toHexString(Packer.unpackLong(buffer,
                offset + 1 + 4 + 2 + 8)));
            break;

          case 13:
          case 14:
          case 15:
          case 16:
          case 22:
            out.println();
            break;

          case 19:
            BlockLog.dump(out, null, buffer, offset, size);
            break;

          default:
            break;
        }
      }
      else {
        switch (buffer[offset] & 0xFF) {
          case 5:
          case 6:
            out.println(" block:  " + Packer.unpackInt(buffer, offset + 1));
            break;

          case 12:
          case 17:
          case 18:
          case 24:
          case 25:
          case 27:
          case 28:
          case 29:
          case 30:
          case 31:
          case 32:
          case 33:
          case 34:
          case 35:
          case 36:
          case 37:
          case 38:
          case 39:
          case 40:
          case 41:
          case 42:
          case 43:
          case 44:
            out.println();
            break;

          case 21:
            // BACKLINK is opcode, block id and the block's 8-byte LSN: 13 bytes.
            out.println(" block:  " + Packer.unpackInt(buffer, offset + 1) +
                        " lsn:  " + Long.toHexString(Packer.unpackLong(buffer,
              offset + 1 + 4)));
            break;

          case 23:
            tx.lastLsn = 0L;
            out.println();
            break;

          default:
            break;
        }
      }
      if (offset + size == bufferEnd)
        return offset;
      offset += size;
    }
  }

  /**
   * Prints the header of the record just read and matches it to a transaction in recovered. A
   * record whose prior LSN is 0 opens a transaction, since beginTransaction sets priorLsn to 0, so
   * an older entry with the same ids is reported and replaced. Any other record advances the
   * entry's lastLsn. The NAME record that opens a body gives the transaction its name once.
   */
  private final void dumpRecord(TxTable recovered, PrintStream out) {
    TxRecord tx = null;
    int length = getColumn(0).getInt();
    int conId = getColumn(1).getInt();
    int txId = getColumn(2).getInt();
    long txLsn = getColumn(4).getLong();
    Variant varTimestamp = getColumn(3);
    long timeStamp;
    if (varTimestamp.isNull())
      timeStamp = 0L;
    else
      timeStamp = varTimestamp.getLong();

    if (recovered != null) {
      tx = recovered.find(conId, txId);
      if (tx != null) {
        if (txLsn == 0) {
          dumpTransaction(out, tx);
          recovered.remove(conId, txId);
          tx = null;
        }
        else
          tx.lastLsn = currentLsn;
      }
    }
    if (tx == null) {
      tx = new TxRecord();
      tx.connectionId = conId;
      tx.sequence = txId;
      tx.timestamp = timeStamp;
      tx.firstLsn = currentLsn;
      recovered.add(tx);
    }

    out.print("LSN:  0x" + Long.toHexString(currentLsn));
    out.print(" Length:  " + length);
    out.print(" con:" + conId + " tx:" + txId);

    if (timeStamp != 0)
      out.print(" Timestamp:  " + new Timestamp(timeStamp));
    out.print(" Prior record:  0x" + Long.toHexString(getColumn(4).getLong()));
    // The body starts 3 bytes past column 5, after the length prefix written by writeBlockHeader.
    int offset = keyElements[5].offset + 3;

    if ( (recordBuffer[offset] & 0xFF) == 20 && tx.name == null)
      tx.name = readName(recordBuffer, offset);
    if (tx.name != null)
      out.println(" name:" + tx.name);
    else
      out.println();
    dumpRecords(out, recordBuffer, offset, tx);
  }

  /**
   * Reports only entries whose lastLsn is still set; a COMMIT seen by dumpRecords zeroes it.
   */
  private final void dumpTransaction(PrintStream out, TxRecord tx) {
    if (tx.lastLsn != 0) {
      out.println();
      out.println(
        "Transaction did not complete.  " + "con:" + tx.connectionId +
        " tx: " + tx.sequence + " name:" + tx.name + " LSN:" +
        Long.toHexString(tx.firstLsn) + " " + (new Timestamp(tx.timestamp)));
      out.println();
    }
  }

  /**
   * Prints every record from the one straddling endLsn to the end of the log, then lists
   * transactions that never committed. stopLsn is held at endLsn for the dump, and the finally
   * block restores the read position and lifts the limit even when a read fails.
   */
  final void dumpLog(PrintStream out, long endLsn) {
    // save current position - restore after we're done
    long nlsn = position;
    TxTable recovered = new TxTable();
    try {
      synchronized (logManager) {
        stopLsn = endLsn;
      }
      long max = logManager.getEndLsn();
      goToLsn(logManager.getFileStart(endLsn));
      // next() loads a record and moves position past it, so this loop leaves loaded the last
      // record whose successor starts at or after endLsn.
      next();
      while (position < endLsn && position < max) {
        next();
      }

      dumpRecord(recovered, out);
      // scan through log to end
      while (position < max) {
        next();
        dumpRecord(recovered, out);
      }

      // write out info on transactions never commited
      for (TxRecord tx = recovered.head; tx != null; tx = tx.next) {
        dumpTransaction(out, tx);
      }
    }
    finally {
      position = nlsn;
      stopLsn = Long.MAX_VALUE;
    }
  }

  final long getStopLsn() {
    synchronized (logManager) {
      return stopLsn;
    }
  }

  /** Keeps the log from lsn on while this log reads for a read-only transaction. */
  final void setStopLsn(long lsn) {
    synchronized (logManager) {
      stopLsn = lsn;
    }
  }

  /**
   * Returns the smallest first LSN among prepared transactions, or 0 when there is none; for
   * example prepared entries starting at 0x200 and 0x180 give 0x180.
   */
  final long minActiveLsn() {
    TxRecord list = transactions.head;
    long min = Long.MAX_VALUE;
    for (; list != null; list = list.next) {
      if (list.isPrepared() && list.firstLsn < min)
        min = list.firstLsn;
    }
    return min == Long.MAX_VALUE ? 0L : min;
  }

  /**
   * Drains the transaction table after recovery: each entry is removed before it is handled, so
   * the continue cannot loop on it. A connection is recovered for every entry, but only heuristic
   * commit or rollback (28, 29) and PREPARE (41) go on to be restored; a prepared one is marked
   * active and its logged locks are passed along.
   */
  final void finishTransactions(DataStore store) {
    while (transactions.head != null) {
      TxRecord chain = transactions.head;
      transactions.remove(chain.connectionId, chain.sequence);

      DataStoreConnection fileHandler = store.recoverConnection(chain.name,
          chain.connectionId, chain.sequence);
      Vector vector = null;
      switch (chain.xaOp) {
        case 28:
        case 29:
          break;

        case 41:
          fileHandler.markTransactionActive();
          vector = chain.locks;
          break;

        default:
          continue;
      }

      // The recovered connection's log continues that transaction's chain, and this log starts a
      // fresh header for its own next records.
      fileHandler.txLog.setTransaction(chain);
      resetHeader();
      XATx.restore(fileHandler, chain, vector);
    }
    transactions.head = null;
  }

  /**
   * Points this log at a recovered transaction so that new records chain after tx.priorLsn under
   * its ids; the timestamp column is cleared before resetHeader writes the header.
   */
  final void setTransaction(TxRecord tx) {
    txId = tx.sequence;
    txLsn = tx.firstLsn;
    priorLsn = tx.priorLsn;
    prevLsn = tx.lastLsn;
    rowVariants[3].setUnassignedNull();
    rowVariants[1].setInt(tx.connectionId);
    rowVariants[2].setInt(txId);
    resetHeader();
  }

  /**
   * Rolls one transaction back under its own ids: the new header and NAME record chain after
   * tx.lastLsn, and txLsn 0 lets undoToSavepoint walk the whole chain. shutdown picks logical undo
   * through applyRollback over block-level undoRecord.
   */
  private void undoTransaction(TxRecord tx, boolean shutdown) {
    connection.connectionId = tx.connectionId;
    beginTransaction(tx.sequence, tx.connectionId);
    priorLsn = tx.lastLsn;
    txLsn = 0L;
    rollbackToSavepoint(null, tx.lastLsn, shutdown);
  }

  /**
   * Undoes every transaction of the chain, then restores the connection's
   * ids and starts a new header for them.
   */
  void undoTransactions(TxRecord chain) {
    int id = connection.connectionId;
    int seq = connection.txSequence;
    try {
      for (TxRecord next = chain; next != null; next = next.branch) {
        connection.connectionId = next.connectionId;
        beginTransaction(next.sequence, next.connectionId);
        priorLsn = next.priorLsn;
        txLsn = next.firstLsn;
        rollbackToSavepoint(null, next.priorLsn, !next.physicalUndo);
      }
    }
    finally {
      connection.connectionId = id;
      connection.txSequence = seq;
      beginTransaction(seq, id);
    }
  }

  /**
   * The entry leaves the table only after its undo returns, so a failed undo leaves it in place.
   */
  private final void undoAndRemove(TxRecord tx, boolean shutdown) {
    undoTransaction(tx, shutdown);
    transactions.remove(tx.connectionId, tx.sequence);
  }

  /**
   * On shutdown, logically rolls back each transaction with logged records that is not prepared;
   * streams and the directory are closed even when an undo fails.
   */
  final void closeRecords() {
    try {
      for (TxRecord chain = transactions.head; chain != null; chain = chain.next) {
        if (chain.lastLsn != 0 && !chain.isPrepared()) {
          connection.beginTransaction();
          undoAndRemove(chain, true);
        }
      }
    }
    finally {
      connection.closeStreams();
      connection.dataStore.closeDirectory();
    }
  }

  final boolean hasTransactions() {
    return transactions.head != null;
  }

  /**
   * Crash recovery in three passes. First every record from nlsn to endLsn is redone, its
   * transaction registered with its latest LSN and the touched blocks committed at that LSN. Then
   * unprepared transactions are undone block by block; one that meets ACTION_COMPLETE throws
   * BAD_TX_STATE, keeps its entry with lastLsn cut back, and gets an ACTION_COMPLETE logged. A
   * third pass with committing set undoes those still open that are physicalUndo or run without
   * autoCommit.
   */
  final void replayLog(long nlsn, long endLsn) {
    pinnedRecord = null;
    goToLsn(nlsn);
    next();

    int connectionId = connection.connectionId;
    replaying = true;
    replaying = false;
    limitLsn = endLsn;

    try {
      recordCache = new RecordCache();
      recovering = true;
      if (position > 0 && position <= endLsn) {
        // replay the log up to end - make sure each transaction is in use table
        for (; ; ) {
          int conId = getColumn(1).getInt();
          int txId = getColumn(2).getInt();

          TxRecord tx;
          if (transactions == null ||
              (tx = transactions.find(conId, txId)) == null) {
            tx = new TxRecord();
            tx.connectionId = conId;
            tx.sequence = txId;
            tx.firstLsn = currentLsn;
            transactions.add(tx);
          }
          tx.lastLsn = currentLsn;
          // Redo begins at the first body record, 3 bytes past column 5.
          redoRecord(keyElements[5].offset + 3);
          // Commits blocks changed by this record before the next one is read, so a block's LSN
          // never runs ahead of the record that changed it.
          flushDirty(currentLsn);
          if (position >= endLsn)
            break;
          next();
        }
      }
      replaying = false;
      releaseCache();

      committing = false;
      for (TxRecord chain = transactions.head; chain != null; chain = chain.next) {
        try {
          if (!chain.isPrepared()) {
            undoAndRemove(chain, false);
            // undoAndRemove has already dropped the entry; lastLsn 0 keeps it out of the third
            // pass.
            chain.lastLsn = 0L;
          }
        }
        catch (TxException te) {
          // Any failure other than an action stopped mid-way is passed on.
          if (te.getErrorCode() != TxException.BAD_TX_STATE)
            throw te;
          if (position <= chain.lastLsn)
            chain.lastLsn = position;
          logActionComplete();
        }
      }

      connection.storageManager.process(connection, 4);
      committing = true;

      for (TxRecord chain = transactions.head; chain != null; chain = chain.next) {
        // Only entries that hit BAD_TX_STATE still have lastLsn set here; with committing now
        // true, their undo gets past ACTION_COMPLETE.
        if (chain.lastLsn != 0 && (chain.physicalUndo || !autoCommit) &&
            !chain.isPrepared()) {
          undoAndRemove(chain, false);
        }
      }
    }
    finally {
      replaying = false;
      releaseCache();
      committing = false;
      recovering = false;
      connection.connectionId = connectionId;
    }
    connection.storageManager.process(connection, 4);
  }

  private final void releaseCache() {
    if (recordCache != null) {
      recordCache.clear();
      recordCache = null;
    }
  }

  final long getTxLsn() {
    synchronized (logManager) {
      return txLsn;
    }
  }

  /**
   * Builds a copy of block id as seen by loc's LSN window [startLsn, endLsn]. From the cache
   * bucket it picks the best version: one inside the window beats one outside it, a newer one wins
   * inside the window, and outside it the nearest by distance d wins. The version is copied into a
   * new entry and then rolled forward with fetchBackward or back with fetchForward. Entries with
   * flag bit 4 are skipped, and the new copy carries that bit until it is filled, so concurrent
   * lookups ignore unfinished copies.
   */
  private final CacheEntry lookupRecord(int id, BlobLocator loc, SaveContext save) {
    CacheManager buffers = loc.cache;
    BlobLocator locator = ( (CacheOwner) loc).locator;
    CacheEntry bestRecord = null;
    CacheEntry t = null;
    long newestLsn = 0L;
    long bestLsn = 0L;
    long distance = 0L;
    boolean found = false;
    CacheOwner from = null;
    boolean fetch = false;
    long current = logManager.getEndLsn();

    synchronized (buffers) {
      for (CacheEntry u = buffers.bucketFor(id); u != null; u = u.next) {
        if (u.key == id && u.owner.locator == locator &&
            (u.flags & 4) == 0 &&
            (u.owner == locator || (u.state & 0x40) == 0)) {
          // Each version's LSN sits in data bytes 1 to 8.
          long lsn = Packer.unpackLong(u.data, 1);
          if (lsn > newestLsn) {
            newestLsn = lsn;
          }

          // Only versions whose upper 32 LSN bits are at least those of loc.startLsn are
          // considered, and the main owner's, which is current whatever its LSN.
          boolean available = u.owner == locator || lsn >> 32 >= loc.startLsn >> 32;
          if (available) {
            boolean owned = lsn >= loc.startLsn && lsn <= loc.endLsn;
            long d;
            if (lsn < loc.startLsn) {
              // An older version held by another owner is dropped when its gap to startLsn is at
              // least a quarter of its distance to the log end: with end 1000, lsn 600 and
              // startLsn 800 the gap is 200 and (1000-600)/4 is 100, so it is dropped.
              if (u.owner != locator && loc.startLsn - lsn >= (current - lsn) / 4) {
                available = false;
                d = Long.MAX_VALUE;
              }
              else {
                // base keeps the upper 32 bits of lsn and adds a quarter of the low 32 bits read
                // as a signed int; for 0x1_0000_0400 that is 0x1_0000_0100.
                long base = (lsn & ~0xffffffffL) + (int) lsn / 4;
                d = loc.startLsn - base;
              }
            }
            else
              d = lsn - loc.startLsn;

            boolean newBest;
            if (!available)
              newBest = false;
            else if (bestLsn == 0)
              newBest = true;
            else if (owned)
              newBest = found ? lsn > bestLsn : true;
            else if (found)
              newBest = false;
            else
              newBest = d < distance;

            // A version with bit 0x10 in data[9] is taken only when it is newer than endLsn or
            // belongs to the main locator.
            if (newBest &&
                ( (u.data[9] & 0x10) == 0 || lsn > loc.endLsn || u.owner == locator)) {
              bestLsn = lsn;
              bestRecord = u;
              distance = d;
              found = true;
              from = u.owner;
            }
          }
        }
      }

      if (bestRecord != null) {
        // Bit 0x10 is held on the source only while allocEntry builds the copy.
        bestRecord.flags |= 0x10;
        t = buffers.allocEntry(id, locator.fileStore.blockSize, loc, save);
        bestRecord.flags &= ~0x10;

        t.state |= 8;
        t.flags |= 4;
        ( (CacheOwner) loc).base = bestRecord.owner;
        bestRecord.flags |= 1;

        // When the source can be released at once, the new entry already holds the data and its
        // LSN is read back from it.
        if (buffers.tryRelease(bestRecord, -1)) {
          bestLsn = Packer.unpackLong(t.data, 1);
          bestRecord = t;
          t = null;
        }
      }
    }

    if (t != null) {
      int retry = 0;
      while (true) {
        boolean ready;
        synchronized (buffers) {
          // Spins until the copy has lost flag bit 4, or the source can be released with -2 while
          // the same owner still holds it; every tenth try sleeps 10 ms, the rest yield.
          ready = !((t.flags & 4) != 0 &&
                    (bestRecord.context == null || (bestRecord.owner != from ||
                                                        !buffers.tryRelease(bestRecord, -2))));
        }
        if (ready) {
          bestLsn = Packer.unpackLong(t.data, 1);
          bestRecord = t;
          break;
        }

        retry++;
        if (retry % 10 == 0) {
          try {
            Thread.sleep(10L);
          }
          catch (InterruptedException ex) {
          }
          continue;
        }
        Thread.yield();
      }
    }
    else if (bestRecord == null) {
      // Nothing cached: the block is loaded from storage, and its own LSN becomes both the best
      // and the newest known.
      bestRecord = loc.loadRecord(id, save);
      bestRecord.state |= 8;
      bestLsn = Packer.unpackLong(bestRecord.data, 1);
      newestLsn = bestLsn;
      bestRecord.address = bestLsn;
      fetch = true;
    }

    long accessLsn = bestRecord.address;
    if (bestLsn > newestLsn)
      newestLsn = bestLsn;
    // needn't refresh if clone current and not in another loader's cache
    if (bestLsn == newestLsn && bestLsn < loc.startLsn && from == locator) {
      bestRecord.state &= ~0x48;
      return bestRecord;
    }

    if (bestLsn < loc.startLsn) {
      // An older copy is returned unchanged when it comes from the main locator, was just loaded,
      // or its address already reaches startLsn; otherwise it is rolled forward to startLsn.
      if (from == locator || fetch || accessLsn >= loc.startLsn) {
        if (bestRecord.address < loc.startLsn)
          bestRecord.address = loc.startLsn;
        bestRecord.state &= ~0x48;
        return bestRecord;
      }
      fetchBackward(bestRecord, bestLsn, loc.openTxs, loc.startLsn);
    }
    else {
      // A version inside the window whose writer was not open at the window's start is visible as
      // it stands.
      if (bestLsn < loc.endLsn) {
        goToLsn(bestLsn);
        next();
        if (loc.openTxs.find(getColumn(1).getInt(), getColumn(2).getInt()) == null) {
          bestRecord.state &= ~0x48;
          return bestRecord;
        }
      }
      fetchForward(bestRecord, bestLsn, loc.openTxs, loc.startLsn, loc.endLsn);
    }
    bestRecord.state &= ~0x48;
    return bestRecord;
  }

  /**
   * Synchronized on this log, so one fetch at a time uses the shared read position. Reached while
   * a block is pinned, it clears the pin for the nested lookup, then restores the pin and reloads
   * the record at the saved currentLsn so that recordBuffer again holds the record the outer fetch
   * was working on.
   */
  final synchronized CacheEntry getRecord(int id, BlobLocator loc, SaveContext save) {
    if (pinnedRecord != null) {
      CacheEntry rd = pinnedRecord;
      long nlsn = position;
      long clsn = currentLsn;
      pinnedRecord = null;
      try {
        return lookupRecord(id, loc, save);
      }
      finally {
        pinnedRecord = rd;
        position = clsn;
        next();
      }
    }
    return lookupRecord(id, loc, save);
  }

  /**
   * Undoes, on the pinned copy t, the log records from lsn down toward newBase. Only records at or
   * past limit, or written by a transaction in txs, are undone. At the end the block's LSN field
   * is set to the last position reached. A block whose last record is the one at newBase (the
   * first after a read-only transaction's start) has that record undone too.
   */
  private final void fetchForward(CacheEntry t, long lsn, TxTable txs, long newBase,
                                  long limit) {
    long lastLsn = 0L;
    if (lsn >= newBase) {
      try {
        pinnedRecord = t;
        // Loads the record at lsn into recordBuffer, then points position back at lsn for the
        // walk.
        goToLsn(lsn);
        next();
        goToLsn(lsn);
        int seq = getColumn(2).getInt();
        backlinkLsn = 0L;

        do {
          seq = getColumn(2).getInt();
          // Only records written at or after limit, or by a transaction still open at the window's
          // start, are undone.
          if (position >= limit ||
              txs != null && txs.find(getColumn(1).getInt(), seq) != null) {
            applying = false;
            undoRecord(keyElements[5].offset + 3);
          }
          loadNext();

          if (position > 0) {
            if (applying) {
              // t.address follows the last position where a record actually changed the copy.
              t.address = position;
            }
            lastLsn = position;
          }
          // A BACKLINK for this block sends the walk straight to the logged LSN, unless that lies
          // before the window.
          if (backlinkLsn != 0 && applying) {
            if (backlinkLsn < newBase)
              break;
            goToLsn(backlinkLsn);
            next();
            goToLsn(backlinkLsn);
            backlinkLsn = 0L;
          }
        }
        while (position >= newBase);
        if (lastLsn > 0)
          Packer.packLong(t.data, 1, lastLsn);
      }
      finally {
        pinnedRecord = null;
      }
    }
  }

  /**
   * Decodes column id of the loaded record into its shared RowVariant; the returned Variant is
   * reused, so read it before the next call.
   */
  private final Variant getColumn(int id) {
    keyElements[id].readValue(keyElements[id].offset, rowVariants[id]);
    return rowVariants[id];
  }

  /**
   * Rolls the pinned copy t forward with redo, up to limit or until the first record of a
   * transaction that was open at the window's start. The copy's LSN field is set to the last
   * record that actually applied, and t.address records how far the copy is valid.
   */
  private final void fetchBackward(CacheEntry t, long lsn, TxTable txs,
                                   long limit) {
    long lastLsn = 0L;

    try {
      pinnedRecord = t;
      // When the copy's address is at or past lsn, the record at address is read and skipped so
      // redo starts after it; otherwise redo starts with the record at lsn.
      if (lsn > t.address)
        goToLsn(lsn);
      else
        goToLsn(t.address);
      if (lsn <= t.address)
        next();

      scan: {
        if (position < limit) {
          next();
          int seq = getColumn(2).getInt();
          if (position <= limit) {
            boolean more;
            do {
              seq = getColumn(2).getInt();
              TxRecord tx;
              // A record from a transaction open at the window's start, and at or after its first
              // LSN, must stay invisible, so the walk ends without reaching limit.
              if (txs != null &&
                  (tx = txs.find(getColumn(1).getInt(), seq)) != null &&
                  tx.firstLsn <= currentLsn) {
                if (lastLsn != 0)
                  t.address = lastLsn;
                break scan;
              }
              redoRecord(keyElements[5].offset + 3);
              if (applying)
                lastLsn = currentLsn;
              if (position < limit)
                more = next();
              else
                more = false;
            }
            while (more);
            // Every record up to limit is applied, so the copy is now valid up to limit.
            t.address = limit;
          }
        }
      }
      if (lastLsn != 0)
        Packer.packLong(t.data, 1, lastLsn);
    }
    finally {
      pinnedRecord = null;
    }
  }

  /**
   * Gives nloc an empty window at the connection's current log offset, in which only the
   * connection's own running transaction is open.
   */
  static final void initRecord(DataStoreConnection connection, BlobLocator loc,
                               BlobLocator sloc, BlobLocator nloc) {
    long lsn = connection.logOffset;
    nloc.startLsn = lsn;
    nloc.endLsn = lsn;
    nloc.openTxs.head = null;
    TxRecord tx = new TxRecord();
    tx.connectionId = connection.connectionId;
    tx.sequence = connection.txSequence;
    tx.firstLsn = lsn;
    nloc.openTxs.add(tx);
  }

  /**
   * Returns the smallest marked position and drops the bitmap, or -1 when nothing has been marked
   * since the last call.
   */
  final int takeMinModified() {
    if (touchedBitmap != null) {
      touchedBitmap = null;
      return minModified;
    }
    return -1;
  }

  /**
   * Position 2050 maps to chunk 2, offset 2, byte 0 and bit 2; a chunk that was never made reads
   * as untouched.
   */
  final boolean isTouched(int position) {
    if (touchedBitmap != null) {
      int blockId = position / BITMAP_SPAN;
      if (touchedBitmap.length > blockId && touchedBitmap[blockId] != null) {
        int blockOffset = position - (blockId * BITMAP_SPAN);
        int index = blockOffset / 8;
        return (touchedBitmap[blockId][index] & (1 << (blockOffset % 8))) != 0;
      }
    }
    return false;
  }

  /**
   * The first mark registers this log with the undo manager. The chunk array grows to blockId+1
   * and keeps the old chunks; for example marking 5000 with two chunks grows it to five and sets
   * bit 0 of byte 110 in chunk 4.
   */
  final void markTouched(int position) {
    int blockId = position / BITMAP_SPAN;
    int blockOffset = position - (blockId * BITMAP_SPAN);
    int index = blockOffset / 8;

    if (touchedBitmap == null) {
      minModified = position;
    }
    else if (position < minModified) {
      minModified = position;
    }

    if (touchedBitmap == null || touchedBitmap.length <= blockId) {
      byte[][] temp = new byte[blockId + 1][];
      if (touchedBitmap == null) {
        connection.dataStore.undoManager.register(this);
      }
      else {
        System.arraycopy(touchedBitmap, 0, temp, 0, touchedBitmap.length);
      }
      touchedBitmap = temp;
    }
    if (touchedBitmap[blockId] == null) {
      touchedBitmap[blockId] = new byte[BITMAP_BYTES];
    }

    touchedBitmap[blockId][index] |= (1 << (blockOffset % 8));
  }

  /**
   * Walks this transaction's chain backward from lsn with prior() and undoes each record, stopping
   * once position falls to the savepoint LSN (txLsn when savepoint is null) or to 0. With records
   * at 0x700, 0x600 and 0x500 and a savepoint at 0x500, 0x700 and 0x600 are undone and 0x500 is
   * kept.
   */
  final void undoToSavepoint(Savepoint savepoint, long lsn,
                             boolean undoTables) {
    if (recordCache != null)
      releaseCache();

    recordCache = new RecordCache();
    actionComplete = false;
    try {
      // Loads the record at lsn, then resets position so prior() can read its prior-LSN column.
      goToLsn(lsn);
      next();
      goToLsn(lsn);

      savepointMode = true;
      long saveLsn = txLsn;
      if (savepoint != null) {
        saveLsn = savepoint._lsn;
      }
      while (saveLsn < position && position != 0) {
        int offset = keyElements[5].offset + 3;
        if (undoTables) {
          rollingBack = true;
          // a record's changes are undone in one step of the pages, as they were made: no read of
          // others meets the row an UPDATE took out and its undo has not put back yet
          synchronized (connection.dataStore.mainLocator) {
          // Logical undo through the undo manager; undoRecord otherwise restores the bytes block
          // by block and logs compensating records.
          applyRollback(offset);
          }
          rollingBack = false;
        }
        else
          undoRecord(offset);
        prior();
      }
    }
    finally {
      rollingBack = false;
      logBuffer = null;
      releaseCache();
      savepointMode = false;
    }
  }

  final boolean isRollingBack() {
    return rollingBack;
  }

  /**
   * Block-level undo leaves compensating records in the buffer, so they are flushed before the
   * COMMIT record ends the rollback.
   */
  final void rollbackToSavepoint(Savepoint savepoint, long lsn,
                                 boolean undoTables) {
    undoToSavepoint(savepoint, lsn, undoTables);
    if (!undoTables)
      flushLogBuffer();
    logCommit();
  }

  final boolean supportsRollback() {
    return true;
  }

  /**
   * Names each opcode for the dump; 26 and unknown values give null.
   */
  private String opName(int op) {
    switch (op) {
      case 1:
        return "INSERT";
      case 2:
        return "DELETE";
      case 3:
        return "SET";
      case 4:
        return "CLEAR";
      case 5:
        return "ALLOC_BLOCK";
      case 6:
        return "DELETE_BLOCK";
      case 7:
        return "INC_INT";
      case 8:
        return "UPDATE_BYTE";
      case 9:
        return "UPDATE_SHORT";
      case 10:
        return "UPDATE_INT";
      case 11:
        return "LOG_UPDATE_LONG";
      case 12:
        return "ACTION_COMPLETE";
      case 13:
        return "INC_ROWCOUNT";
      case 14:
        return "DEC_ROWCOUNT";
      case 15:
        return "INC_NEXTROW";
      case 16:
        return "DEC_NEXTROW";
      case 17:
        return "ADDKEY";
      case 18:
        return "DELETEKEY";
      case 19:
        return "FIXED_UPDATEKEY";
      case 20:
        return "NAME";
      case 21:
        return "BACKLINK";
      case 22:
        return "CHECK";
      case 23:
        return "COMMIT";
      case 24:
        return "BACKLENGTH";
      case 25:
        return "STREAMLOCK";
      case 27:
        return "XA_FORGET";
      case 28:
        return "XA_HEURISTIC_COMMIT";
      case 29:
        return "XA_HEURISTIC_ROLLBACK";
      case 30:
        return "LOG_INSERT";
      case 31:
        return "LOG_DELETE";
      case 32:
        return "LOG_UPDATE";
      case 33:
        return "LOG_PREFIX_INSERT";
      case 34:
        return "LOG_PREFIX_DELETE";
      case 35:
        return "LOG_PREFIX";
      case 36:
        return "LOG_APPEND_BLOCK";
      case 37:
        return "LOG_PHYS_UNDO";
      case 38:
        return "LOG_FILE_WRITE";
      case 39:
        return "LOG_NEW_STREAM";
      case 40:
        return "XA_END";
      case 41:
        return "XA_PREPARE";
      case 42:
        return "XA_COMMIT";
      case 43:
        return "XA_ROLLBACK";
      case 44:
        return "ROWLOCK";
      case 45:
        return "LOG_UPDATE_INT";
      default:
        return null;
    }
  }

  private String opName(byte[] b, int offset) {
    return opName(b[offset] & 0xff);
  }

  /**
   * Returns the byte length of the record at offset from its opcode and length fields. INSERT,
   * DELETE, SET and CLEAR are opcode, block, 2-byte length, 2-byte offset and data: length+9.
   * ADDKEY and DELETEKEY are length+7, and FIXED_UPDATEKEY is 13 plus the key length plus the
   * stored image length, which holds both images. Packed ints take the low 5 bits of their first
   * byte plus 1. An unknown opcode gives 0.
   */
  private final int recordSize(byte[] b, int offset) {
    switch (b[offset] & 0xFF) {
      case 1:
      case 2:
      case 3:
      case 4:
        return Packer.unpackShort(b, offset + 1 + 4) + 9;

      case 5:
      case 6:
        return 5;

      case 7:
        return 11;

      case 8:
        return 9;

      case 9:
        return 11;

      case 10:
      case 45:
        return 15;

      case 11:
        return 23;

      case 12:
        return 1;

      case 13:
      case 14:
      case 15:
      case 16:
        return 5;

      case 17:
      case 18:
        return Packer.unpackShort(b, offset + 1 + 4) + 7;

      case 19:
        return 13 + Packer.unpackShort(b, offset + 1 + 4) +
          Packer.unpackShort(b, offset + 1 + 4 + 2);

      case 20:
        // NAME is opcode, 2-byte length and the name bytes.
        return Packer.unpackShort(b, offset + 1) + 3;

      case 21:
        return 13;

      case 22:
        return 7 + Packer.unpackShort(b, offset + 1 + 4);

      case 23:
        return 1;

      case 24:
        return 3;

      case 25: {
        // STREAMLOCK skips three packed ints and a flag byte, then adds the 2-byte name length, as
        // logNameRecord writes them.
        int ioffset = 1;
        ioffset += (b[offset + ioffset] & 31) + 1;
        ioffset += (b[offset + ioffset] & 31) + 1;
        ioffset += (b[offset + ioffset] & 31) + 1;
        ioffset++;
        return ioffset + Packer.unpackShort(recordBuffer, offset + ioffset) + 2;
      }

      case 27:
      case 28:
      case 29:
      case 40:
      case 42:
      case 43:
        // XA records are opcode, 2-byte xid length and xid.
        return 3 + Packer.unpackShort(b, offset + 3 - 2);

      case 30:
        return 1 + (b[offset + 1] & 31) + 1;

      case 31:
      case 34:
        return 1 + (b[offset + 1] & 31) + 1;

      case 32: {
        // LOG_UPDATE holds two packed ints, a flag byte and a packed row key.
        int ioffset = 1;
        ioffset += (b[offset + ioffset] & 31) + 1;
        ioffset += (b[offset + ioffset] & 31) + 1;
        ioffset++;
        return ioffset + ((b[offset + ioffset] & 31) + 1);
      }

      case 33: {
        int start = offset;
        offset++;
        int pos = offset + ((b[offset] & 31) + 1);
        return pos + ((recordBuffer[pos] & 0xFF) + 1) - start;
      }

      case 35:
        // LOG_PREFIX is opcode, one length byte and that many bytes.
        return 2 + (b[offset + 1] & 0xFF);

      case 36: {
        int start = offset;
        offset++;
        int pos = offset + ((b[offset] & 31) + 1);
        return pos + ((b[pos] & 31) + 1) - start;
      }

      case 37:
        return 1;

      case 38: {
        int ioffset = 1;
        ioffset += (b[offset + ioffset] & 31) + 1;
        ioffset += (b[offset + ioffset] & 31) + 1;
        return ioffset + ((b[offset + ioffset] & 31) + 1);
      }

      case 39:
        return 1;

      case 41:
        // PREPARE adds the connection-state byte after the xid, one more than the other XA
        // records.
        return 4 + Packer.unpackShort(b, offset + 3 - 2);

      case 44: {
        int ioffset = 1;
        return ioffset + ((b[offset + ioffset] & 31) + 1) + 1;
      }

      default:
        return 0;
    }
  }

  /**
   * While a copy is pinned, only that block resolves; changes to any other block are skipped.
   */
  private final CacheEntry findRecordById(int id) {
    if (pinnedRecord != null) {
      if (id == pinnedRecord.key)
        return pinnedRecord;
      return null;
    }
    CacheEntry u;
    synchronized (recordCache) {
      u = recordCache.get(blockManager, id);
    }
    return u;
  }

  /**
   * Returns the block a record changes, stored at offset 1, or -1; ALLOC_BLOCK, DELETE_BLOCK and
   * BACKLINK also hold an id there but count as non-block records, so the dump prints them in its
   * second branch.
   */
  private final int recordBlock(byte[] b, int offset) {
    switch (b[offset] & 0xFF) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 19:
      case 22:
      case 45:
        return Packer.unpackInt(b, offset + 1);

      case 5:
      case 6:
      case 12:
      case 17:
      case 18:
      case 20:
      case 21:
      case 23:
      case 24:
      case 25:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
        return -1;

      default:
        return -1;
    }
  }

  /**
   * Resolves the cached block a record changes, or null for records not tied to a block.
   */
  private final CacheEntry recordFor(byte[] b, int offset) {
    switch (b[offset] & 0xFF) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 45:
        break;

      case 5:
      case 6:
      case 12:
      case 17:
      case 18:
      case 20:
      case 21:
      case 23:
      case 24:
      case 25:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
        return null;

      case 19:
      case 22:
        // only looked up while recovering
        if (!recovering)
          return null;
        break;

      default:
        return null;
    }
    return findRecordById(Packer.unpackInt(b, offset + 1));
  }

  /**
   * Nothing is cached while pinned, because the pinned copy is private to the fetch.
   */
  private final void cacheRecord(CacheEntry u) {
    if (u != null && pinnedRecord == null)
      recordCache.put(u, blockManager);
  }

  /**
   * Applies a FIXED_UPDATEKEY: after its 13-byte head come the key, the undo image and the redo
   * image, each image half the stored length (a stored 16 means 8 bytes each). With search set,
   * the target block and offset come from seeking the key in keyIndex, and any result other than
   * 513 leaves the block unchanged. A live undo first logs a new FIXED_UPDATEKEY holding the
   * current bytes and then the restored bytes, and flushes it, before overwriting the block.
   */
  private final void applyKeyUpdate(CacheEntry u, int offset,
                                    boolean search, boolean redo) {
    short keyLength = Packer.unpackShort(recordBuffer, offset + 1 + 4);
    int dataLength = Packer.unpackShort(recordBuffer, offset + 1 + 4 + 2) / 2;
    short keyOffset = Packer.unpackShort(recordBuffer, offset + 1 + 4 + 2 + 2);
    short dataOffset = Packer.unpackShort(recordBuffer, offset + 1 + 4 + 2 + 2 + 2);
    int dataStart = offset + 13 + keyLength;
    int keyStart = offset + 13;
    // a redo takes the image stored after the undo image
    if (redo)
      dataStart += dataLength;
    AccessState state;
    if (pinnedRecord == null && !redo)
      state = connection.accessState;
    else
      state = null;
    synchronized (blockManager.keyIndex) {
      int target;
      if (search) {
        KeyIndex index = blockManager.keyIndex;
        KeyCursor cursor = index.searchCursor;
        cursor.setKey(true, recordBuffer, keyStart, keyLength);
        if (index.seek(cursor) != 513) {
          index.seek(cursor);
          return;
        }
        ( (Cursor) cursor).node.moveTo(keyOffset, 0);
        target = ( (Cursor) cursor).node.offset;
        u = index.current.record;
      }
      else {
        target = dataOffset;
      }
      if (state != null) {
        u.touch();
        logBlockCopy(recordBuffer, keyStart, keyLength, u, target, keyOffset,
                     dataLength);
        appendBytes(u.data, target, dataLength);
        appendBytes(recordBuffer, dataStart, dataLength);
        state.txLog.flushLogBuffer();
      }
      System.arraycopy(recordBuffer, dataStart, u.data, target, dataLength);
    }
  }

  /**
   * Redoes each record of the body from offset on, in order, recursing to the next record until
   * bufferEnd. A cached block is changed only when its stored LSN is below currentLsn, so records
   * it has already seen are not applied twice; a pinned copy takes every record. Records without a
   * block update the transaction table: names, locks, XA state, physical-undo marks and commits.
   */
  private final void redoRecord(int offset) {
    byte[] recordBytes = recordBuffer;
    int size = recordSize(recordBytes, offset);
    CacheEntry u = recordFor(recordBytes, offset);
    int op = recordBytes[offset] & 0xFF;
    try {
      if (u != null) {
        // only apply changes the block has not seen yet
        if (pinnedRecord != null || Packer.unpackLong(u.data, 1) < currentLsn) {
          applying = true;
          switch (op) {
            case 1: {
              int dataSize = size - 9;
              int dataOffset = getRecordLength(offset);
              short endLength = Packer.unpackShort(u.data, 17);
              // INSERT shifts the tail up by the data size and raises the end length at 17: 10
              // bytes at offset 100 with end 300 leave the end at 310.
              System.arraycopy(u.data, dataOffset, u.data, dataOffset + dataSize,
                               u.data.length - 1 - dataOffset - dataSize);
              System.arraycopy(recordBytes, offset + 9, u.data, dataOffset,
                               dataSize);
              Packer.packShort(u.data, 17, endLength + dataSize);
              break;
            }
            case 2: {
              int dataSize = size - 9;
              int dataOffset = getRecordLength(offset);
              short endLength = Packer.unpackShort(u.data, 17);
              System.arraycopy(u.data, dataOffset + dataSize, u.data, dataOffset,
                               u.data.length - 1 - dataOffset - dataSize);
              Packer.packShort(u.data, 17, endLength - dataSize);
              break;
            }
            case 3: {
              int dataSize = size - 9;
              int dataOffset = getRecordLength(offset);
              System.arraycopy(recordBytes, offset + 9, u.data, dataOffset,
                               dataSize);
              break;
            }
            case 7: {
              short incOffset = Packer.unpackShort(recordBytes, offset + 1 + 4);
              int amount = Packer.unpackInt(recordBytes, offset + 1 + 4 + 2);
              Packer.packInt(u.data, incOffset,
                             Packer.unpackInt(u.data, incOffset) + amount);
              break;
            }
            case 8: {
              short updateOffset = Packer.unpackShort(recordBytes, offset + 1 + 4);
              byte newValue = recordBytes[offset + 1 + 4 + 2 + 1];
              u.data[updateOffset] = newValue;
              break;
            }
            case 9: {
              short updateOffset = Packer.unpackShort(recordBytes, offset + 1 + 4);
              short newValue = Packer.unpackShort(recordBytes,
                  offset + 1 + 4 + 2 + 2);
              Packer.packShort(u.data, updateOffset, newValue);
              break;
            }
            case 10:
            case 45: {
              short updateOffset = Packer.unpackShort(recordBytes, offset + 1 + 4);
              int newValue = Packer.unpackInt(recordBytes, offset + 1 + 4 + 2 + 4);
              Packer.packInt(u.data, updateOffset, newValue);
              break;
            }
            case 11: {
              short updateOffset = Packer.unpackShort(recordBytes, offset + 1 + 4);
              long newValue = Packer.unpackLong(recordBytes, offset + 1 + 4 + 2 + 8);
              Packer.packLong(u.data, updateOffset, newValue);
              break;
            }
            case 13: {
              // The int at 35 is the one INC_ROWCOUNT and DEC_ROWCOUNT change; the long at 39 is
              // the one INC_NEXTROW and DEC_NEXTROW change.
              int x = Packer.unpackInt(u.data, 35);
              Packer.packInt(u.data, 35, ++x);
              break;
            }
            case 14: {
              int x = Packer.unpackInt(u.data, 35);
              Packer.packInt(u.data, 35, --x);
              break;
            }
            case 15: {
              long x = Packer.unpackLong(u.data, 39);
              Packer.packLong(u.data, 39, x + 1L);
              break;
            }
            case 16: {
              long x = Packer.unpackLong(u.data, 39);
              Packer.packLong(u.data, 39, x - 1L);
              break;
            }
            case 19:
              // The block is cached here and u cleared, so neither the dirty marking below nor the
              // finally block handles it again.
              cacheRecord(u);
              applyKeyUpdate(u, offset, false, true);
              u = null;
              break;
            case 22:
              if (recovering)
                System.arraycopy(recordBytes, offset + 7, u.data, 1, size - 7);
              break;
            default:
              break;
          }
          if (pinnedRecord == null && u != null) {
            u.touch();
            markDirty(u);
          }
        }
      }
      else {
        switch (op) {
          case 5: {
            int id = Packer.unpackInt(recordBytes, offset + 1);
            if (pinnedRecord == null)
              blockManager.redoBlockAlloc(this, id, currentLsn, true);
            break;
          }
          case 6: {
            int id = Packer.unpackInt(recordBytes, offset + 1);
            if (pinnedRecord == null)
              blockManager.redoBlockAlloc(this, id, currentLsn, false);
            break;
          }
          case 20: {
            TxRecord chain;
            if (transactions != null &&
                (chain = transactions.find(getColumn(1).getInt(),
                                           getColumn(2).getInt())) != null) {
              chain.name = readName(recordBytes, offset);
            }
            break;
          }
          case 23:
            if (pinnedRecord == null && transactions != null) {
              TxRecord chain = transactions.find(getColumn(1).getInt(),
                                                 getColumn(2).getInt());
              // A commit ends the transaction unless an XA op was seen for it. A committed
              // transaction is then no longer undone at the end of recovery. After an END it is the
              // commit of the undo that rolled the segment back.
              if (chain != null && (chain.xaOp == 0 || chain.xaOp == 40))
                transactions.remove(getColumn(1).getInt(), getColumn(2).getInt());
            }
            break;

          case 25:
          case 44: {
            TxRecord chain;
            if (transactions != null &&
                (chain = transactions.find(getColumn(1).getInt(),
                                           getColumn(2).getInt())) != null) {
              int lockOffset = offset + 1;
              if (chain.locks == null)
                chain.locks = new Vector();
              if (op == 44) {
                // ROWLOCK and STREAMLOCK records are collected as the transaction's locks;
                // finishTransactions passes them on for a prepared transaction.
                JoinEntry jp = new JoinEntry();
                jp.id = Packer.unpackAsciiInt(recordBytes, lockOffset);
                int flagOffset = lockOffset + ((recordBytes[lockOffset] & 31) + 1);
                jp.exclusive = (recordBytes[flagOffset] & 1) == 1;
                chain.locks.addElement(jp);
                break;
              }

              int tableId = Packer.unpackAsciiInt(recordBytes, lockOffset);
              lockOffset += (recordBytes[lockOffset] & 31) + 1;
              int connectionId = Packer.unpackAsciiInt(recordBytes, lockOffset);
              lockOffset += (recordBytes[lockOffset] & 31) + 1;
              int lockId = Packer.unpackAsciiInt(recordBytes, lockOffset);
              lockOffset += (recordBytes[lockOffset] & 31) + 1;
              boolean locked = (recordBytes[lockOffset] & 1) == 1;
              lockOffset++;
              // read in the name
              short length = Packer.unpackShort(recordBytes, lockOffset);
              lockOffset += 2;

              decoder.decode(recordBytes, lockOffset, length);
              StreamRequest item = new StreamRequest(decoder.getDecodedString(),
                  tableId);
              item.locked = locked;
              item.connectionId = connectionId;
              item.lockId = lockId;
              chain.locks.addElement(item);
            }
            break;
          }

          case 27:
          case 42:
          case 43: {
            TxRecord chain;
            if (transactions != null &&
                (chain = transactions.find(getColumn(1).getInt(),
                                           getColumn(2).getInt())) != null) {
              // Forget, commit and rollback end an XA transaction: it and any branch leave the
              // table, so neither is undone or restored.
              readTxHeader(chain, offset);
              TxRecord branch = transactions.findBranch(chain);
              if (branch != null) {
                transactions.unlink(branch);
              }
              transactions.unlink(chain);
            }
            break;
          }

          case 28:
          case 29:
          case 41: {
            TxRecord chain;
            if (transactions != null &&
                (chain = transactions.find(getColumn(1).getInt(),
                                           getColumn(2).getInt())) != null) {
              // Heuristic outcomes and PREPARE attach the branch to the chain; PREPARE also keeps
              // the state byte that follows the xid.
              int pos = readTxHeader(chain, offset);
              TxRecord branch = transactions.findBranch(chain);
              transactions.unlink(branch);
              if (op == 41) {
                chain.xaState = recordBytes[pos];
              }
              chain.branch = branch;
            }
            break;
          }

          case 37: {
            TxRecord chain;
            if (transactions != null &&
                (chain = transactions.find(getColumn(1).getInt(),
                                           getColumn(2).getInt())) != null) {
              // Set by the LOG_PHYS_UNDO that beginTransaction writes when autoCommit is off;
              // undoTransactions then uses block-level undo.
              chain.physicalUndo = true;
            }
            break;
          }

          case 40: {
            TxRecord chain;
            if (transactions != null &&
                (chain = transactions.find(getColumn(1).getInt(),
                                           getColumn(2).getInt())) != null) {
              readTxHeader(chain, offset);
              TxRecord branch = transactions.findBranch(chain);
              if (branch != null) {
                transactions.unlink(branch);
                chain.branch = branch;
              }
            }
            break;
          }

          default:
            break;
        }
      }
    }
    finally {
      cacheRecord(u);
    }

    // Redo proceeds in body order, one recursion level per record.
    int next = offset + size;
    if (next < bufferEnd)
      redoRecord(next);
  }

  /**
   * Reads an XA record: the opcode becomes xaOp, priorLsn comes from the header, and the xid
   * follows a 2-byte length; returns the offset just past the xid.
   */
  private final int readTxHeader(TxRecord chain, int offset) {
    byte[] recordBytes = recordBuffer;
    chain.xaOp = recordBytes[offset] & 0xff;
    int pos = offset + 1;
    chain.priorLsn = getColumn(4).getLong();
    short len = Packer.unpackShort(recordBytes, pos);
    pos += 2;
    byte[] xid = new byte[len];
    System.arraycopy(recordBytes, pos, xid, 0, len);
    chain.xid = xid;
    return pos + len;
  }

  /**
   * Decodes the name after the opcode and the 2-byte length through the shared decoder.
   */
  private final String readName(byte[] recordBytes, int offset) {
    short length = Packer.unpackShort(recordBytes, offset + 1);
    decoder.decode(recordBytes, offset + 1 + 2, length);
    return decoder.getDecodedString();
  }

  // Undoes the records of the current log record, last one first.
  private final void undoRecord(int offset) {
    // Recursion runs first, so later records in the body are undone before earlier ones. While not
    // pinned, each change is logged before the block is changed, because the log methods copy the
    // block's current bytes as their old value.
    byte[] recordBytes = recordBuffer;
    int size = recordSize(recordBytes, offset);
    if (offset + size < bufferEnd) {
      undoRecord(offset + size);
    }

    CacheEntry u = recordFor(recordBytes, offset);
    int op = recordBytes[offset] & 0xFF;
    // An ACTION_COMPLETE is logged again during live undo; during recovery, or under autoCommit,
    // before committing is set it throws BAD_TX_STATE, which replayLog catches.
    if (op == 12 && pinnedRecord == null) {
      actionComplete = true;
      skipUnknown = false;
      if (!committing && (recovering || autoCommit))
        throw new TxException(TxException.BAD_TX_STATE, null);
      logActionComplete();
    }
    try {
      if (pinnedRecord != null && u != null)
        applying = true;

      if (op == 19 && actionComplete) {
        if (u != null) {
          cacheRecord(u);
          u = null;
        }
        applyKeyUpdate(u, offset, true, false);
      }
      else if (u != null) {
        switch (op) {
          case 1: {
            u.touch();
            int dataSize = size - 9;
            int dataOffset = getRecordLength(offset);
            if (pinnedRecord == null)
              logDeleteBytes(u, dataOffset, dataSize);
            short endLength = Packer.unpackShort(u.data, 17);
            // A deleted range past the block's end length means the log and block disagree, so the
            // log manager is told.
            if (dataOffset + dataSize > endLength)
              logManager.checkFailed();
            System.arraycopy(u.data, dataOffset + dataSize, u.data, dataOffset,
                             endLength - (dataOffset + dataSize));
            Packer.packShort(u.data, 17, endLength - dataSize);
            break;
          }

          case 2: {
            u.touch();
            int dataSize = size - 9;
            int dataOffset = getRecordLength(offset);
            short endLength = Packer.unpackShort(u.data, 17);
            System.arraycopy(u.data, dataOffset, u.data, dataOffset + dataSize,
                             endLength - dataOffset);
            System.arraycopy(recordBytes, offset + 9, u.data, dataOffset,
                             dataSize);
            Packer.packShort(u.data, 17, endLength + dataSize);
            // INSERT is logged after the bytes are back, because logInsertBytes copies them from
            // the block.
            if (pinnedRecord == null)
              logInsertBytes(u, dataOffset, dataSize);
            break;
          }

          case 3:
            undoSet(u, offset, size, pinnedRecord == null);
            break;

          case 4:
            undoClear(u, offset, size, pinnedRecord == null);
            break;

          case 7: {
            u.touch();
            short incOffset = Packer.unpackShort(recordBytes, offset + 1 + 4);
            int amount = Packer.unpackInt(recordBytes, offset + 1 + 4 + 2);
            if (pinnedRecord == null)
              logIncInt(u, incOffset, -amount);
            Packer.packInt(u.data, incOffset,
                           Packer.unpackInt(u.data, incOffset) - amount);
            break;
          }

          case 8: {
            u.touch();
            short updateOffset = Packer.unpackShort(recordBytes, offset + 1 + 4);
            byte oldValue = recordBytes[offset + 1 + 4 + 2];
            if (pinnedRecord == null)
              logUpdateByte(u, updateOffset, oldValue);
            u.data[updateOffset] = oldValue;
            break;
          }

          case 9: {
            u.touch();
            short updateOffset = Packer.unpackShort(recordBytes, offset + 1 + 4);
            short oldValue = Packer.unpackShort(recordBytes, offset + 1 + 4 + 2);
            if (pinnedRecord == null)
              logUpdateShort(u, updateOffset, oldValue);
            Packer.packShort(u.data, updateOffset, oldValue);
            break;
          }

          case 10:
          case 45: {
            u.touch();
            short updateOffset = Packer.unpackShort(recordBytes, offset + 1 + 4);
            int oldValue = Packer.unpackInt(recordBytes, offset + 1 + 4 + 2);
            if (pinnedRecord == null) {
              // LOG_UPDATE_INT re-logs with both values; UPDATE_INT re-logs the current value as
              // old.
              if (op == 45)
                logUpdateInt(u, updateOffset, Packer.unpackInt(u.data, updateOffset),
                             oldValue);
              else
                logSetInt(u, updateOffset, oldValue);
            }
            Packer.packInt(u.data, updateOffset, oldValue);
            break;
          }

          case 11: {
            u.touch();
            short updateOffset = Packer.unpackShort(recordBytes, offset + 1 + 4);
            long oldValue = Packer.unpackLong(recordBytes, offset + 1 + 4 + 2);
            if (pinnedRecord == null)
              logUpdateLong(u, updateOffset, oldValue);
            Packer.packLong(u.data, updateOffset, oldValue);
            break;
          }

          case 13: {
            u.touch();
            if (pinnedRecord == null)
              logDecRowCount(u);
            int x = Packer.unpackInt(u.data, 35);
            Packer.packInt(u.data, 35, --x);
            break;
          }
          case 14: {
            u.touch();
            if (pinnedRecord == null)
              logIncRowCount(u);
            int x = Packer.unpackInt(u.data, 35);
            Packer.packInt(u.data, 35, ++x);
            break;
          }
          case 15: {
            u.touch();
            if (pinnedRecord == null)
              logDecNextRow(u);
            long x = Packer.unpackLong(u.data, 39);
            Packer.packLong(u.data, 39, x - 1L);
            break;
          }
          case 16: {
            u.touch();
            if (pinnedRecord == null)
              logIncNextRow(u);
            long x = Packer.unpackLong(u.data, 39);
            Packer.packLong(u.data, 39, x + 1L);
            break;
          }
          case 19:
            applyKeyUpdate(u, offset, false, false);
            break;

          default:
            break;
        }
      }
      else if (!skipUnknown) {
        switch (op) {
          // Logical records carry no block changes, so block-level undo passes over them.
          case 30:
          case 31:
          case 32:
          case 33:
          case 34:
          case 35:
          case 36:
          case 37:
          case 38:
          case 39:
            break;

          default: {
            int id = Packer.unpackInt(recordBytes, offset + 1);
            // While reloading, nothing is freed or restored: ALLOC and DELETE of a block owned by
            // the pinned one only mark it applied, and a BACKLINK for it stores the LSN that
            // fetchForward jumps to.
            if (blockManager.reloading) {
              switch (op) {
                case 5:
                case 6:
                  if (pinnedRecord != null &&
                      blockManager.blockOwner(id) == pinnedRecord.key) {
                    applying = true;
                  }
                  break;
                case 21:
                  if (pinnedRecord != null && pinnedRecord.key == id) {
                    backlinkLsn = Packer.unpackLong(recordBytes, offset + 1 + 4);
                    applying = false;
                  }
                  break;
                default:
                  break;
              }
              break;
            }
            switch (op) {
              case 5:
                blockManager.undoAlloc(id,
                                       pinnedRecord == null ?
                                       connection.accessState : null);
                break;

              case 6:
                blockManager.undoDeleteBlock(id,
                                             connection.accessState);
                if (pinnedRecord == null) {
                  // remove from cache
                  u = findRecordById(id);
                  u.discard();
                }
                break;

              default:
                break;
            }
            break;
          }
        }
      }
    }
    finally {
      cacheRecord(u);
    }
  }

  /**
   * Touches the block and, when logging, records the current range as a CLEAR; the bytes
   * themselves stay as they are.
   */
  private final void undoSet(CacheEntry t, int offset, int size,
                             boolean log) {
    t.touch();
    int dataSize = size - 9;
    int dataOffset = getRecordLength(offset);
    if (log)
      logClear(t, dataOffset, dataSize);
  }

  /**
   * Copies the saved bytes back into the range, then logs them as a SET.
   */
  private final void undoClear(CacheEntry t, int offset, int size,
                               boolean log) {
    t.touch();
    int dataSize = size - 9;
    int dataOffset = getRecordLength(offset);
    System.arraycopy(recordBuffer, offset + 9, t.data, dataOffset,
                     dataSize);
    if (log)
      logSet(t, dataOffset, dataSize);
  }

  /**
   * Logical rollback of one body, walked last record first. A logical record (30 to 39) stores its
   * id and opcode in blockId and pendingOp, and the physical record met next supplies the bytes
   * for the undo manager call. LOG_UPDATE builds pendingRecord, which earlier DELETE and
   * UPDATE_SHORT records complete. LOG_UPDATE_LONG, LOG_UPDATE_INT and FIXED_UPDATEKEY are also
   * undone directly on the block.
   */
  private final void applyRollback(int offset) {
    int size = recordSize(recordBuffer, offset);
    if (offset + size < bufferEnd) {
      applyRollback(offset + size);
    }

    int op = recordBuffer[offset] & 0xFF;
    switch (op) {
      case 1:
        if (pendingOp == 30) {
          int dataSize = size - 9;
          pendingOp = 0;
          connection.dataStore.undoManager.undoInsert(connection, blockId, recordBuffer,
                                                      offset + 9 + 2, dataSize - 2);
          break;
        }
        if (pendingOp == 33) {
          pendingOp = 0;
          // The length sits at +9 and the bytes start 3 bytes further on; they are appended after
          // the prefix readPrefix saved.
          short dataSize = Packer.unpackShort(recordBuffer, offset + 9);
          ensureBuffer(dataSize + blobLength);
          System.arraycopy(recordBuffer, offset + 9 + 3, logBuffer,
                           blobLength, dataSize);
          connection.dataStore.undoManager.undoInsert(connection, blockId, logBuffer, 0,
                                                      blobLength + dataSize);
          break;
        }
        if (pendingRecord != null) {
          // An INSERT inside an update adjusts the row length by its data size.
          pendingRecord.dataLength += size - 9;
        }
        break;

      case 2:
        if (pendingOp == 31) {
          pendingOp = 0;
          connection.dataStore.undoManager.undoDelete(connection, blockId,
                                                      recordBuffer, offset + 9 + 2,
                                                      Packer.unpackShort(recordBuffer, offset + 9));
          break;
        }
        if (pendingOp == 34) {
          pendingOp = 0;
          prefixLength = Packer.unpackShort(recordBuffer, offset + 9);
          ensureBuffer(prefixLength);
          System.arraycopy(recordBuffer, offset + 9 + 3, logBuffer, 0,
                           prefixLength);
          break;
        }

        if (pendingRecord != null) {
          int dataSize = size - 9;
          offset += 9;
          pendingRecord.dataLength -= dataSize;
          // The first DELETE met becomes the after image (flag 2) and the next the before image
          // (flag 1).
          if ( (pendingRecord.flags & 2) != 0) {
            pendingRecord.afterImage = new byte[dataSize];
            System.arraycopy(recordBuffer, offset, pendingRecord.afterImage, 0,
                             dataSize);
            pendingRecord.flags &= ~2;
          }
          else if ( (pendingRecord.flags & 1) != 0) {
            pendingRecord.beforeImage = new byte[dataSize];
            System.arraycopy(recordBuffer, offset, pendingRecord.beforeImage, 0,
                             dataSize);
            pendingRecord.flags &= ~1;
          }

          if (pendingRecord.flags == 0) {
            PendingOp pr = pendingRecord;
            pendingRecord = null;
            connection.dataStore.undoManager.undoUpdate(connection, pr);
          }
        }
        break;

      case 3:
      case 4:
        if (pendingOp == 38) {
          int dataSize = size - 9;
          pendingOp = 0;
          connection.dataStore.undoManager.undoFileWrite(connection, blockId,
                                                         op == 3 ? null : recordBuffer,
                                                         offset + 9, dataSize, streamOffset,
                                                         streamLength);
        }
        break;

      case 5:
        if (pendingOp == 39) {
          pendingOp = 0;
          connection.dataStore.undoManager.undoNewStream(connection,
                                                         Packer.unpackInt(recordBuffer, offset + 1));
        }
        break;

      case 9:
        if (pendingRecord != null) {
          // Flag 4 drops one UPDATE_SHORT; with flag 8 the old short at +7 is kept.
          if ( (pendingRecord.flags & 4) != 0) {
            pendingRecord.flags &= ~4;
            break;
          }
          if ( (pendingRecord.flags & 8) != 0) {
            offset += 7;
            pendingRecord.shortValue = Packer.unpackShort(recordBuffer, offset);
            pendingRecord.flags &= ~8;
          }
        }
        break;

      case 11: {
        CacheEntry u = recordFor(recordBuffer, offset);
        try {
          u.touch();
          short dataOffset = Packer.unpackShort(recordBuffer, offset + 1 + 4);
          long value = Packer.unpackLong(recordBuffer, offset + 1 + 4 + 2);
          if (pinnedRecord == null) {
            logUpdateLong(u, dataOffset, value);
          }
          Packer.packLong(u.data, dataOffset, value);
        }
        finally {
          cacheRecord(u);
        }
        break;
      }

      case 19:
        applyKeyUpdate(null, offset, true, false);
        break;

      case 30:
        pendingOp = 30;
        readTableId(offset);
        break;

      case 31:
      case 34:
        pendingOp = op;
        readTableId(offset);
        break;

      case 32: {
        // Flag byte as logRowUpdate writes it: 8 read short value, 4 skip short update, 2 always
        // set, 1 before image present.
        offset++;
        pendingRecord = new PendingOp();
        pendingRecord.tableId = Packer.unpackAsciiInt(recordBuffer, offset);
        int pos = offset + ((recordBuffer[offset] & 31) + 1);
        pendingRecord.rowId = Packer.unpackAsciiInt(recordBuffer, pos);
        int flagPos = pos + ((recordBuffer[pos] & 31) + 1);
        pendingRecord.initialFlags = recordBuffer[flagPos];
        pendingRecord.flags = pendingRecord.initialFlags;
        flagPos++;
        pendingRecord.rowKey = Packer.unpackAsciiLong(recordBuffer, flagPos);
        break;
      }

      case 33:
        pendingOp = 33;
        readPrefix(offset);
        break;

      case 35: {
        pendingOp = 0;
        // Puts its own bytes in front of the prefix the armed DELETE saved: 6 bytes before a
        // 4-byte prefix give a 10-byte row.
        int dataSize = size - 1 - 1;
        ensureBuffer(dataSize + prefixLength);
        System.arraycopy(logBuffer, 0, logBuffer, dataSize, prefixLength);
        System.arraycopy(recordBuffer, offset + 1 + 1, logBuffer, 0,
                         dataSize);
        connection.dataStore.undoManager.undoDelete(connection, blockId,
                                                    logBuffer, 0,
                                                    prefixLength + dataSize);
        break;
      }

      case 36: {
        int pos = readTableId(offset);
        int block = blockId;
        blockId = 0;
        int chain = Packer.unpackAsciiInt(recordBuffer, pos);
        connection.dataStore.undoManager.undoAppendBlock(connection, block, chain);
        break;
      }

      case 38: {
        int pos = readTableId(offset);
        // Keeps the stream range for the SET or CLEAR met next, which supplies the block bytes.
        streamOffset = Packer.unpackAsciiInt(recordBuffer, pos);
        int next = pos + ((recordBuffer[pos] & 31) + 1);
        streamLength = Packer.unpackAsciiInt(recordBuffer, next);
        pendingOp = op;
        break;
      }

      case 39:
        pendingOp = op;
        break;

      case 45: {
        CacheEntry u = recordFor(recordBuffer, offset);
        try {
          u.touch();
          short dataOffset = Packer.unpackShort(recordBuffer, offset + 1 + 4);
          int value = Packer.unpackInt(recordBuffer, offset + 1 + 4 + 2);
          if (pinnedRecord == null) {
            logUpdateInt(u, dataOffset, Packer.unpackInt(u.data, dataOffset), value);
          }
          Packer.packInt(u.data, dataOffset, value);
        }
        finally {
          cacheRecord(u);
        }
        break;
      }

      default:
        break;
    }
  }

  /**
   * Reads the id, then a one-byte prefix length and that many bytes into logBuffer from index 0.
   */
  private final void readPrefix(int offset) {
    offset = readTableId(offset);
    blobLength = recordBuffer[offset] & 0xff;
    offset++;

    ensureBuffer(blobLength);
    System.arraycopy(recordBuffer, offset, logBuffer, 0, blobLength);
  }

  /**
   * Stores the packed id in blockId and returns the offset after it: the low 5 bits of its first
   * byte plus 1.
   */
  private final int readTableId(int offset) {
    offset++;
    blockId = Packer.unpackAsciiInt(recordBuffer, offset);
    return offset + (recordBuffer[offset] & 31) + 1;
  }

  /**
   * Grows to newSize+64 and keeps the old contents, which LOG_PREFIX relies on when it moves a
   * saved prefix.
   */
  private final void ensureBuffer(int newSize) {
    if (logBuffer == null) {
      logBuffer = new byte[newSize + 64];
    }
    else if (logBuffer.length < newSize) {
      byte[] t = logBuffer;
      logBuffer = new byte[newSize + 64];
      System.arraycopy(t, 0, logBuffer, 0, t.length);
    }
  }

  /**
   * Reads the 2-byte field at +7, which logRangeCopy fills with the range's offset in the block.
   */
  private final int getRecordLength(int offset) {
    return Packer.unpackShort(recordBuffer, offset + 1 + 4 + 2);
  }

  /**
   * Logs a CHECK: block id, size and the block bytes from index 1 on, which recovery copies back
   * to index 1.
   */
  final void logOpBytes(int id, byte[] rec, int size) {
    buffer[bufferPos] = 22;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, id);
    bufferPos += 4;
    Packer.packShort(buffer, bufferPos, size);
    bufferPos += 2;
    System.arraycopy(rec, 1, buffer, bufferPos, size);
    bufferPos += size;
    // the flush must not change the prior LSN
    long nlsn = priorLsn;
    flushLogBuffer();
    priorLsn = nlsn;
  }

  /**
   * Byte 9 is a status and bytes 17 to 18 the end length. A status of 0 with an end outside 35 to
   * buffer length, or a status with bit 1, gives the whole buffer less 2; otherwise the end less
   * 1. With a 4096 buffer, end 500 gives 499 and end 20 gives 4094.
   */
  static final int computeBlockSize(byte[] buffer) {
    int status = buffer[9] & 0xff;
    short blockLength = Packer.unpackShort(buffer, 17);
    if (status == 0 && (blockLength < 35 || blockLength > buffer.length) ||
        (status & 1) != 0)
      return buffer.length - 2;
    return blockLength - 1;
  }

  final boolean isBufferEmpty() {
    return bufferPos == recordStart;
  }

  /**
   * Writes opcode and block id, 5 bytes, after reserving room and marking the block dirty.
   */
  private final void logRecordOp(CacheEntry t, int op) {
    reserveLog(5, t);
    buffer[bufferPos] = (byte) op;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, t.key);
    bufferPos += 4;
  }

  final void logDecNextRow(CacheEntry t) {
    logRecordOp(t, 16);
  }

  final void logIncNextRow(CacheEntry t) {
    logRecordOp(t, 15);
  }

  final void logDecRowCount(CacheEntry t) {
    logRecordOp(t, 14);
  }

  final void logIncRowCount(CacheEntry t) {
    logRecordOp(t, 13);
  }

  /**
   * Writes the marker only after some body and flushes it, so an ACTION_COMPLETE always closes a
   * written log record.
   */
  final void logActionComplete() {
    if (bufferPos > recordStart) {
      if (bufferPos + 1 > maxRecordSize)
        flushLogBuffer();

      buffer[bufferPos] = 12;
      bufferPos++;
      flushLogBuffer();
    }
  }

  /**
   * Allocation records are flushed at once, without waiting for more records.
   */
  final void logIntOp(int op, CacheEntry t, int value) {
    reserveLog(5, t);
    buffer[bufferPos] = (byte) op;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, value);
    bufferPos += 4;
    flushLogBuffer();
  }

  final void logDeleteBlock(CacheEntry t, int id) {
    logIntOp(6, t, id);
  }

  final void logAllocBlock(CacheEntry t, int id) {
    logIntOp(5, t, id);
  }

  /**
   * Must run before the block changes, since the old value is copied from it.
   */
  final void logUpdateLong(CacheEntry u, int offset, long newValue) {
    reserveLog(23, u);
    buffer[bufferPos] = 11;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, u.key);
    bufferPos += 4;
    Packer.packShort(buffer, bufferPos, offset);
    bufferPos += 2;
    // current value
    System.arraycopy(u.data, offset, buffer, bufferPos, 8);
    bufferPos += 8;
    Packer.packLong(buffer, bufferPos, newValue);
    bufferPos += 8;
  }

  /**
   * Layout is opcode, block, offset, old int, new int: 15 bytes.
   */
  final void logUpdateKey(CacheEntry u, int offset, int oldValue, int newValue,
                          int opCode) {
    reserveLog(15, u);
    buffer[bufferPos] = (byte) opCode;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, u.key);
    bufferPos += 4;
    Packer.packShort(buffer, bufferPos, offset);
    bufferPos += 2;
    Packer.packInt(buffer, bufferPos, oldValue);
    bufferPos += 4;
    Packer.packInt(buffer, bufferPos, newValue);
    bufferPos += 4;
  }

  final void logUpdateInt(CacheEntry u, int offset, int oldValue, int newValue) {
    logUpdateKey(u, offset, oldValue, newValue, 45);
  }

  final void logUpdateByte(CacheEntry u, int offset, byte newValue) {
    reserveLog(9, u);
    buffer[bufferPos] = 8;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, u.key);
    bufferPos += 4;
    Packer.packShort(buffer, bufferPos, offset);
    bufferPos += 2;
    // now store old value and new value
    buffer[bufferPos] = u.data[offset];
    bufferPos++;
    buffer[bufferPos] = newValue;
    bufferPos++;
  }

  final void logUpdateShort(CacheEntry u, int offset, short newValue) {
    reserveLog(11, u);
    buffer[bufferPos] = 9;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, u.key);
    bufferPos += 4;
    Packer.packShort(buffer, bufferPos, offset);
    bufferPos += 2;
    System.arraycopy(u.data, offset, buffer, bufferPos, 2);
    bufferPos += 2;
    Packer.packShort(buffer, bufferPos, newValue);
    bufferPos += 2;
  }

  final void logSetInt(CacheEntry u, int offset, int newValue) {
    reserveLog(15, u);
    buffer[bufferPos] = 10;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, u.key);
    bufferPos += 4;
    Packer.packShort(buffer, bufferPos, offset);
    bufferPos += 2;
    System.arraycopy(u.data, offset, buffer, bufferPos, 4);
    bufferPos += 4;
    // store new value
    Packer.packInt(buffer, bufferPos, newValue);
    bufferPos += 4;
  }

  /**
   * Writes without a room check; logBlockCopy reserves room for both images ahead of time.
   */
  final void appendBytes(byte[] data, int offset, int length) {
    System.arraycopy(data, offset, buffer, bufferPos, length);
    bufferPos += length;
  }

  final void logBlockCopy(byte[] key, int keyStart, int keyLength, CacheEntry u,
                          int dataOffset, int keyOffset, int dataLength) {
    // Writes the 13-byte head and the key; callers append the two images, and the stored length of
    // 2*dataLength lets replay split them.
    reserveLog(13 + keyLength + dataLength * 2, u);
    buffer[bufferPos] = 19;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, u.key);
    bufferPos += 4;
    Packer.packShort(buffer, bufferPos, keyLength);
    bufferPos += 2;
    Packer.packShort(buffer, bufferPos, dataLength * 2);
    bufferPos += 2;
    Packer.packShort(buffer, bufferPos, keyOffset);
    bufferPos += 2;
    Packer.packShort(buffer, bufferPos, dataOffset);
    bufferPos += 2;
    System.arraycopy(key, keyStart, buffer, bufferPos, keyLength);
    bufferPos += keyLength;
  }

  /**
   * Flushes if needed but, unlike reserveLog users, marks no block dirty.
   */
  final void logBlockWrite(int op, int blockId, byte[] data, int length) {
    if (1 + 4 + 2 + length + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = (byte) op;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, blockId);
    bufferPos += 4;
    Packer.packShort(buffer, bufferPos, length);
    bufferPos += 2;
    System.arraycopy(data, 0, buffer, bufferPos, length);
    bufferPos += length;
  }

  /**
   * Layout is opcode, block, length, offset and the block's current bytes in that range.
   */
  final void logRangeCopy(int opCode, CacheEntry u, int offset, int length) {
    reserveLog(1 + 4 + 2 + 2 + length, u);
    buffer[bufferPos] = (byte) opCode;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, u.key);
    bufferPos += 4;
    Packer.packShort(buffer, bufferPos, length);
    bufferPos += 2;
    Packer.packShort(buffer, bufferPos, offset);
    bufferPos += 2;
    System.arraycopy(u.data, offset, buffer, bufferPos, length);
    bufferPos += length;
  }

  final void logClear(CacheEntry u, int offset, int length) {
    logRangeCopy(4, u, offset, length);
  }

  final void logSet(CacheEntry u, int offset, int length) {
    logRangeCopy(3, u, offset, length);
  }

  final void logRowUpdate(int tableId, int rowId, boolean skipShortUpdate,
                          boolean hasBeforeImage, boolean readShortValue,
                          byte[] rowKey) {
    if (11 + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = 32;
    bufferPos++;
    // Ids are written as packed ints, whose byte count sits in the low 5 bits of the first byte.
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, tableId, true);
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, rowId, true);
    buffer[bufferPos] = (byte) ((readShortValue ? 8 : 0) | (skipShortUpdate ? 4 : 0) | 2 |
                                (hasBeforeImage ? 1 : 0));
    bufferPos++;
    // The row key is copied with its own packed length.
    int keyLength = (rowKey[0] & 31) + 1;
    System.arraycopy(rowKey, 0, buffer, bufferPos, keyLength);
    bufferPos += keyLength;
  }

  final void logAppendBlock(int blockId, int nextBlock) {
    if (11 + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = 36;
    bufferPos++;
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, blockId, true);
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, nextBlock, true);
  }

  final void logPrefixInsert(int blockId, byte[] prefix, int length) {
    if (7 + length + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = 33;
    bufferPos++;
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, blockId, true);
    // Only the low 8 bits of length are stored, and readers use & 0xff.
    buffer[bufferPos] = (byte) length;
    bufferPos++;
    if (length > 0) {
      System.arraycopy(prefix, 0, buffer, bufferPos, length);
      bufferPos += length;
    }
  }

  final void logPrefix(byte[] prefix, int length) {
    if (2 + length + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = 35;
    bufferPos++;
    buffer[bufferPos] = (byte) length;
    bufferPos++;
    System.arraycopy(prefix, 0, buffer, bufferPos, length);
    bufferPos += length;
  }

  final void logDelete(boolean prefixed, int blockId) {
    if (6 + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = (byte) (prefixed ? 34 : 31);
    bufferPos++;
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, blockId, true);
  }

  final void logInsert(int blockId) {
    if (6 + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = 30;
    bufferPos++;
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, blockId, true);
  }

  final void logFileWrite(int blockId, int streamOffset, int streamLength) {
    if (16 + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = 38;
    bufferPos++;
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, blockId, true);
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, streamOffset, true);
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, streamLength, true);
  }

  final void logNewStream() {
    if (bufferPos + 1 > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = 39;
    bufferPos++;
  }

  final void logInsertBytes(CacheEntry u, int offset, int length) {
    logRangeCopy(1, u, offset, length);
  }

  final void logDeleteBytes(CacheEntry u, int offset, int length) {
    logRangeCopy(2, u, offset, length);
  }

  final void logIncInt(CacheEntry u, int offset, int amount) {
    reserveLog(11, u);
    buffer[bufferPos] = 7;
    bufferPos++;
    Packer.packInt(buffer, bufferPos, u.key);
    bufferPos += 4;
    Packer.packShort(buffer, bufferPos, offset);
    bufferPos += 2;
    Packer.packInt(buffer, bufferPos, amount);
    bufferPos += 4;
  }

  /**
   * Sets state bits 0x4 and 0x8 each time, but links the block into dirtyList only when bit 0x10
   * is clear.
   */
  final void markDirty(CacheEntry u) {
    u.state |= 0xc;

    if ( (u.state & 0x10) == 0) {
      u.state |= 0x10;
      u.nextDirty = dirtyList;
      dirtyList = u;
    }
  }

  /**
   * Flushes first when the record would pass maxRecordSize, so no record is split across log
   * records.
   */
  private final void reserveLog(int logSize, CacheEntry t) {
    if (logSize + bufferPos > maxRecordSize)
      flushLogBuffer();
    markDirty(t);
  }

  final boolean hasDirtyRecord(int table) {
    for (CacheEntry u = dirtyList; u != null; u = u.nextDirty) {
      if (u.key == table)
        return true;
    }
    return false;
  }

  final void nextTx() {
    synchronized (logManager) {
      txLsn = 0L;
    }
    flushed = false;
  }

  final void flushLogManager() {
    logManager.flush(this);
  }

  final void writeLog(long maxFlushSize, boolean flushOnly) {
    logManager.write(this, maxFlushSize, flushOnly);
  }

  public final void close() {
    releaseCursor(false);
  }

  /**
   * Returns the slot to its pool only when write matches the mode the cursor was opened in.
   */
  final void releaseCursor(boolean write) {
    if (write == writeMode && slot.pool != null)
      slot.pool.release(slot);
  }

  public final long getLsn() {
    return position;
  }

  public final void goToLsn(long lsn) {
    position = lsn;
  }

  /**
     * Load the next record.
     */
  private final boolean loadNext() {
    // load returns the LSN of the record it read, which becomes current; 0 or below stops the
    // walk.
    if (position > 0) {
      position = logManager.load(this, position);
      currentLsn = position;
      if (position > 0) {
        getRowOffsets(keyElements.length);
        bufferEnd = headerElement.getBodyEnd(0);
        return true;
      }
    }
    return false;
  }

  /**
     * Load the prior record.
     */
  public final boolean prior() {
    // Follows the prior-LSN column of the loaded record, so it steps only through one
    // transaction's chain.
    if (position > 0) {
      getRowOffsets(keyElements.length);
      // column 4 is the prior lsn
      keyElements[4].readValue(keyElements[4].offset, rowVariants[4]);
      position = rowVariants[4].getLong();
      if (position > 0) {
        currentLsn = position;
        logManager.read(this, position);
        getRowOffsets(keyElements.length);
        bufferEnd = headerElement.getBodyEnd(0);
        return true;
      }
    }
    return false;
  }

  public final boolean next() {
    // The record read is the one at the old position; position becomes the LSN after it.
    currentLsn = position;
    if ( (position = logManager.read(this, position)) > 0) {
      getRowOffsets(keyElements.length);
      bufferEnd = headerElement.getBodyEnd(0);
      return true;
    }
    return false;
  }

  /**
   * Writes a header row carrying priorLsn and leaves 3 bytes for the body length; the timestamp is
   * cleared, so only the first header of a transaction carries one.
   */
  final void resetHeader() {
    rowVariants[4].setLong(priorLsn);
    writeRow(rowVariants, 0, 5);
    headerStart = bufferPos;
    bufferPos = headerStart + 3;
    recordStart = bufferPos;
    rowVariants[3].setUnassignedNull();
  }

  /**
   * Commits the blocks on dirtyList at lsn. When a checkpointer exists, blocks whose LSN is more
   * than 4096 behind txLsn first get BACKLINK records with their current LSN, written as a log
   * record of their own, and the commit then uses that record's LSN: with txLsn 10000, a block at
   * 5000 qualifies. Blocks with flag bit 8 also get a CHECK record and are written out, unless a
   * flush is already doing so.
   */
  private final void flushDirty(long lsn) {
    boolean modified = false;
    for (CacheEntry u = dirtyList; u != null; u = u.nextDirty) {
      if (blockManager.fileStore.checkpointer != null && !blockManager.isExcluded(u.key) &&
          Packer.unpackLong(u.data, 1) < txLsn - 4096) {
        modified = true;
        if (13 + bufferPos > maxRecordSize) {
          writeBlockHeader();
          resetHeader();
        }
        buffer[bufferPos] = 21;
        bufferPos++;
        Packer.packInt(buffer, bufferPos, u.key);
        bufferPos += 4;
        System.arraycopy(u.data, 1, buffer, bufferPos, 8);
        bufferPos += 8;
      }
    }
    if (modified) {
      writeBlockHeader();
      lsn = priorLsn;
      resetHeader();
    }

    while (dirtyList != null) {
      blockManager.commitRecord(dirtyList, lsn);
      CacheEntry u = dirtyList;
      dirtyList = dirtyList.nextDirty;
      u.nextDirty = null;
      // flushing keeps logOpBytes, which flushes in turn, from writing block images again.
      if ( (u.flags & 8) != 0 && !flushing) {
        try {
          flushing = true;
          logOpBytes(u.key, u.data, computeBlockSize(u.data));
          blockManager.fileStore.writer.write(u);
        }
        finally {
          flushing = false;
        }
      }
    }
    dirtyList = null;
  }

  /**
   * Fills the 3-byte prefix with 16 and the body length, lets headerElement finish the header,
   * appends a 3-byte BACKLENGTH holding the full length, and appends the record to the log.
   */
  private final void writeBlockHeader() {
    int bodyLength = bufferPos - headerStart - 3;
    buffer[headerStart] = 16;
    buffer[headerStart + 1] = (byte) (bodyLength >> 8);
    buffer[headerStart + 2] = (byte) bodyLength;
    bufferPos += 3;
    headerElement.writeHeader(buffer, 0, bufferPos);

    buffer[bufferPos - 3] = 24;
    Packer.packShort(buffer, bufferPos - 2, bufferPos);
    logManager.append(this, buffer, bufferPos);
  }

  /**
   * XA records are opcode, 2-byte length and the xid; PREPARE adds the connection state byte, and
   * every record is flushed at once.
   */
  final void logXa(byte[] block, int opcode) {
    switch (opcode) {
      case 27:
      case 28:
      case 29:
      case 40:
      case 42:
      case 43:
        if (3 + block.length + bufferPos > maxRecordSize)
          flushLogBuffer();
        writeOpBytes(opcode, block);
        break;
      case 41:
        if (4 + block.length + bufferPos > maxRecordSize)
          flushLogBuffer();
        writeOpBytes(opcode, block);
        buffer[bufferPos] = (byte) connection.connState;
        bufferPos++;
        break;
      default:
        break;
    }
    flushLogBuffer();
  }

  private final void writeOpBytes(int opcode, byte[] block) {
    buffer[bufferPos] = (byte) opcode;
    bufferPos++;
    Packer.packShort(buffer, bufferPos, block.length);
    bufferPos += 2;
    System.arraycopy(block, 0, buffer, bufferPos, block.length);
    bufferPos += block.length;
  }

  final void logNameRecord(StreamRequest t) {
    String name = ((TxDescriptor) t).label;

    byte[] dw = new byte[name.length() * 2];
    // The name is encoded into at most 128 bytes.
    encoder.encode(name, dw, 0, 128, false);
    int length = encoder._available();

    if (19 + length + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = 25;
    bufferPos++;
    // the stream type, which redo gives back to the request (XATx.restore reopens it with it)
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, t.access, true);
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, t.connectionId, true);
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, t.lockId, true);

    buffer[bufferPos] = (byte) (t.locked ? 1 : 0);
    bufferPos++;
    Packer.packShort(buffer, bufferPos, length);
    bufferPos += 2;
    System.arraycopy(dw, 0, buffer, bufferPos, length);
    bufferPos += length;
  }

  final void logRowLock(JoinEntry jp) {
    if (7 + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = 44;
    bufferPos++;
    bufferPos += Packer.packAsciiInt(buffer, bufferPos, jp.id, true);
    buffer[bufferPos] = (byte) (jp.exclusive ? 1 : 0);
    bufferPos++;
  }

  /**
   * COMMIT is the single byte 23.
   */
  final void logCommit() {
    if (1 + bufferPos > maxRecordSize)
      flushLogBuffer();
    buffer[bufferPos] = 23;
    bufferPos++;
    // No block image may follow the COMMIT under this transaction's header: recovery would take
    // it for the transaction again. Blocks pending a checkpoint are left to the checkpoint.
    boolean wasFlushing = flushing;
    flushing = true;
    try {
      flushLogBuffer();
    }
    finally {
      flushing = wasFlushing;
    }
  }

  final void flushLogBuffer() {
    if (bufferPos > recordStart) {
      writeBlockHeader();
      // priorLsn is read after the append and before resetHeader, and the dirty blocks are
      // committed at it.
      long endOfLog = priorLsn;
      resetHeader();
      flushDirty(endOfLog);
    }
  }

  /**
   * Opens a transaction record chain: priorLsn 0 marks its first record, which dumpRecord uses to
   * spot a new transaction. A NAME record follows, then a LOG_PHYS_UNDO when autoCommit is off,
   * which recovery reads as physicalUndo; both are flushed at once.
   */
  final void beginTransaction(int sequence, int connectionId) {
    txId = sequence;
    rowVariants[3].setLong(System.currentTimeMillis());
    rowVariants[1].setInt(connectionId);
    rowVariants[2].setInt(sequence);
    priorLsn = 0L;
    resetHeader();
    buffer[bufferPos] = 20;
    bufferPos++;
    // skip length
    int length = bufferPos;
    bufferPos += 2;
    System.arraycopy(nameBytes, 0, buffer, bufferPos, nameBytes.length);
    bufferPos += nameBytes.length;
    Packer.packShort(buffer, length, nameBytes.length);

    if (!autoCommit) {
      buffer[bufferPos] = 37;
      bufferPos++;
    }
    flushLogBuffer();
  }

  // Log record columns: length, connection id, sequence, timestamp, prior LSN and body.
  private static synchronized Column[] getColumns(int maxInline) {
    if (logColumns == null ||
        logColumns[5].getMaxInline() != maxInline) {
      logColumns = new Column[6];
      logColumns[0] = newColumn("Length", 4);
      logColumns[1] = newColumn("ConId", 4);
      logColumns[2] = newColumn("Sequence", 4);
      logColumns[3] = newColumn("TimeStamp", 5);
      logColumns[4] = newColumn("PriorLSN", 5);
      logColumns[5] = newColumn("Body", 18);
      logColumns[5].setFixedPrecision(true);
      logColumns[5].setMaxInline(maxInline);
    }
    return logColumns;
  }

  private static final Column newColumn(String name, int type) {
    return new Column(name, name, type);
  }

  public TxLog(DataStoreConnection connection,
               BlobLocator manager, LogManager logManager, Locale locale,
               int maxInline, String connectionName, boolean autoCommit) {
    stopLsn = Long.MAX_VALUE;
    slot = new CursorSlot();
    this.logManager = logManager;
    this.connection = connection;

    blockManager = manager;
    position = 0L;
    this.autoCommit = autoCommit;

    Column[] cl = getColumns(maxInline);
    keyElements = new KeyElement[cl.length];
    rowVariants = new RowVariant[cl.length];
    headerElement = new HeaderElement();
    // Column 0 is the header element, which writeBlockHeader and the body-end lookups use.
    keyElements[0] = headerElement;
    rowVariants[0] = new RowVariant(4);
    for (int i = 1; i < cl.length; i++) {
      keyElements[i] = BlobLocator.createKeyElement(cl[i], false, false, 64,
                                                    false, false, null, locale, null, 655360,
                                                    3, false, false);
      rowVariants[i] = new RowVariant(cl[i].getDataType());
      rowSize += keyElements[i].getValueSize();
    }
    // The last 3 bytes of a row are kept for the BACKLENGTH trailer that writeBlockHeader appends.
    maxRecordSize = rowSize - 3;
    allocateBuffer();

    encoder = new StringEncoder();
    decoder = new StringDecoder(false);
    // recordBuffer matches buffer, so any record written fits when read back.
    recordBuffer = new byte[buffer.length];
    setReader(new BlockReader(logManager, this));

    // encode the name into the buffer
    StringEncoder z = new StringEncoder();
    // The name is cut to 64 characters so that it encodes into the 130-byte array.
    if (connectionName.length() > 64)
      connectionName = connectionName.substring(0, 64);

    byte[] encoded = new byte[130];
    z.encode(connectionName, encoded, 0, 130, false);
    nameBytes = new byte[z._available()];
    System.arraycopy(encoded, 0, nameBytes, 0, nameBytes.length);
  }
}
