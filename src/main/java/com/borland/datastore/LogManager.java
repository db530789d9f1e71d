package com.borland.datastore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The log files of a store. An LSN is the file number in the upper 32 bits and the byte offset
 * in that file in the lower 32. Records are appended to an in-memory tail and written out by
 * write and flush. Files are named {@code <base>_LOGA_<10 digits>}; the anchor file
 * {@code <base>_LOGA_ANCHOR} keeps the first file, the checkpoint and whether the log was shut
 * down cleanly. A record never spans two files, and no record has LSN 0.
 *
 * Locks are taken in the order writeLock, this, then the cache.
 */
class LogManager {
  /**
   * The header at the start of every log file; the first record of a file is at this offset, so no
   * record has LSN 0.
   */
  static final int FILE_HDR = 64;
  private static final int FILE_MAGIC = 0x4c4f4741;
  private static final int ANCHOR_MAGIC = 0x414e4348;
  /**
   * Layout: magic at 0, birth stamp at 4, first file at 12, checkpoint at 16, end at 24, clean
   * flag at 32.
   */
  private static final int ANCHOR_LENGTH = 48;

  /** Taken before this monitor by writers of the log files. */
  final Object writeLock = new Object();
  /** Everything below it is in the log files. */
  volatile long flushedLsn;

  private TxManager txManager;
  private StatusRecorder statusRecorder;
  private String base;
  private boolean readOnly;
  private boolean failed;
  private boolean started;
  private long birthStamp;
  private int firstFileNo;
  private int maxLogSize;
  private int maxOpenLogs;
  private int logBlockSize;
  /** The next LSN to be assigned. */
  private long end;
  private long refreshedLsn;
  /** Sealed end offset of every file that has a successor. */
  private final HashMap sealed = new HashMap();
  /** Appended records not yet known to be written, in LSN order. */
  private final Vector pending = new Vector();
  /** Numbers of files written since they were last synced. */
  private final HashSet unsynced = new HashSet();
  /**
   * Access order, so iteration starts at the least recently used open file.
   */
  private final LinkedHashMap files = new LinkedHashMap(16, 0.75f, true);
  /** The registered TxLogs, linked through their peer field. */
  private TxLog logs;

  /** A run of appended records in one file. */
  private static final class Segment {
    /**
     * start is the offset in the file; written counts the bytes of data already in the file.
     */
    int fileNo;
    int start;
    byte[] data;
    int length;
    int written;

    Segment(int fileNo, int start, int size) {
      this.fileNo = fileNo;
      this.start = start;
      data = new byte[size];
    }
  }

  final void setTxManager(TxManager m) {
    txManager = m;
  }

  final void setStatusRecorder(StatusRecorder r) {
    statusRecorder = r;
  }

  private static String fileSuffix(int n) {
    String s = Integer.toString(n);
    // Pads to 10 digits. Example: 7 gives 0000000007.
    return "0000000000".substring(s.length()) + s;
  }

  private File logFile(int fileNo) {
    return new File(base + "_LOGA_" + fileSuffix(fileNo));
  }

  private File anchorFile() {
    return new File(base + "_LOGA_ANCHOR");
  }

  private static int fileNo(long lsn) {
    return (int) (lsn >>> 32);
  }

  private static long lsnOf(int fileNo, int offset) {
    // The mask keeps an offset with bit 31 set out of the file number.
    return ((long) fileNo << 32) | (offset & 0xffffffffL);
  }

  /**
   * Opens the log of the store that the TxManager runs: new log files and anchor for a store being
   * created, else the existing log, whose end is found by scanning its last file.
   */
  final synchronized void start(boolean readOnly) {
    TxSettings s = txManager.activeSettings;
    this.readOnly = readOnly;
    String name = txManager.getStoreName();
    File store = BlockStream.getAbsoluteFile(name);
    String fileName = store.getName();
    // The extension is stripped whatever its case.
    if (fileName.toLowerCase().endsWith(".jds"))
      fileName = fileName.substring(0, fileName.length() - 4);
    String dir = s.aLogDir != null && s.aLogDir.length() > 0 ? s.aLogDir : store.getParent();
    base = new File(dir, fileName).getPath();
    // the running size: TxManager measures checkpoint distances across files with it
    maxLogSize = s.maxLogSize = s.maxLogSize == 0 ? TxManager.DEFAULT_LOG_SIZE :
      Math.max(s.maxLogSize, TxManager.MIN_LOG_SIZE);
    // Clamped between the minimum and the maximum. Example: below the minimum, the minimum is
    // used.
    maxOpenLogs = s.maxOpenLogs = s.maxOpenLogs == 0 ? TxManager.DEFAULT_OPEN_LOGS :
      Math.min(Math.max(s.maxOpenLogs, TxManager.MIN_OPEN_LOGS), TxManager.MAX_OPEN_LOGS);
    // The default counts in KB; a size given in the settings is taken as bytes.
    logBlockSize = s.logBlockSize = s.logBlockSize == 0 ? TxManager.DEFAULT_LOG_BLOCK_SIZE * 1024 : s.logBlockSize;

    birthStamp = txManager.store.getBirthStamp();
    File anchor = anchorFile();
    // A new store refuses to reuse an existing anchor or first file, so an old log is never
    // overwritten.
    if ((txManager.getStoreFlags() & 1) != 0) {
      if (anchor.exists() || logFile(1).exists())
        TxException.logExists(anchor.exists() ? anchor.getPath() : logFile(1).getPath());
      firstFileNo = 1;
      end = lsnOf(1, FILE_HDR);
      // A read-only store writes neither log file nor anchor.
      if (!readOnly) {
        channel(1, true);
        writeAnchor(s.checkpointLsn, false);
      }
    }
    else {
      readAnchor(anchor, s);
    }
    // Everything before end is already in the files at start.
    flushedLsn = end;
    refreshedLsn = end;
    started = true;
  }

  private void readAnchor(File anchor, TxSettings s) {
    byte[] b = new byte[ANCHOR_LENGTH];
    if (!anchor.exists())
      TxException.missingLogFile(anchor.getPath());
    try {
      if (anchor.length() != ANCHOR_LENGTH)
        TxException.invalidAnchorLength(anchor.getPath(), (int) anchor.length());
      RandomAccessFile f = new RandomAccessFile(anchor, "r");
      try {
        f.readFully(b);
      }
      finally {
        f.close();
      }
    }
    catch (IOException ex) {
      TxException.invalidAnchorLength(anchor.getPath());
    }
    if (Packer.unpackInt(b, 0) != ANCHOR_MAGIC)
      TxException.invalidAnchorLength(anchor.getPath());
    if (Packer.unpackLong(b, 4) != birthStamp)
      TxException.birthstampMismatch(anchor.getPath(), Long.toString(Packer.unpackLong(b, 4)),
                                     txManager.getStoreName(), Long.toString(birthStamp));
    firstFileNo = Packer.unpackInt(b, 12);
    long lastEnd = Packer.unpackLong(b, 24);

    int last = firstFileNo;
    if (!logFile(last).exists())
      TxException.missingLogFile(logFile(last).getPath());
    // The last file is the first gap in the numbering after firstFileNo.
    while (logFile(last + 1).exists())
      last++;
    if (fileNo(lastEnd) > last)
      TxException.missingLogFile(logFile(fileNo(lastEnd)).getPath());
    // The checkpoint must lie in a file still kept.
    if (s.checkpointLsn != 0 && fileNo(s.checkpointLsn) < firstFileNo)
      TxException.missingCheckpointFile(logFile(fileNo(s.checkpointLsn)).getPath());
    byte[] h = new byte[FILE_HDR];
    for (int n = firstFileNo; n <= last; n++) {
      readFully(channel(n, false), 0, h, FILE_HDR);
      if (Packer.unpackInt(h, 0) != FILE_MAGIC || Packer.unpackInt(h, 12) != n)
        TxException.invalidAnchorLength(logFile(n).getPath());
      if (Packer.unpackLong(h, 4) != birthStamp)
        TxException.birthstampMismatch(logFile(n).getPath(),
                                       Long.toString(Packer.unpackLong(h, 4)),
                                       txManager.getStoreName(), Long.toString(birthStamp));
      // Each file's header holds the sealed end of the file before it.
      if (n > firstFileNo)
        sealed.put(Integer.valueOf(n - 1), Integer.valueOf(Packer.unpackInt(h, 16)));
    }
    // a torn record left by a crash is cut off, unless the log then ends before the checkpoint
    end = lsnOf(last, scanFile(last));
    if (end < s.checkpointLsn)
      TxException.oldLog(base, end, s.checkpointLsn);
    if (!readOnly) {
      try {
        FileChannel ch = channel(last, false);
        // The torn tail is cut off so later appends start right after the last valid record.
        if (ch.size() > (int) end)
          ch.truncate((int) end);
      }
      catch (IOException ex) {
        DataStoreException.throwWriteBlockError(logFile(last).getPath());
      }
    }
  }

  /**
   * Returns the end of the valid records of a file: a torn record ends them.
   */
  private int scanFile(int n) {
    FileChannel ch = channel(n, false);
    byte[] h = new byte[5];
    byte[] t = new byte[3];
    int pos = FILE_HDR;
    try {
      long size = ch.size();
      while (pos + 5 <= size) {
        readFully(ch, pos, h, 5);
        int total = Packer.unpackInt(h, 1);
        // A record counts only when its header and trailer agree on a total of 16 to 32767 bytes
        // that lies wholly in the file; the first that fails ends the scan. The long sum cannot
        // overflow.
        if (h[0] != 0x24 || total < 16 || total >= 32768 || pos + (long) total > size)
          break;
        readFully(ch, pos + total - 3, t, 3);
        if (t[0] != 24 || Packer.unpackUnsignedShort(t, 0) != total)
          break;
        pos += total;
      }
    }
    catch (IOException ex) {
      DataStoreException.throwReadBlockError(logFile(n).getPath());
    }
    return pos;
  }

  private void writeAnchor(long checkpointLsn, boolean clean) {
    byte[] b = new byte[ANCHOR_LENGTH];
    Packer.packInt(b, 0, ANCHOR_MAGIC);
    Packer.packLong(b, 4, birthStamp);
    Packer.packInt(b, 12, firstFileNo);
    Packer.packLong(b, 16, checkpointLsn);
    Packer.packLong(b, 24, end);
    b[32] = (byte) (clean ? 1 : 0);
    File anchor = anchorFile();
    // Written and synced under a temporary name, then moved over the anchor at once, so a crash
    // leaves the old anchor or the new one whole.
    File temp = new File(anchor.getPath() + "_NEW");
    try {
      RandomAccessFile f = new RandomAccessFile(temp, "rw");
      try {
        f.setLength(0);
        f.write(b);
        f.getFD().sync();
      }
      finally {
        f.close();
      }
      Files.move(temp.toPath(), anchor.toPath(), StandardCopyOption.REPLACE_EXISTING,
                 StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException ex) {
      // After a failure, every later append and write throws.
      failed = true;
      DataStoreException.throwCannotCreateFile(anchor.getPath());
    }
  }

  /**
   * The open channel of a log file. A new file gets its header, with the sealed end of the file
   * before it.
   */
  private FileChannel channel(int n, boolean create) {
    Integer key = Integer.valueOf(n);
    FileChannel ch = (FileChannel) files.get(key);
    // A get also makes the file the most recently used.
    if (ch != null)
      return ch;
    File f = logFile(n);
    try {
      if (!f.exists() && !create)
        TxException.missingLogFile(f.getPath());
      boolean fresh = !f.exists();
      ch = new RandomAccessFile(f, readOnly ? "r" : "rw").getChannel();
      if (fresh) {
        byte[] h = new byte[FILE_HDR];
        Packer.packInt(h, 0, FILE_MAGIC);
        Packer.packLong(h, 4, birthStamp);
        Packer.packInt(h, 12, n);
        Integer prev = (Integer) sealed.get(Integer.valueOf(n - 1));
        // 0 when no earlier file is sealed.
        Packer.packInt(h, 16, prev == null ? 0 : prev.intValue());
        Packer.packInt(h, 20, maxLogSize);
        Packer.packInt(h, 24, logBlockSize);
        ch.write(ByteBuffer.wrap(h), 0);
        // The header is on disk before any record is written after it.
        ch.force(true);
      }
    }
    catch (IOException ex) {
      failed = true;
      DataStoreException.throwCannotCreateFile(f.getPath());
    }
    files.put(key, ch);
    // The file just opened is never the one closed.
    closeIdle(n);
    return ch;
  }

  private void closeIdle(int keep) {
    Iterator i = files.entrySet().iterator();
    // Stops once enough are closed, or leaves more than maxOpenLogs open when every file is in
    // use.
    while (files.size() > maxOpenLogs && i.hasNext()) {
      Map.Entry e = (Map.Entry) i.next();
      int n = ((Integer) e.getKey()).intValue();
      // Kept: the current file, files with unwritten segments, and files whose writes still need a
      // sync.
      if (n == keep || n == fileNo(end) || isPending(n) || unsynced.contains(Integer.valueOf(n)))
        continue;
      try {
        ((FileChannel) e.getValue()).close();
      }
      catch (IOException ex) {
      }
      i.remove();
    }
  }

  private boolean isPending(int fileNo) {
    for (int i = 0; i < pending.size(); i++) {
      if (((Segment) pending.elementAt(i)).fileNo == fileNo)
        return true;
    }
    return false;
  }

  private static void readFully(FileChannel ch, long pos, byte[] b, int len) {
    ByteBuffer bb = ByteBuffer.wrap(b, 0, len);
    try {
      while (bb.hasRemaining()) {
        // At end of file the rest of b is left as it was.
        if (ch.read(bb, pos + bb.position()) < 0)
          break;
      }
    }
    catch (IOException ex) {
      DataStoreException.throwReadBlockError(ex.getMessage());
    }
  }

  /**
   * Copies len bytes at lsn into b, from the unwritten tail or from the file.
   */
  private void readBytes(long lsn, byte[] b, int off, int len) {
    int n = fileNo(lsn);
    int pos = (int) lsn;
    for (int tries = 0; ; tries++) {
      FileChannel ch;
      synchronized (this) {
        for (int i = 0; i < pending.size(); i++) {
          Segment seg = (Segment) pending.elementAt(i);
          // Served from memory only when the bytes lie wholly in one segment; else they are read
          // from the file.
          if (seg.fileNo == n && pos >= seg.start && pos + len <= seg.start + seg.length) {
            System.arraycopy(seg.data, pos - seg.start, b, off, len);
            return;
          }
        }
        // The file is read outside this monitor so appends are not held up.
        ch = channel(n, false);
      }
      ByteBuffer bb = ByteBuffer.wrap(b, off, len);
      try {
        while (bb.hasRemaining()) {
          if (ch.read(bb, pos + (bb.position() - off)) < 0)
            break;
        }
        return;
      }
      catch (ClosedChannelException ex) {
        // another file was opened meanwhile and closed this one: open it again
        if (tries > 0)
          DataStoreException.throwReadBlockError(logFile(n).getPath());
      }
      catch (IOException ex) {
        DataStoreException.throwReadBlockError(logFile(n).getPath());
      }
    }
  }

  /**
   * Adds a record to the tail. It does no I/O, since it runs under the cache lock. The log's
   * priorLsn, txLsn, flushed and mark then describe this record.
   */
  final synchronized void append(TxLog log, byte[] b, int len) {
    if (failed)
      TxException.appendFailed();
    int offset = (int) end;
    // A record that does not fit starts the next file, unless this file is still empty. Example:
    // maxLogSize 1000, offset 900 and len 200 seal the file at 900 and put the record at offset 64
    // of the next one.
    if (offset + len > maxLogSize && offset > FILE_HDR) {
      sealed.put(Integer.valueOf(fileNo(end)), Integer.valueOf(offset));
      end = lsnOf(fileNo(end) + 1, FILE_HDR);
    }
    long lsn = end;
    try {
      Segment seg = pending.isEmpty() ? null : (Segment) pending.lastElement();
      // A new segment starts on a new file or after a gap, with at least logBlockSize bytes.
      if (seg == null || seg.fileNo != fileNo(lsn) || seg.start + seg.length != (int) lsn) {
        seg = new Segment(fileNo(lsn), (int) lsn, Math.max(len, logBlockSize));
        pending.addElement(seg);
      }
      if (seg.length + len > seg.data.length) {
        // Doubles, or grows to fit a record larger than that.
        byte[] grown = new byte[Math.max(seg.data.length * 2, seg.length + len)];
        System.arraycopy(seg.data, 0, grown, 0, seg.length);
        seg.data = grown;
      }
      System.arraycopy(b, 0, seg.data, seg.length, len);
      seg.length += len;
    }
    catch (OutOfMemoryError ex) {
      failed = true;
      TxException.appendFailed();
    }
    if (log != null) {
      // The first record of a transaction becomes its txLsn; only that record leaves flushed true.
      if (log.priorLsn == 0)
        log.txLsn = lsn;
      log.flushed = log.priorLsn == 0;
      log.priorLsn = lsn;
      log.mark = lsn + len;
    }
    // end moves only after the record is in a segment.
    end = lsn + len;
  }

  /**
   * Copies the record at lsn into the log's record buffer and returns the LSN of the record after
   * it, or 0 when lsn is not a record of the log. The sealed end of a file stands for the first
   * record of the next one.
   */
  final long read(TxLog log, long lsn) {
    if (lsn <= 0 || lsn >= getEndLsn())
      return 0L;
    lsn = pastSealed(lsn);
    byte[] buf = log.recordBuffer;
    readBytes(lsn, buf, 0, 5);
    int total = Packer.unpackInt(buf, 1);
    // A record larger than the log's buffer is refused like a bad LSN.
    if (buf[0] != 0x24 || total < 16 || total > buf.length)
      TxException.invalidLsn(base, lsn);
    readBytes(lsn + 5, buf, 5, total - 5);
    return pastSealed(lsn + total);
  }

  /** lsn, or the first record of the next file when lsn is at the sealed end of its file. */
  private synchronized long pastSealed(long lsn) {
    Integer s = (Integer) sealed.get(Integer.valueOf(fileNo(lsn)));
    return s != null && (int) lsn >= s.intValue() ? lsnOf(fileNo(lsn) + 1, FILE_HDR) : lsn;
  }

  /**
   * Copies the record just before lsn into the log's record buffer and returns its LSN, or 0
   * when there is none in the retained log.
   */
  final long load(TxLog log, long lsn) {
    long p = lsn;
    synchronized (this) {
      // At the start of a file, the record before is the last one of the previous file, if that
      // file is still kept.
      if ((int) lsn <= FILE_HDR) {
        Integer s = (Integer) sealed.get(Integer.valueOf(fileNo(lsn) - 1));
        if (s == null || fileNo(lsn) - 1 < firstFileNo)
          return 0L;
        p = lsnOf(fileNo(lsn) - 1, s.intValue());
      }
    }
    byte[] t = new byte[3];
    readBytes(p - 3, t, 0, 3);
    if (t[0] != 24)
      return 0L;
    // The trailer holds the record's total length. Example: a record ending at offset 200 with
    // total 40 starts at 160.
    long rec = p - Packer.unpackUnsignedShort(t, 0);
    if ((int) rec < FILE_HDR)
      return 0L;
    read(log, rec);
    return rec;
  }

  final synchronized long getEndLsn() {
    return end;
  }

  /**
   * The end of the log, if no connection but skip runs a transaction that logged changes; else -1,
   * with that connection in found[0]. A read-only transaction starts there.
   */
  final synchronized long quietEnd(DataStoreConnection skip, DataStoreConnection[] found) {
    for (TxLog l = logs; l != null; l = l.peer) {
      DataStoreConnection c = l.connection;
      if (c != null && c != skip && c.transactionActive && l.txLsn != 0L &&
          l.priorLsn != l.txLsn) {
        found[0] = c;
        return -1L;
      }
    }
    return end;
  }

  final synchronized long getLsn() {
    return refreshedLsn;
  }

  final synchronized void refresh() {
    refreshedLsn = end;
    closeIdle(fileNo(end));
  }

  /**
   * The first LSN of the file that holds lsn, or of the first file kept when lsn is older.
   */
  final synchronized long getFileStart(long lsn) {
    return lsnOf(Math.max(fileNo(lsn), firstFileNo), FILE_HDR);
  }

  /**
   * Writes the tail up to at least lsn, and syncs it unless commits are soft. Without flushOnly it
   * also closes idle files. Called outside these locks, it may start a checkpoint.
   */
  final void write(TxLog log, long lsn, boolean flushOnly) {
    writeOut(!txManager.isSoftCommit(), lsn);
    if (!flushOnly)
      refresh();
    // A checkpoint takes writeLock then this, so it only starts when the caller holds neither.
    if (!Thread.holdsLock(this) && !Thread.holdsLock(writeLock))
      txManager.checkPointIfNeeded();
  }

  /**
   * Writes and syncs everything appended so far, soft commit or not.
   */
  final void flush(TxLog log) {
    writeOut(true, Long.MAX_VALUE);
  }

  private void writeOut(boolean sync, long lsn) {
    synchronized (writeLock) {
      // Nothing to do when the bytes are already written and no sync is asked for.
      if (lsn <= flushedLsn && !sync)
        return;
      Segment[] segs;
      int[] lengths;
      long upTo;
      Integer[] dirty;
      synchronized (this) {
        if (failed)
          TxException.appendFailed();
        segs = new Segment[pending.size()];
        pending.copyInto(segs);
        // Appends go on while the files are written, so the lengths are taken now and only those
        // bytes are written.
        lengths = new int[segs.length];
        for (int i = 0; i < segs.length; i++)
          lengths[i] = segs[i].length;
        upTo = end;
        // Files written earlier without a sync are synced now.
        dirty = sync ? (Integer[]) unsynced.toArray(new Integer[0]) : new Integer[0];
      }
      try {
        // a file is synced once its last segment is written, before the next file is opened
        for (int i = 0; i < segs.length; i++) {
          Segment seg = segs[i];
          FileChannel ch;
          synchronized (this) {
            ch = channel(seg.fileNo, true);
          }
          // Starts where the last write of this segment stopped.
          ByteBuffer bb = ByteBuffer.wrap(seg.data, seg.written, lengths[i] - seg.written);
          long pos = seg.start + seg.written;
          while (bb.hasRemaining())
            pos += ch.write(bb, pos);
          if (sync && (i + 1 == segs.length || segs[i + 1].fileNo != seg.fileNo))
            ch.force(false);
        }
        for (int i = 0; i < dirty.length; i++) {
          FileChannel ch;
          synchronized (this) {
            // A checkpoint may have deleted the file meanwhile.
            if (dirty[i].intValue() < firstFileNo)
              continue;
            ch = channel(dirty[i].intValue(), false);
          }
          ch.force(false);
        }
      }
      catch (IOException ex) {
        synchronized (this) {
          failed = true;
        }
        TxException.appendFailed();
      }
      synchronized (this) {
        for (int i = 0; i < segs.length; i++) {
          segs[i].written = lengths[i];
          if (!sync)
            unsynced.add(Integer.valueOf(segs[i].fileNo));
          // A segment that gained records meanwhile stays pending for them.
          if (segs[i].written == segs[i].length)
            pending.removeElement(segs[i]);
        }
        if (sync)
          unsynced.clear();
        // Never moves back, even when a later writer finished first.
        if (upTo > flushedLsn)
          flushedLsn = upTo;
      }
    }
  }

  /**
   * An undo did not fit the block: the log is marked failed and later appends throw.
   */
  final void checkFailed() {
    synchronized (this) {
      // Marked before the throw, so later appends fail as well.
      failed = true;
    }
    DataStoreException.throwUpdateFailed(base);
  }

  final synchronized void register(TxLog log) {
    for (TxLog l = logs; l != null; l = l.peer) {
      // Registering twice adds nothing.
      if (l == log)
        return;
    }
    log.peer = logs;
    logs = log;
  }

  final synchronized void unregister(TxLog log) {
    if (logs == log) {
      logs = log.peer;
    }
    else {
      for (TxLog l = logs; l != null; l = l.peer) {
        if (l.peer == log) {
          l.peer = log.peer;
          break;
        }
      }
    }
    // A removed log no longer links into the list.
    log.peer = null;
  }

  /**
   * The oldest LSN still needed: lsn, or the start of a transaction still running, a prepared
   * one, or a running dump.
   */
  private long retainedLsn(long lsn) {
    long min = lsn;
    for (TxLog l = logs; l != null; l = l.peer) {
      long t = l.getTxLsn();
      if (t != 0 && t < min)
        min = t;
      t = l.getStopLsn();
      if (t < min)
        min = t;
      t = l.minActiveLsn();
      if (t != 0 && t < min)
        min = t;
    }
    return min;
  }

  /**
   * Records lsn as the start of recovery, then deletes the files that hold nothing from the
   * retained LSN on.
   */
  final void checkpoint(long lsn) {
    synchronized (writeLock) {
      synchronized (this) {
        if (readOnly || !started)
          return;
        long keep = retainedLsn(lsn);
        int keepFile = fileNo(keep);
        int oldFirst = firstFileNo;
        // Never deletes the file the log currently ends in.
        while (firstFileNo < keepFile && firstFileNo < fileNo(end)) {
          sealed.remove(Integer.valueOf(firstFileNo));
          firstFileNo++;
        }
        // The anchor names the new first file before the old files are deleted, so it never names
        // a deleted file.
        writeAnchor(lsn, false);
        for (int n = oldFirst; n < firstFileNo; n++) {
          FileChannel ch = (FileChannel) files.remove(Integer.valueOf(n));
          try {
            if (ch != null)
              ch.close();
          }
          catch (IOException ex) {
          }
          logFile(n).delete();
        }
      }
    }
    // Recorded after the locks are given up.
    if (statusRecorder != null)
      statusRecorder.record(txManager.getStoreName(), "Checkpoint: 0x" + Long.toHexString(lsn));
  }

  /**
   * Writes and syncs the log, marks the anchor clean and closes the files.
   */
  final void shutdown(long recoveryBase, boolean sync) {
    synchronized (writeLock) {
      // A failed or read-only log is not marked clean.
      if (!readOnly && !failed) {
        writeOut(true, Long.MAX_VALUE);
        synchronized (this) {
          writeAnchor(recoveryBase, true);
        }
      }
      synchronized (this) {
        for (Iterator i = files.values().iterator(); i.hasNext(); ) {
          try {
            ((FileChannel) i.next()).close();
          }
          catch (IOException ex) {
          }
        }
        files.clear();
        // Later checkpoints do nothing once this is false.
        started = false;
      }
    }
  }
}
