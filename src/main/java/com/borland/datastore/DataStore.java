package com.borland.datastore;

import com.borland.datastore.javax.sql.XAList;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

/**
 * A store file: its header, blocks, cache and log. A DataStore is also the
 * store's own connection, through which the store is created, opened,
 * recovered, checkpointed and shut down.
 */
public class DataStore extends DataStoreConnection implements LogStore {
  /** open user connections of all stores */
  static int openCount;
  static boolean designerHelp;
  private static JdsLicense jdsLicense;
  /** the open stores, shut down by the cache's shutdown hook */
  private static final Vector openStores = new Vector();

  /** LogStore flags */
  static final int CREATING = 1, READ_ONLY = 2, CLEAN = 4;
  static final int DEFAULT_VERSION = 655360;

  int version;
  /** block size in kilobytes */
  int blockSize = 4;
  long blockBytes;
  int storeOptions = 3;
  Locale locale;
  StoreHeader storeHeader;
  File file;
  BlockFile blockFile;
  boolean closing;
  String tempDirectory;
  TxManager txManager;
  LogManager logManager;
  LockManager lockManager;
  HandleManager handleManager;
  UndoManager undoManager;
  ReadOnlyPool readOnlyPool;
  StreamSet streams = new StreamSet();
  BlobLocator mainLocator;
  CacheManager cache;
  private boolean autoShutdown;
  private int maxSortBuffer;
  private boolean creating;
  private boolean wasClean;
  /** whether the store is registered with the cache */
  private boolean listening;
  private boolean checkpointed;
  private final Object checkpointLock = new Object();
  private final Vector connections = new Vector();
  private DataStoreConnection checkpointer, xaConnection;
  private int checkpointSequence;
  /** the next connection id, and the mark the header keeps above the ids given out */
  private int nextId, reservedConnectionId;
  private XAList xaList;
  /** the log directory the log moves to at shutdown ("" for the store's own), else null */
  private String newLogDir;
  private volatile DataStore tempStore;

  public DataStore() {
    super();
    // a store is its own connection: open() must not look for another store
    dataStore = this;
  }

  public static JdsLicense getJdsLicense() {
    // Synchronized on openStores so the license is made only once.
    synchronized (openStores) {
      if (jdsLicense == null) {
        jdsLicense = new JdsLicense();
      }
      return jdsLicense;
    }
  }

  /** The columns of the table of SQL methods (/SYS/METHODS): name and Java method. */
  static Column[] getMethodTableColumns() {
    return new Column[] {new Column("NAME", "NAME", 16), new Column("METHOD", "METHOD", 16)};
  }

  /** Longest row a table of a store with this block format can hold. */
  static int maxRowLength(int blockFormat, boolean blobs) {
    // With blockFormat 4 the limit is 4032 bytes with blobs, 2016 without.
    int size = blockFormat * 1024;
    return blobs ? size - 64 : (size - 64) / 2;
  }

  final int blockFormat() {
    // Before the file is open there is no header, so the configured size is used.
    return storeHeader != null ? storeHeader.blockFormat : blockSize;
  }

  /** Largest inline field of a log record: a block image fits. */
  final int maxInline() {
    // A 4096-byte block gives 8448. Blocks above 15872 bytes are capped at 32000.
    return Math.min(2 * blockFile.blockSize + 256, 32000);
  }

  public final TxManager getTxManager() {
    return txManager;
  }

  public final void setTxManager(TxManager tm) {
    // null is accepted. A manager bound to another store is refused.
    if (tm != null && tm.store != null && tm.store != this) {
      TxException.txManagerInUse(getFileName());
    }
    txManager = tm;
  }

  /** @param kb the block size of a new store in kilobytes */
  public final void setBlockSize(int kb) {
    checkNotOpen();
    blockSize = kb;
  }

  /** The user limit of the licence key (Integer.MAX_VALUE for unlimited, 0 with no key). */
  public static int getMaxConnections() {
    return getJdsLicense().getMaxUsers();
  }

  public final int getMaxSortBuffer() {
    return maxSortBuffer;
  }

  /** @param size memory a sort may use before it spills to the store, in bytes; 0 for the default */
  public final void setMaxSortBuffer(int size) {
    maxSortBuffer = size;
  }

  public final boolean isAutoShutdown() {
    return autoShutdown;
  }

  public final void setAutoShutdown(boolean autoShutdown) {
    this.autoShutdown = autoShutdown;
  }

  /**
   * The store of the SQL temporary tables and blobs: a store file without a log in the temp
   * directory (tempDir, else the system's), made at first use and deleted at shutdown.
   */
  final DataStore storeManager() {
    // tempStore is volatile and set only after create succeeded, so a thread that doesn't lock
    // never sees a half-made store.
    if (tempStore == null) {
      synchronized (dataStoreLock) {
        if (tempStore == null) {
          DataStore t = new DataStore();
          try {
            File f = File.createTempFile("jds", ".jds", new File(tempDirectory));
            // The temp file only reserves a unique name: create refuses a file that exists.
            f.delete();
            t.setFileName(f.getPath());
          }
          catch (IOException ex) {
            DataStoreException.throwCannotCreateFile(tempDirectory);
          }
          t.setBlockSize(blockFormat());
          t.create();
          tempStore = t;
        }
      }
    }
    return tempStore;
  }

  /**
   * Creates the store file, then opens it; with a TxManager the store is
   * transactional and gets a new log.
   */
  public final void create() {
    synchronized (dataStoreLock) {
      checkNotOpen();
      if (fileName == null) {
        DataStoreException.throwDatastoreNotFound(fileName);
      }
      File f = BlockStream.getAbsoluteFile(fileName);
      if (f.exists()) {
        DataStoreException.throwFileExists(fileName);
      }
      StoreHeader h = new StoreHeader();
      h.version = DEFAULT_VERSION;
      // Kilobytes to bytes: 4 gives 4096.
      h.blockSize = blockSize * 1024;
      h.blockFormat = blockSize;
      h.storeOptions = storeOptions;
      h.locale = Locale.getDefault().toString();
      h.dateTimeFormat = 3;
      h.birthStamp = System.currentTimeMillis();
      h.nextConnectionId = 1;
      h.blockCount = Allocator.RESERVED;
      if (txManager != null) {
        h.txSettings = txManager.getSettings().copy();
        // A new log starts recovery at LSN 0.
        h.txSettings.checkpointLsn = 0L;
      }
      try {
        AbstractIOStream io = BlockStream.open(fileIO, f.getPath(), "rw");
        try {
          // Block 0 holds the header and blocks 1 to RESERVED-1 are written as zeros, except block
          // 1, which is formatted by the Allocator.
          byte[] b = CacheManager.allocBytes(h.blockSize);
          h.write(b);
          io.seek(0L);
          io.write(b, 0, b.length);
          for (int id = 1; id < Allocator.RESERVED; id++) {
            b = CacheManager.allocBytes(h.blockSize);
            if (id == 1) {
              Allocator.format(b, Allocator.RESERVED);
            }
            io.write(b, 0, b.length);
          }
          // The blocks reach the disk before open reads them back.
          io.sync();
        }
        finally {
          io.close();
        }
      }
      catch (IOException ex) {
        DataStoreException.throwCannotCreateFile(fileName);
      }
      // creating shows as CREATING in getFlags and tells startLog the log is new. finally clears
      // it even when open fails.
      creating = true;
      try {
        open();
        // The directory needs mainLocator, so it is made only after open; the header then records
        // its root.
        storeHeader.directoryRoot = mainLocator.createDirectory();
        writeHeader(true);
      }
      finally {
        creating = false;
      }
    }
  }

  /**
   * Connects c to the store and returns its storage manager. The store's
   * own connection opens the file.
   */
  final BlobLocator connect(DataStoreConnection c, DataSet ds, char[] password) {
    // The id is taken after openFile, since the next id comes from the header.
    if (c == this) {
      openFile(password);
      connectionId = nextConnectionId();
      return new BlobLocator(mainLocator, this);
    }
    // Other connections need the store opened first by its own connection.
    if (!open) {
      DataStoreException.throwDatastoreNotOpen(fileName, getUserName());
    }
    c.connectionId = nextConnectionId();
    c.incrementLockCount();
    connections.addElement(c);
    // Read-only transactions of a writable, logged store get their storage manager from the
    // read-only pool.
    if (c.readOnlyTx && logManager != null && !readOnly) {
      return readOnlyPool.open(this, c);
    }
    return new BlobLocator(mainLocator, c);
  }

  /** Opens the file; a protected store lets in only a user with STARTUP rights (res 66). */
  private final void openFile(char[] password) {
    file = BlockStream.getAbsoluteFile(fileName);
    if (!file.exists()) {
      DataStoreException.throwDatastoreNotFound(fileName);
    }
    AbstractIOStream io = null;
    boolean opened = false;
    try {
      io = BlockStream.open(fileIO, file.getPath(), readOnly ? "r" : "rw");
      StoreHeader h = new StoreHeader();
      // The first 256 bytes only give the block size; the whole header block is then read again.
      byte[] b = new byte[256];
      io.seek(0L);
      io.readFully(b, 0, b.length);
      // The block size must be at least 1024, and the file must hold at least one block.
      if (!StoreHeader.isHeader(b) || StoreHeader.readBlockSize(b) < 1024 ||
          io.getLength() < StoreHeader.readBlockSize(b)) {
        DataStoreException.throwDatastoreInvalid(fileName);
      }
      b = new byte[StoreHeader.readBlockSize(b)];
      io.seek(0L);
      io.readFully(b, 0, b.length);
      h.read(b);
      storeHeader = h;
      version = h.version;
      blockSize = h.blockSize / 1024;
      blockBytes = h.blockSize;
      storeOptions = h.storeOptions;
      locale = h.getLocale();
      // The OPEN state is written at open and cleared at shutdown, so a file still marked OPEN was
      // not shut down cleanly.
      wasClean = (h.state & StoreHeader.OPEN) == 0;
      readUsers(io, h.usersRoot, h.blockSize);
      // Users are read and checked before the cache, log or cipher starts. Without users, any user
      // name gets in.
      User u = hasUsers() ? login(getUserName(), password) : null;
      if (u != null && (u.rights & STARTUP) == 0) {
        DataStoreException.throwSecurityErrorByCode(66);
      }
      // The larger of the header's count and the file's length: a header count of 100 and a 440 KB
      // file of 4 KB blocks give 110.
      int count = (int) Math.max(h.blockCount, io.getLength() / h.blockSize);
      blockFile = new BlockFile(io, file.getPath(), h.blockSize, count);
      // The cipher must be set before the first block is read through the cache.
      startCipher(h, u, password);
      cache = CacheManager.acquire(getMinCacheSize());
      mainLocator = new BlobLocator(this, blockFile, cache);
      lockManager = new LockManager();
      handleManager = new HandleManager();
      undoManager = new UndoManager();
      readOnlyPool = new ReadOnlyPool();
      tempDirectory = tempDirName != null ? tempDirName : envTempDir();
      startLog(h);
      nextId = h.nextConnectionId;
      // With the mark equal to nextId, the first id handed out moves the mark and rewrites the
      // header.
      reservedConnectionId = nextId;
      // OPEN stays in the file until shutdown clears it, so a crash is seen at the next open.
      if (!readOnly) {
        h.state = StoreHeader.OPEN;
        writeHeader(true);
      }
      synchronized (openStores) {
        openStores.addElement(this);
      }
      opened = true;
    }
    catch (IOException ex) {
      DataStoreException.throwDatastoreInvalid(fileName);
    }
    finally {
      if (!opened) {
        // io is closed here only when no BlockFile took it over; closeFile closes the rest.
        if (blockFile == null && io != null) {
          try {
            io.close();
          }
          catch (IOException ex) {
          }
        }
        closeFile();
      }
    }
  }

  /**
   * Opens the cipher of an encrypted store with the store key that u, who opens it, keeps
   * (res 66 when u keeps none).
   */
  private final void startCipher(StoreHeader h, User u, char[] password) {
    // The user's key is kept even without a cipher: encryptStore wraps the new store key with it.
    startupKey = u == null ? null : BlockCipher.userKey(password, u.salt);
    if (h.cipherType == null) {
      return;
    }
    if (u == null || u.wrapped == null) {
      DataStoreException.throwSecurityErrorByCode(66);
    }
    storeKey = BlockCipher.unwrap(u.wrapped, h.cipherType, startupKey);
    // A key that does not unwrap is refused with res 77.
    if (storeKey == null) {
      DataStoreException.throwSecurityErrorByCode(77);
    }
    blockFile.cipher = new BlockCipher(h.cipherType, storeKey, h.blockSize);
  }

  /** Starts the log of a transactional store with the persisted settings. */
  private final void startLog(StoreHeader h) {
    boolean created = creating;
    // A store with no log settings stays without a log unless a TxManager is given and the store
    // is writable. It then gets a new log.
    if (h.txSettings == null) {
      if (txManager == null || readOnly) {
        return;
      }
      h.txSettings = txManager.getSettings().copy();
      h.txSettings.checkpointLsn = 0L;
      creating = true;
    }
    // A store with log settings always gets a TxManager, even when none was given.
    if (txManager == null) {
      txManager = new TxManager();
    }
    TxSettings s = txManager.getSettings();
    TxSettings p = h.txSettings;
    s.enabledState = p.enabledState;
    s.commitMode = p.commitMode;
    // the running manager reads its snapshot as is: 0 would mean a checkpoint after every write
    s.checkFrequency = p.checkFrequency != 0 ? p.checkFrequency : TxManager.DEFAULT_CHECK_FREQUENCY;
    s.recordStatus = p.recordStatus;
    s.maxLogSize = p.maxLogSize;
    s.maxOpenLogs = p.maxOpenLogs;
    s.logBlockSize = p.logBlockSize;
    s.aLogDir = p.aLogDir;
    s.bLogDir = p.bLogDir;
    s.checkpointLsn = p.checkpointLsn;
    txManager.readOnly = readOnly;
    txManager.setStore(this);
    try {
      txManager.startup(null, readOnly);
    }
    finally {
      // creating is restored even when startup fails. A new log's recovery start is moved to its
      // end, so nothing before it is replayed.
      boolean newLog = creating;
      creating = created;
      if (newLog && logManager != null) {
        p.checkpointLsn = logManager.getEndLsn();
        txManager.activeSettings.checkpointLsn = p.checkpointLsn;
      }
    }
    blockFile.writer.logManager = logManager;
  }

  /** Writes the header block, and syncs the file when sync is set. */
  final void writeHeader(boolean sync) {
    StoreHeader h = storeHeader;
    // The header keeps the reserved mark, not nextId.
    h.blockCount = blockFile.blockCount;
    h.nextConnectionId = reservedConnectionId;
    byte[] b = CacheManager.allocBytes(blockFile.blockSize);
    h.write(b);
    blockFile.writeBlock(0, b);
    if (sync) {
      blockFile.sync();
    }
  }

  /**
   * Hands out a connection id. Ids are unique across opens: the header keeps
   * a mark above every id given out.
   */
  private final synchronized int nextConnectionId() {
    int id = nextId++;
    // From a mark of 1, id 1 moves the mark to 1025 and writes the header unsynced, and ids 2 to
    // 1024 write nothing. After a crash the next open starts at 1025. A read-only store never
    // moves its mark.
    if (!readOnly && id >= reservedConnectionId) {
      reservedConnectionId = id + 1024;
      writeHeader(false);
    }
    return id;
  }

  /** Called when c's storage manager attached it. */
  final void attached(DataStoreConnection c) {
    // The cache listener is set once per open.
    if (c == this && !listening) {
      getStoreInternals();
      cache.setListener(storeInternals);
      listening = true;
    }
  }

  /** c closed: it lets go of its locks. */
  final void disconnect(DataStoreConnection c) {
    connections.removeElement(c);
    if (lockManager != null) {
      lockManager.releaseAll(c);
    }
  }

  final void resetLog() {
    checkpointed = false;
  }

  /**
   * Attaches the store's own log: recovers what the log holds beyond the
   * last checkpoint, unless the store was shut down cleanly.
   */
  final void attachLog(TxLog log) {
    TxSettings s = storeHeader.txSettings;
    long end = logManager.getEndLsn();
    // A clean shutdown whose checkpoint is at the log's end leaves nothing to replay.
    if (wasClean && s.checkpointLsn == end) {
      return;
    }
    // Replay changes connectionId and txSequence, so they are put back before the commit.
    int id = connectionId, seq = txSequence;
    log.replayLog(s.checkpointLsn, end);
    log.closeRecords();
    connectionId = id;
    txSequence = seq;
    commit();
    log.nextTx();
    log.finishTransactions(this);
    if (!readOnly) {
      // The checkpoint after recovery keeps the next open from replaying the same records.
      checkpoint(txManager);
    }
  }

  /** A connection that restores a transaction left prepared in the log. */
  final DataStoreConnection recoverConnection(String name, int conId, int sequence) {
    DataStoreConnection c = internalConnection(4, conId, name);
    c.txSequence = sequence;
    return c;
  }

  /** The connection that runs the requests of global transactions. */
  final synchronized DataStoreConnection xaConnection() {
    // A closed XA connection is replaced by a new one.
    if (xaConnection == null || !xaConnection.open) {
      xaConnection = internalConnection(4, nextConnectionId(), "XA");
    }
    return xaConnection;
  }

  final synchronized Object xaList() {
    if (xaList == null) {
      xaList = new XAList();
    }
    return xaList;
  }

  private final DataStoreConnection internalConnection(int mode, int id, String name) {
    DataStoreConnection c = new DataStoreConnection();
    c.dataStore = this;
    c.fileName = fileName;
    c.connectionMode = mode;
    c.setUserName(name);
    c.storageManager = new BlobLocator(mainLocator, c);
    c.connectionId = id;
    c.open = true;
    // Internal connections are in connections, so checkpoints see their logs and shutdown closes
    // them. inUse ignores them because their mode is not 0.
    connections.addElement(c);
    c.storageManager.attach(c);
    c.setTxIsolation(c.txIsolation);
    return c;
  }

  // LogStore

  public int getFlags() {
    return (creating ? CREATING : 0) | (readOnly ? READ_ONLY : 0) | (wasClean ? CLEAN : 0);
  }

  /** The birth stamp of the store file, which its log files carry too. */
  public long getBirthStamp() {
    return storeHeader.birthStamp;
  }

  public long getLsn(Object context) {
    LogManager lm = logManager;
    return lm == null ? 0L : lm.getEndLsn();
  }

  public boolean needsSync() {
    return checkpointed;
  }

  public String getName() {
    return BlockStream.getAbsoluteFile(fileName).getPath();
  }

  public TxSettings getSettings() {
    return storeHeader.txSettings;
  }

  public void setLogManager(LogManager logManager) {
    this.logManager = logManager;
  }

  /**
   * Persists the settings of the TxManager; they take effect at the next open. A new log
   * directory is taken at shutdown, when the log files are moved there.
   */
  public void settingsChanged() {
    if (open && !readOnly && txManager != null && storeHeader.txSettings != null) {
      TxSettings s = txManager.getSettings().copy();
      s.checkpointLsn = storeHeader.txSettings.checkpointLsn;
      String running = storeHeader.txSettings.aLogDir;
      // A new log directory waits for shutdown: the header keeps the running directory, and
      // newLogDir "" means the store's own directory.
      if (s.aLogDir == null ? running != null : !s.aLogDir.equals(running)) {
        newLogDir = s.aLogDir == null ? "" : s.aLogDir;
        s.aLogDir = running;
      }
      storeHeader.txSettings = s;
      writeHeader(true);
    }
  }

  /**
   * Moves the closed log files to the new log directory and records it in
   * the header; on a failure the log stays where it was.
   */
  private final void moveLog() {
    String base = file.getName();
    // For "store.jds" the files moved are those starting with "store_LOGA_".
    if (base.toLowerCase().endsWith(".jds")) {
      base = base.substring(0, base.length() - 4);
    }
    String oldDir = storeHeader.txSettings.aLogDir;
    File from = new File(oldDir != null && oldDir.length() > 0 ? oldDir : file.getParent());
    File to = new File(newLogDir.length() > 0 ? newLogDir : file.getParent());
    String[] names = from.list();
    Vector moved = new Vector();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].startsWith(base + "_LOGA_")) {
        // When one rename fails, the files already moved go back and the header keeps the old
        // directory.
        if (!new File(from, names[i]).renameTo(new File(to, names[i]))) {
          for (int j = 0; j < moved.size(); j++) {
            new File(to, (String) moved.elementAt(j)).renameTo(new File(from, (String) moved.elementAt(j)));
          }
          return;
        }
        moved.addElement(names[i]);
      }
    }
    // null in the header means the store's own directory.
    storeHeader.txSettings.aLogDir = newLogDir.length() > 0 ? newLogDir : null;
    writeHeader(true);
  }

  /**
   * Writes the changed blocks (or logs their images), then moves the start
   * of recovery up to the oldest log record still needed.
   */
  public void checkpoint(TxManager m) {
    synchronized (checkpointLock) {
      LogManager lm = logManager;
      if (!open || lm == null || readOnly) {
        return;
      }
      // The end of the log before the flush is the latest the recovery start may move to.
      long start = lm.getEndLsn();
      if (checkpointer == null) {
        checkpointer = internalConnection(1, nextConnectionId(), "CheckPoint");
      }
      TxLog log = checkpointer.txLog;
      log.beginTransaction(++checkpointSequence, checkpointer.connectionId);
      // all is false when some changed blocks could not be written.
      boolean all = cache.flushDataSet(log, mainLocator, 0L);
      log.logCommit();
      log.nextTx();
      // The log, with its commit record, is written before the store file is synced, and the
      // header only after both.
      lm.write(log, lm.getEndLsn(), true);
      blockFile.sync();
      long lsn = start;
      Vector logs = new Vector();
      logs.addElement(this);
      synchronized (connections) {
        logs.addAll(connections);
      }
      for (int i = 0; i < logs.size(); i++) {
        TxLog t = ((DataStoreConnection) logs.elementAt(i)).txLog;
        if (t != null) {
          long first = t.getTxLsn();
          // 0 means a connection has no open transaction.
          if (first != 0L && first < lsn) {
            lsn = first;
          }
        }
      }
      if (xaList != null) {
        synchronized (xaList) {
          lsn = xaList.getMinLsn(null, lsn); // branches not yet committed or rolled back
        }
      }
      if (txLog != null) {
        long prepared = txLog.minActiveLsn();
        if (prepared != 0L && prepared < lsn) {
          lsn = prepared;
        }
      }
      TxSettings s = storeHeader.txSettings;
      // When blocks were left unwritten, the recovery start never moves forward.
      if (!all && s.checkpointLsn < lsn) {
        lsn = s.checkpointLsn;
      }
      s.checkpointLsn = lsn;
      writeHeader(true);
      if (m != null && m.activeSettings != null) {
        m.activeSettings.checkpointLsn = lsn;
      }
      checkpointed = true;
    }
  }

  /** Runs a checkpoint when enough log was written since the last one. */
  final void wakeUp() {
    TxManager m = txManager;
    if (open && m != null) {
      m.checkPointIfNeeded();
    }
  }

  public final void shutdown() {
    shutdown(false, false);
  }

  /**
   * Closes the connections of the store, writes everything and marks the
   * file properly closed.
   * @param force close even while connections are in a transaction
   * @param auto an automatic shutdown when the last data set closed
   */
  final void shutdown(boolean force, boolean auto) {
    // A plain connection hands the shutdown to its store.
    if (dataStore != this) {
      dataStore.shutdown(force, auto);
      return;
    }
    synchronized (dataStoreLock) {
      // closing keeps a nested call out while the connections close. An automatic shutdown waits
      // while the store is in use.
      if (!open || closing || auto && inUse()) {
        return;
      }
      closing = true;
      try {
        Vector others;
        synchronized (connections) {
          others = (Vector) connections.clone();
        }
        // The checkpointer is skipped here: the checkpoints below still use it.
        for (int i = others.size() - 1; i >= 0; i--) {
          DataStoreConnection c = (DataStoreConnection) others.elementAt(i);
          if (c != checkpointer) {
            // a branch recovery restored (prepared or heuristic) stays: the next recovery restores it
            if (c.activeDispatch instanceof XATx && ((XATx) c.activeDispatch).is(104)) {
              c.transactionActive = false;
            }
            c.closeInternal(false, false, false, false, null);
          }
        }
        // The store's own connection rolls back what it left open.
        if (transactionActive) {
          rollback();
        }
        // The temp store's file is deleted once it is shut down.
        if (tempStore != null) {
          tempStore.shutdown();
          tempStore.file.delete();
          tempStore = null;
        }
        synchronized (checkpointLock) {
          if (logManager != null && !readOnly) {
            // the first checkpoint logs the images of blocks whose records were not on
            // disk yet; once the log is written, the second one writes them
            checkpoint(txManager);
            checkpoint(txManager);
            if (checkpointer != null) {
              checkpointer.closeInternal(false, false, false, false, null);
            }
          }
          if (!readOnly) {
            cache.resetEntries(mainLocator);
          }
          closeInternal(false, false, false, false, null);
          if (logManager != null && !readOnly && mainLocator.dirtyCount == 0) {
            // every block is in the file: nothing to recover at the next open but the XA branches
            storeHeader.txSettings.checkpointLsn = xaList == null ? logManager.getEndLsn() :
                xaList.getMinLsn(null, logManager.getEndLsn());
          }
          if (!readOnly) {
            // State 0 marks the file as closed cleanly for the next open.
            storeHeader.state = 0;
            writeHeader(true);
          }
          if (txManager != null) {
            // Without log settings, the TxManager is shut down from 0.
            long base = storeHeader.txSettings == null ? 0L :
                storeHeader.txSettings.checkpointLsn;
            txManager.shutdown(base, true);
          }
          // The log is moved only after the header says the store is closed.
          if (newLogDir != null && !readOnly && storeHeader.txSettings != null) {
            moveLog();
          }
          newLogDir = null;
          logManager = null;
          closeFile();
        }
      }
      finally {
        closing = false;
      }
    }
  }

  /** Whether a user connection, or a data set of the store's own connection, is open. */
  private final boolean inUse() {
    for (int i = 0; i < connections.size(); i++) {
      // Only mode 0 connections, the users', keep an automatic shutdown away.
      if (((DataStoreConnection) connections.elementAt(i)).connectionMode == 0) {
        return true;
      }
    }
    for (ConnectionHook g = storageManager.groups; g != null; g = g.nextGroup()) {
      for (int i = 0; g.members != null && i < g.members.length; i++) {
        if (g.members[i].isOpen()) {
          return true;
        }
      }
    }
    return false;
  }

  /** Drops the blocks of the store from the cache and closes the file. */
  private final void closeFile() {
    // The keys are dropped first, so nothing is decrypted after close.
    open = false;
    storeKey = null;
    startupKey = null;
    if (mainLocator != null) {
      mainLocator.close();
      // The store's blocks leave the cache before the cache is released and the file is closed.
      cache.removeEntries(mainLocator, null);
      mainLocator = null;
    }
    if (cache != null) {
      if (listening) {
        cache.setEnabled(true);
        listening = false;
      }
      CacheManager.release();
      cache = null;
    }
    if (blockFile != null) {
      blockFile.close();
      blockFile = null;
    }
    checkpointer = null;
    xaConnection = null;
    xaList = null;
    connections.removeAllElements();
    synchronized (openStores) {
      openStores.removeElement(this);
    }
  }

  public void close(boolean commit) {
    // commit is not used: closing the store's own connection always shuts the store down.
    if (open) {
      shutdown();
    }
  }

  /** Shuts down every open store (virtual machine exit). */
  static void shutdownAll() {
    Vector stores;
    synchronized (openStores) {
      // A copy, because each shutdown takes its store out of openStores.
      stores = (Vector) openStores.clone();
    }
    for (int i = 0; i < stores.size(); i++) {
      try {
        ((DataStore) stores.elementAt(i)).shutdown();
      }
      catch (Throwable ex) {
      }
    }
  }

  // users: a store without users lets every connection in with all rights

  /** rights bits */
  static final int STARTUP = 1, ADMINISTRATOR = 2, WRITE = 8, CREATE = 16, DROP = 32, RENAME = 64;
  /** the spare block that holds the users of a protected store */
  static final int USERS_BLOCK = 2;
  private static final int USERS_MAGIC = 0x55534552;

  /**
   * One user of the store: the password is kept as a salted SHA-256 hash; in an encrypted store
   * a user with STARTUP rights keeps the store key wrapped under the password.
   */
  private static final class User {
    String name;
    int rights;
    byte[] salt, hash, wrapped;
  }

  private final Vector users = new Vector();
  /** the key of an encrypted store, and the key of the password of the user who opened it */
  private byte[] storeKey, startupKey;

  /**
   * A user connection without right is refused the operation on stream name (res 1 create,
   * 62 delete, 107 rename); the store's internal connections are not users.
   */
  static void checkRight(DataStoreConnection c, int right, int res, String name) {
    // Only user connections (mode 0) are checked.
    if (c.connectionMode == 0 && (c.getRights() & right) == 0) {
      DataStoreException.throwSecurityError(res, name);
    }
  }

  final boolean hasUsers() {
    return !users.isEmpty();
  }

  /**
   * Whether the store is shared: it has a log, users, or is read-only. Its
   * connections then need a user name (a store without a log or users refuses
   * read-only transactions, res 41).
   */
  final boolean needsLogin() {
    return txManager != null || readOnly || hasUsers();
  }

  /** The rights of user; a wrong user or password is refused (res 77). */
  final int userRights(String user, String password) {
    if (!hasUsers()) {
      // Without users, every right bit is set.
      return ~0;
    }
    return login(user, password == null ? null : password.toCharArray()).rights;
  }

  private final User findUser(String name) {
    // Names match ignoring case. A null name finds no user.
    for (int i = 0; name != null && i < users.size(); i++) {
      User u = (User) users.elementAt(i);
      if (u.name.equalsIgnoreCase(name)) {
        return u;
      }
    }
    return null;
  }

  private static byte[] hash(byte[] salt, char[] password) {
    try {
      java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
      md.update(salt);
      // A null password is hashed as the empty one.
      md.update(new String(password == null ? new char[0] : password).getBytes("UTF-8"));
      return md.digest();
    }
    catch (Exception ex) {
      DataSetException.throwExceptionChain(ex);
      return null;
    }
  }

  private static void setPassword(User u, char[] password) {
    // Each new password gets a new 16-byte salt.
    u.salt = new byte[16];
    new java.security.SecureRandom().nextBytes(u.salt);
    u.hash = hash(u.salt, password);
  }

  private final User login(String user, char[] password) {
    User u = findUser(user);
    // An unknown user and a wrong password both give res 77.
    if (u == null || !java.security.MessageDigest.isEqual(u.hash, hash(u.salt, password))) {
      DataStoreException.throwSecurityErrorByCode(77);
    }
    return u;
  }

  /** The user of an administrative call, who needs ADMINISTRATOR rights (res 98). */
  private final User administrator(String user, char[] password) {
    checkCanChangeUsers();
    User u = login(user, password);
    if ((u.rights & ADMINISTRATOR) == 0) {
      DataStoreException.throwSecurityErrorByCode(98);
    }
    return u;
  }

  private final void checkCanChangeUsers() {
    if (readOnly) {
      DataStoreException.throwReadOnly(fileName);
    }
  }

  /** The rules every set of rights keeps (res 100, 120). */
  private static void checkRights(int rights) {
    // An administrator must also hold CREATE, DROP, WRITE and RENAME; ADMINISTRATOR alone gives
    // res 100.
    if ((rights & ADMINISTRATOR) != 0 &&
        (rights & (CREATE | DROP | WRITE | RENAME)) != (CREATE | DROP | WRITE | RENAME)) {
      DataStoreException.throwSecurityErrorByCode(100);
    }
    if ((rights & CREATE) != 0 && (rights & WRITE) == 0) {
      DataStoreException.throwSecurityErrorByCode(120);
    }
  }

  /** Some user must be able to start and administer the store (res 110). */
  private final void checkAdministered() {
    for (int i = 0; i < users.size(); i++) {
      int r = ((User) users.elementAt(i)).rights;
      if ((r & (ADMINISTRATOR | STARTUP)) == (ADMINISTRATOR | STARTUP)) {
        return;
      }
    }
    // With no users and no store key, nothing needs an administrator.
    if (!users.isEmpty() || storeKey != null) {
      DataStoreException.throwSecurityErrorByCode(110);
    }
  }

  /** Reads the users of a store from block id of io. */
  private final void readUsers(AbstractIOStream io, int id, int size) throws IOException {
    users.removeAllElements();
    // Block id 0 means the store has no users.
    if (id == 0) {
      return;
    }
    byte[] b = new byte[size];
    io.seek((long) id * size);
    io.readFully(b, 0, size);
    if (Packer.unpackInt(b, 12) != USERS_MAGIC) {
      DataStoreException.throwDatastoreInvalid(fileName);
    }
    int count = Packer.unpackInt(b, 16);
    // Each entry is a 2-byte name length, the UTF-8 name, 4 bytes of rights, a 16-byte salt, a
    // 32-byte hash, then a 1-byte length and the wrapped key. User "ann" without a key takes 58
    // bytes.
    int pos = 20;
    for (int i = 0; i < count; i++) {
      User u = new User();
      int len = Packer.unpackShort(b, pos) & 0xffff;
      u.name = new String(b, pos + 2, len, "UTF-8");
      pos += 2 + len;
      u.rights = Packer.unpackInt(b, pos);
      u.salt = new byte[16];
      System.arraycopy(b, pos + 4, u.salt, 0, 16);
      u.hash = new byte[32];
      System.arraycopy(b, pos + 20, u.hash, 0, 32);
      pos += 52;
      int n = b[pos++] & 0xff;
      if (n > 0) {
        u.wrapped = new byte[n];
        System.arraycopy(b, pos, u.wrapped, 0, n);
        pos += n;
      }
      users.addElement(u);
    }
  }

  /** Writes the users to their block and the header that points at it, and syncs. */
  private final void writeUsers() {
    byte[] b = CacheManager.allocBytes(blockFile.blockSize);
    Packer.packInt(b, 12, USERS_MAGIC);
    Packer.packInt(b, 16, users.size());
    int pos = 20;
    for (int i = 0; i < users.size(); i++) {
      User u = (User) users.elementAt(i);
      byte[] name;
      try {
        name = u.name.getBytes("UTF-8");
      }
      catch (java.io.UnsupportedEncodingException ex) {
        name = u.name.getBytes();
      }
      int n = u.wrapped == null ? 0 : u.wrapped.length;
      // Each entry must leave one byte of the block free. The entry that does not fit is taken out
      // of the list, and nothing is written (res 49).
      if (pos + 2 + name.length + 53 + n >= b.length - 1) {
        users.removeElementAt(i);
        DataStoreException.throwSecurityErrorByCode(49);
      }
      Packer.packShort(b, pos, name.length);
      System.arraycopy(name, 0, b, pos + 2, name.length);
      pos += 2 + name.length;
      Packer.packInt(b, pos, u.rights);
      System.arraycopy(u.salt, 0, b, pos + 4, 16);
      System.arraycopy(u.hash, 0, b, pos + 20, 32);
      pos += 52;
      b[pos++] = (byte) n;
      if (n > 0) {
        System.arraycopy(u.wrapped, 0, b, pos, n);
        pos += n;
      }
    }
    blockFile.writeBlock(USERS_BLOCK, b);
    // The header points at the users' block only while there are users.
    storeHeader.usersRoot = users.isEmpty() ? 0 : USERS_BLOCK;
    writeHeader(true);
  }

  final synchronized void addUserEntry(DataStoreConnection c, String user, char[] password,
                                       String newUser, char[] newPassword, int rights) {
    // Once there are users, only an administrator adds one, and STARTUP is granted only by an
    // administrator who holds it (res 20).
    if (hasUsers()) {
      User admin = administrator(user, password);
      if ((rights & STARTUP) != 0 && (admin.rights & STARTUP) == 0) {
        DataStoreException.throwSecurityErrorByCode(20);
      }
    }
    else {
      checkCanChangeUsers();
      // The first user must hold both ADMINISTRATOR and STARTUP.
      if ((rights & (ADMINISTRATOR | STARTUP)) != (ADMINISTRATOR | STARTUP)) {
        DataStoreException.throwSecurityErrorByCode(110);
      }
    }
    if (newUser == null || newUser.length() == 0) {
      TxException.invalidUserName(newUser);
    }
    if (findUser(newUser) != null) {
      DataStoreException.throwSecurityErrorByCode(49);
    }
    checkRights(rights);
    User u = new User();
    u.name = newUser;
    u.rights = rights;
    setPassword(u, newPassword);
    if ((rights & STARTUP) != 0) {
      // In an encrypted store, a user who can start it needs the store key wrapped under their
      // password.
      keyFor(u, newPassword);
    }
    boolean first = !hasUsers();
    users.addElement(u);
    writeUsers();
    // Now that the store has users, c's rights are worked out again.
    if (first) {
      c.resolveRights();
    }
  }

  final synchronized void removeUserEntry(DataStoreConnection c, String user, char[] password,
                                          String oldUser) {
    administrator(user, password);
    User u = findUser(oldUser);
    if (u == null) {
      DataStoreException.throwSecurityError(116, oldUser);
    }
    users.removeElement(u);
    // The user is put back when no administrator who can start the store would be left.
    try {
      checkAdministered();
    }
    catch (DataStoreException ex) {
      users.addElement(u);
      throw ex;
    }
    writeUsers();
  }

  final synchronized void changeUserPassword(DataStoreConnection c, String user,
                                             char[] oldPassword, char[] newPassword) {
    checkCanChangeUsers();
    if (!hasUsers()) {
      DataStoreException.throwSecurityErrorByCode(77);
    }
    User u = login(user, oldPassword);
    setPassword(u, newPassword);
    // The wrapped key follows the new password; without this the user could no longer open an
    // encrypted store.
    if (u.wrapped != null) {
      keyFor(u, newPassword);
    }
    writeUsers();
  }

  final synchronized void changeUserRights(DataStoreConnection c, String user, char[] password,
                                           String otherUser, char[] newPassword, int rights) {
    User admin = administrator(user, password);
    User u = findUser(otherUser);
    if (u == null) {
      DataStoreException.throwSecurityError(116, otherUser);
    }
    checkRights(rights);
    int both = ADMINISTRATOR | STARTUP;
    // An administrator may change their own ADMINISTRATOR and STARTUP bits only to holding both.
    if (u == admin && (rights & both) != (admin.rights & both) && (rights & both) != both) {
      DataStoreException.throwSecurityErrorByCode(112);
    }
    // Granting STARTUP needs the user's current password: it is checked (res 77) and then wraps
    // the store key.
    if ((rights & STARTUP) != 0 && (u.rights & STARTUP) == 0) {
      if ((admin.rights & STARTUP) == 0) {
        DataStoreException.throwSecurityErrorByCode(20);
      }
      if (newPassword == null) {
        DataStoreException.throwSecurityErrorByCode(19);
      }
      login(otherUser, newPassword);
      keyFor(u, newPassword);
    }
    u.rights = rights;
    // Losing STARTUP also drops the wrapped key.
    if ((rights & STARTUP) == 0) {
      u.wrapped = null;
    }
    writeUsers();
  }

  /**
   * Copies the users of from's store to to's store (this one); an existing
   * user is replaced only when replace is set.
   */
  final void copyUserEntries(DataStoreConnection from, DataStoreConnection to, String user,
                             char[] password, boolean replace) {
    DataStore source = from.dataStore;
    Vector copied;
    // Only the source is locked, then only this store, never both at once.
    synchronized (source) {
      source.administrator(user, password);
      copied = (Vector) source.users.clone();
    }
    synchronized (this) {
      checkCanChangeUsers();
      Vector before = (Vector) users.clone();
      for (int i = 0; i < copied.size(); i++) {
        User u = (User) copied.elementAt(i);
        User old = findUser(u.name);
        if (old == null || replace) {
          User n = new User();
          n.name = u.name;
          n.rights = u.rights;
          // Salt and hash are carried over, so the copied users keep their passwords.
          n.salt = u.salt;
          n.hash = u.hash;
          if (storeKey != null) {
            // the store key is wrapped only for a password given here (res 19)
            n.rights &= ~STARTUP;
          }
          if (old != null) {
            users.setElementAt(n, users.indexOf(old));
          }
          else {
            users.addElement(n);
          }
        }
      }
      try {
        checkAdministered();
      }
      catch (DataStoreException ex) {
        // When the copy leaves no administrator who can start the store, the old list comes back
        // whole.
        users.removeAllElements();
        users.addAll(before);
        throw ex;
      }
      writeUsers();
    }
  }

  /** In an encrypted store, wraps the store key for u's password. */
  private final void keyFor(User u, char[] password) {
    // In a store without a key, wrapped is cleared.
    u.wrapped = storeKey == null ? null :
        BlockCipher.wrap(storeKey, storeHeader.cipherType, BlockCipher.userKey(password, u.salt));
  }

  /**
   * Encrypts store, open with its own connection only, under a store key made from key: every
   * block is written again encrypted with cipherType (null: AES). The administrator who opened
   * it keeps the key; the other users lose STARTUP rights until an administrator grants them
   * again with their password (res 19). A store without users is refused (res 77), an encrypted
   * one too (res 54).
   */
  final void encryptStore(DataStore store, char[] key, String cipherType) {
    synchronized (store) {
      store.checkCanChangeUsers();
      // An already encrypted store gives res 54.
      if (store.storeHeader.cipherType != null) {
        DataStoreException.throwSecurityErrorByCode(54);
      }
      User admin = store.findUser(store.getUserName());
      // Only the user who opened the store, with a password, can encrypt it.
      if (admin == null || store.startupKey == null) {
        DataStoreException.throwSecurityErrorByCode(77);
      }
      if ((admin.rights & (ADMINISTRATOR | STARTUP)) != (ADMINISTRATOR | STARTUP)) {
        DataStoreException.throwSecurityErrorByCode(130);
      }
      String type = cipherType == null || cipherType.length() == 0 ? BlockCipher.DEFAULT_TYPE
          : cipherType;
      byte[] k = BlockCipher.newKey(key);
      BlockFile f = store.blockFile;
      BlockCipher cipher = new BlockCipher(type, k, f.blockSize);
      // The admin's copy of the key is wrapped with the key of the password they opened the store
      // with.
      admin.wrapped = BlockCipher.wrap(k, type, store.startupKey);
      byte[] b = new byte[f.blockSize];
      synchronized (f) {
        // Block 0, the header, stays unencrypted, and only blocks the cipher covers are rewritten.
        for (int id = 1; id < f.blockCount; id++) {
          if (BlockCipher.covers(id)) {
            // Each block is read without the cipher and written back through it.
            f.readBlock(id, b);
            f.cipher = cipher;
            f.writeBlock(id, b);
            f.cipher = null;
          }
        }
        // From here on every block read and written goes through the cipher.
        f.cipher = cipher;
      }
      store.storeKey = k;
      store.storeHeader.cipherType = type;
      for (int i = 0; i < store.users.size(); i++) {
        User u = (User) store.users.elementAt(i);
        if (u != admin) {
          u.rights &= ~STARTUP;
          u.wrapped = null;
        }
      }
      // writeUsers also writes the header, which records cipherType.
      store.writeUsers();
    }
  }
}
