/*
 * Connects one client to a DataStore file and keeps that client's own transaction, lock and access
 * state. open() runs through doOpen() and attachToDataStore(), which either reuse a store already
 * registered with the CacheManager or open a fresh DataStore, then take storage from it and
 * compute lock masks for the isolation level. Writing calls begin with beginTransaction(), which
 * sets transactionActive; commit, rollback, prepareRecord and flushTxLog clear it. The txLog
 * journal, the committedTx/activeTx pair and the storageManager are shared by these paths.
 * Settings such as file name, password and cache size must be set before open, since their setters
 * call checkNotOpen.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreClassFactory;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.TableDataSet;
import com.borland.jb.util.EventMulticaster;
import com.borland.jb.util.FastStringBuffer;

import java.beans.Beans;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The dataStore field is also handled as a DataStoreConnection through casts, so settings such as
 * readOnly, tempDirName and eventListeners are read from the store's own instance once one is
 * attached.
 */
public class DataStoreConnection implements Store {

  transient int pendingLocks;
  /**
   * The constructor sets this to 1, and releaseStorage hands the storage back only when it equals
   * 3.
   */
  transient int connState;
  transient long logOffset;
  /**
   * Created on first use by getHashtable and kept for the life of the object.
   */
  private transient Hashtable userHashtable;
  /**
   * Only incrementLockCount sets this, for mode 0 connections, so decrementLockCount lowers the
   * shared count only for connections that raised it.
   */
  private transient boolean closingFlag; //counted in DataStore.openCount
  /**
   * True while waitForLocks is parked on this connection's monitor waiting for the storage
   * manager's pending count to drain.
   */
  transient boolean waitingForLocks;

  /**
   * Filled together with pendingCallbacks by registerCallbacks; runCallbacks resets every entry
   * and then drops the list.
   */
  private transient Vector pendingCleanups;
  private transient Vector pendingCallbacks;
  /**
   * Holds the TableDataSet or FileStream objects opened by loadStream so that closeStreams can
   * close them after a rollback.
   */
  transient Vector openStreams;
  /**
   * Defaults to 50 in the constructor.
   */
  int maxRowLocks;

  /**
   * Chosen by setTxIsolation, with one value for level 1 and another for all other levels, and
   * used as the lock mode when openFileStream locks a file.
   */
  transient int readLockMask;

  //lock masks, computed in setTxIsolation
  transient int readMaskA;
  /**
   * lockMaskFor selects one of these fields by the low four bits of a lock mode, so they must be
   * recomputed whenever the isolation level or the attached store changes.
   */
  transient int readMaskC;
  transient int lockMaskC;
  transient int readMaskB;
  transient int writeMask;
  transient int writeMaskA;
  transient int lockMaskD;
  transient int lockMaskDefault;

  /**
   * The constructor makes both fields the same Tx; prepareRecord treats a difference between them
   * as uncommitted work, and syncTx or prepareRecord close that gap again.
   */
  transient Tx activeTx, committedTx;
  /**
   * While set, commitInternal and rollback return false at once without touching the transaction.
   */
  private transient boolean rollbackInProgress;
  /**
   * One monitor shared by every connection; doOpen, close and setReadOnlyTx take it before the
   * connection's own monitor, and that order is kept in each of them.
   */
  static Object dataStoreLock = new DataStoreConnection[0];
  transient PrintWriter logWriter; //not used
  /**
   * Null means no table is named, while an empty array, made from a list that starts with '*',
   * makes containsTable accept every table and makes beginTransaction turn journal autoCommit off.
   */
  private String[] tableLockTables; //names of tables to be locked for transaction
  private String[] lockedTables;
  /**
   * Kept in plain form so that the store can be reopened and a second connection built with the
   * same credentials; getPassword never returns it.
   */
  private transient String password;
  /**
   * Computed by resolveRights; canWrite tests the bit with value 8 and getDataStore requires both
   * bits of 3.
   */
  private transient int rights;
  /**
   * On open these listeners are merged into the store's multicaster, and commitOnResponse
   * dispatches a ResponseEvent through the store's listeners.
   */
  EventMulticaster eventListeners;
  /**
   * Set to 2 by the constructor; setTxIsolation accepts only 1, 2, 4 and 8.
   */
  int txIsolation;
  /**
   * Caches one StoreClassFactory per class name; closeInternal clears it, so factories are built
   * again after a reopen.
   */
  private Hashtable classFactories;
  /**
   * Reused by acquireLock across calls unless a new lock is asked for.
   */
  private StreamRequest accessRecord;
  /**
   * Mode 0 counts toward DataStore.openCount and resolves user rights; doOpen sets 3 on a store it
   * creates; in mode 2 commitInternal skips the journal write.
   */
  int connectionMode;
  /**
   * When set, commitOnResponse hands the commit to this dispatch; commit, rollback and
   * prepareRecord clear it.
   */
  ConXADispatch activeDispatch;
  DataStoreConnection linkedConnection;
  /**
   * Returned by dataStore.connect in attachToDataStore and used for nearly all stream, dataset and
   * event work afterwards.
   */
  BlobLocator storageManager;
  /**
   * designMode, set by requestClose, makes checkFileExists throw even at design time and makes
   * doOpen fetch the store manager after attaching.
   */
  boolean dirtyFlag, designMode;
  /**
   * Set only by requestClose; validateOnOpen then checks access, and doOpen gives an in-memory
   * store its own TxManager.
   */
  private boolean closeRequested;
  /**
   * True from beginTransaction or markTransactionActive until commit, rollback, prepareRecord or
   * flushTxLog ends the work.
   */
  boolean transactionActive;
  /**
   * Non-null only after setFileDb; when null, commit and rollback fall back to checkReadOnlyStore
   * and getOrCreateStream skips locking.
   */
  AccessState accessState;
  TxLog txLog;
  /**
   * Cached by openDirectory and discarded by closeDirectory.
   */
  StorageDataSet directoryDataSet;
  /**
   * txSequence goes up by one for each transaction begun, and savepoints store it so that stale
   * ones can be rejected.
   */
  int txSequence, connectionId;
  DataStore dataStore;
  boolean readOnly;
  String tempDirName;
  /**
   * Defaults to 30000 milliseconds in the constructor.
   */
  long lockWaitTime;
  /**
   * Time of the last read-only refresh done by commitInternal; setReadOnlyTx resets it to 0 so
   * that the next commit refreshes at once.
   */
  long lastReadOnlyTxTime;
  /**
   * A read-only commit refreshes the view at most once in each period of this many milliseconds; 0
   * refreshes on every commit.
   */
  long readOnlyTxDelay = 5000;
  boolean readOnlyTx;
  boolean open;
  /**
   * setFileName adds a ".jds" suffix when it is missing.
   */
  String fileName;
  Internals storeInternals;
  private EventMulticaster accessListeners;
  private String userName;
  /**
   * setFileMode sets this to 96 when in-memory mode is turned on and no size was given.
   */
  int minCacheSize;
  boolean sharedFlag;
  boolean inMemoryMode;
  /**
   * The constructor reads the starting value from the JDATASTORE_FILEIO system property.
   */
  int fileIO;
  /**
   * Separate bits that may be ORed together and passed as copyOptions to copyStreams.
   */
  final public static int COPY_IGNORE_ERRORS = 4, COPY_CASE_SENSITIVE = 2,
      COPY_OVERWRITE = 1;
  private static String envTempDir;

  /** The directory of temporary files when no tempDir is set: the system's. */
  static String envTempDir() {
    // The property is read once; later calls return the cached value even if the property changes.
    if (envTempDir == null) {
      envTempDir = System.getProperty("java.io.tmpdir");
    }
    return envTempDir;
  }

  public final void setFileIO(int fileType) {
    fileIO = fileType;
  }

  //flush the journal
  final long flushTxLog() {
    // Compares the journal's current mark with the position already flushed and writes only when
    // the journal is behind. The returned value is the position flushed before this call: with
    // mark 500 and flushed 300, the log is written up to 500 and 300 is returned.
    long off = 0, curLogOff = txLog.mark, tlogOff = txLog.logManager.flushedLsn;
    if (tlogOff < curLogOff) { //flush and go
      txLog.writeLog(curLogOff, true);
    }
    txLog.releaseCursor(readOnlyTx);
    transactionActive = false;
    return tlogOff;
  }

  /**
   * Runs the request on this connection when it has no active transaction. If this is the store's
   * XA connection with work in progress, that work is rolled back first so the request can run
   * here. Any other busy connection passes the request on to the XA connection.
   */
  final void dispatchRequest(ConXADispatch request, int type) {
    boolean talos = false;
    synchronized (this) {
      if (transactionActive) {
        DataStoreConnection xaCon = dataStore.xaConnection();
        if (this == xaCon) {
          xaCon.rollback();
        }
      }
      if (!transactionActive) {
        talos = true;
        request.dispatch(this, type);
      }
    }
    // The forwarding happens after the synchronized block, so this connection's monitor is not
    // held while the XA connection takes its own.
    if (!talos) {
      dataStore.xaConnection().dispatchRequest(request, type);
    }
  }

  /**
   * Does work only when activeTx differs from committedTx. A record is built only when the
   * transaction wrote changes that cannot be committed without the journal; it holds the log
   * positions, connection id, sequence and undo kind. In every other case null is returned. Either
   * way the transaction is then marked committed and the journal moves on to the next transaction.
   */
  final TxRecord prepareRecord(byte[] undo) {
    TxRecord rec = null;
    if (activeTx != committedTx) { //yes, there is a change
      activeDispatch = null;
      // Read-only or inactive transactions still reach the bookkeeping after this branch, which
      // marks them committed.
      if (readOnlyTx || !transactionActive) { //nothing happened
        ;
      }
      else {
        if (canCommitWithoutLog()) {
          txLog.logCommit();
        }
        else {
          //append any changes to the journal, but don't flush
          txLog.logXa(undo, 40);
          // The buffer is flushed before mark, flushedLsn and priorLsn are copied into the record.
          txLog.flushLogBuffer();
          rec = new TxRecord();
          rec.logOffset = txLog.mark;
          rec.flushedOffset = txLog.logManager.flushedLsn;
          rec.priorLsn = txLog.priorLsn;
          rec.connectionId = connectionId;
          rec.sequence = txSequence;
          // Physical undo is recorded whenever this connection mode and store version do not use
          // full logging.
          rec.physicalUndo = !usesFullLogging();
        }
      }
      committedTx = activeTx; //mark it committed
      txLog.nextTx();
      txLog.releaseCursor(readOnlyTx);
      transactionActive = false;
    }
    return rec;
  }

  final void releaseStorage() {
    if (connState == 3) {
      storageManager.release(this);
    }
  }

  /**
   * Makes an XA transaction the committed one and gives it the current options; its xa flag stops
   * commitInternal from taking the shortcut that skips the journal.
   */
  final void attachTx(Tx tx) {
    tx.options = activeTx.options;
    tx.xa = true;
    committedTx = tx;
  }

  final void syncTx() {
    committedTx = activeTx; //mark it committed so we don't apply changes
  }

  /**
   * A transaction is begun first; in autoCommit journal mode TxException.physUndoNeeded is called
   * before the allocator frees anything.
   */
  public final synchronized boolean freeDeletedFiles(int flags) {
    //start a tx
    beginTransaction();
    if (txLog.autoCommit) {
      TxException.physUndoNeeded();
    }
    return dataStore.blockFile.allocator.freeDeletedFiles(this, flags);
  }

  final void flushDb() {
    if (txLog != null) {
      txLog.flushLogManager();
    }
  }

  /**
   * Both lists are created together, so runCallbacks needs to test only pendingCallbacks.
   */
  final void registerCallbacks() {
    if (pendingCallbacks == null) {
      pendingCallbacks = new Vector();
      pendingCleanups = new Vector();
    }
    storageManager.collectCallbacks(this, pendingCallbacks);
    storageManager.collectCleanups(this, pendingCleanups);
  }

  /**
   * Sends event 3 to each collected ConnectionHook, resets each collected BlobStore, and drops
   * both lists so the next registerCallbacks starts empty.
   */
  final void runCallbacks() {
    if (pendingCallbacks != null) {
      for (int i = 0; i < pendingCallbacks.size(); i++) {
        ConnectionHook hooker = (ConnectionHook) pendingCallbacks.elementAt(i);
        hooker.handleEvent(this, 3);
      }
      for (int i = 0; i < pendingCleanups.size(); i++) {
        BlobStore hooker = (BlobStore) pendingCleanups.elementAt(i);
        hooker.reset();
      }
      pendingCallbacks = pendingCleanups = null;
    }
  }

  //acquire locks on stream defs
  final void loadStream(int nameId, boolean streamMode) {
    // Directory rows of Type 8192 are file streams and all other rows are opened as tables. A file
    // is opened before it is locked, while a table is locked before it is opened, and either
    // holder is kept for closeStreams.
    ReadRow s = findStreamRow(nameId, streamMode);
    if (s != null) {
      if (this.openStreams == null) {
        this.openStreams = new Vector();
      }
      String tableName = s.getString("StoreName");
      Object holder = null;
      if (s.getShort("Type") == 8192) {
        holder = openFileStream(tableName);
        lockFileStream(tableName);
      }
      else {
        TableDataSet table = new TableDataSet();
        table.setStore(this);
        table.setStoreName(tableName);
        lockTableStream(tableName);
        table.open();
        holder = table;
      }
      this.openStreams.addElement(holder);
    }
  }

  //locate the directory row of a stream
  private final DataSet findStreamRow(int nameId, boolean streamMode) {
    ReadWriteRow row1 = new DataRow(openDirectory(), "Id");
    row1.setInt("Id", nameId);
    StorageDataSet directory = openDirectory();
    if (directory.locate(row1, 32)) {
      return directory;
    }
    //cycle through all entries until a match is found
    directory.first();
    while (directory.inBounds()) { //compare ids
      if ( (directory.getShort("Type") & ~0x7fff) != 0) {
        int newId = 0;
        StreamProperties prop = getStreamProperties(directory);
        newId = prop.id;
        if (newId == nameId) { //match
          return directory;
        }
      }
      directory.next();
    }
    return null;
  }

  final void closeStreams() {
    if (this.openStreams != null) {
      // An IOException from closing a FileStream is passed on through the DataSetException chain;
      // openStreams is cleared only after all holders are closed.
      for (int i = 0; i < this.openStreams.size(); i++) {
        Object ref = this.openStreams.elementAt(i);
        if (ref instanceof TableDataSet) {
          ( (TableDataSet) ref).close();
        }
        else { //must be filestream
          try {
            ( (FileStream) ref).close();
          }
          catch (IOException ex6) {
            DataSetException.throwExceptionChain(ex6);
          }
        }
      }
      this.openStreams = null;
    }
  }

  /**
   * Only modes 0 and 3 on a store whose version is at least 524288 use full logging.
   */
  final boolean usesFullLogging() {
    switch (connectionMode) {
      case 0:
      case 3:
        return dataStore.version >= 524288;
      default:
        return false;
    }
  }

  //get max row locks
  public final int getMaxRowLocks() {
    return maxRowLocks;
  }

  public final void setMaxRowLocks(int n) {
    maxRowLocks = n;
  }

  //copyTo - copy users
  public final void copyUsers(DataStoreConnection c, String mPass,
                              boolean replace) {
    // When the store has no users this does nothing.
    if (isProtected()) { //OK to copy
      c.ensureOpen();
      c.getDataStore().copyUserEntries(this, c, userName, mPass.toCharArray(), replace);
    }
  }

  final void applyStreamAccess(StorageDataSet dataSet, boolean readOnly) {
    // Nothing is applied without a lock manager or when the storage is read-only.
    if (dataStore.lockManager != null) {
      if (!storageManager.isReadOnly()) {
        ( (StreamManager) MatrixData.getData(dataSet)).access.apply(this,
            readOnly);
      }
    }
  }

  final void applyStreamLock(StorageDataSet dataSet, int lockMode) {
    if (dataStore.lockManager != null) {
      ( (StreamManager) MatrixData.getData(dataSet)).setLockMask(lockMaskFor(lockMode));
      // rows a statement reads (mode 4) wait for the deletes of others, which leave no row
      if ( (lockMode & 0xf) == 4)
        ( (StreamManager) MatrixData.getData(dataSet)).lock(-1L, false, true);
    }
  }

  /**
   * Bit 0x80 picks the read-side masks and its absence picks the write-side masks, with the low
   * four bits choosing within each set. Under isolation 8, a read mode with 0x40 set or 0x20 clear
   * uses fixed values. Example: mode 0x83 at isolation 2 takes readMaskC, which setTxIsolation
   * sets to 33702723 on a store at version 524288 or later; mode 0x02 takes lockMaskDefault.
   * Unknown low nibbles fall back to readMaskB or lockMaskDefault.
   */
  final int lockMaskFor(int lockMode) {
    int lockMask;
    if ( (lockMode & 0x80) != 0) {
      if (txIsolation == 8 &&
          ( ( (lockMode & 0x40) != 0) ||
           ( (lockMode & 0x20) == 0))) {
        switch (lockMode & 0xf) {
          case 1:
            lockMask = 83969359;
            break;
          default:
            lockMask = 570572867;
            break;
        }
      }
      else {
        switch (lockMode & 0xf) {
          case 1:
            lockMask = readMaskA;
            break;
          case 2:
            lockMask = readMaskB;
            break;
          case 3:
            lockMask = readMaskC;
            break;
          case 4:
            lockMask = lockMaskC;
            break;
          case 5:
            lockMask = 572670016;
            break;
          default:
            lockMask = readMaskB;
            break;
        }
      }
    }
    else {
      switch (lockMode & 0xf) {
        case 1:
          lockMask = writeMask;
          break;
        case 2:
          lockMask = lockMaskDefault;
          break;
        case 3:
          lockMask = writeMaskA;
          break;
        case 4:
          lockMask = lockMaskD;
          break;
        case 5:
          lockMask = 572670016;
          break;
        default:
          lockMask = lockMaskDefault;
          break;
      }
    }
    return lockMask;
  }

  //Encrypt the currently open store
  public final void encrypt(String key, String cipherType, int blockSize) {
    //close the current store, open a new store with just one connection
    open(); //make sure it is open
    // The shared store is shut down so that encryption runs on a new DataStore holding the only
    // connection. The finally block shuts that store down and reopens this connection whether or
    // not encryption succeeds.
    dataStore.shutdown();
    DataStore son = new DataStore();
    son.setFileName(getFileName());
    son.setUserName(getUserName());
    son.setPassword(password);
    ((DataStoreConnection) son).ensureOpen();
    try {
      son.encryptStore(son, key.toCharArray(), cipherType); //encrypt it
    }
    finally {
      son.shutdown();
      open();
    }
  }

  /**
   * When this connection lacks any of the rights bits in 123, it opens a second connection with
   * the same credentials, grants that connection those bits locally and commits its own work. The
   * stored password becomes newPass before the finally block, so the reopen of this connection
   * uses the new password.
   */
  public final void changePassword(String oldPass, String newPass) {
    ensureOpen();
    DataStoreConnection priv = this;
    try {
      //is a change privileged?
      int checkMask = 123;
      if( (rights & checkMask) != checkMask) {
        //no, make priv change
        priv = new DataStoreConnection();
        priv.setFileName(getFileName());
        priv.setUserName(getUserName());
        priv.setPassword(password);
        priv.open();
        priv.rights |= checkMask;
        commit();
      }
      dataStore.changeUserPassword(priv, userName, oldPass.toCharArray(), newPass.toCharArray());
      password = newPass;
    }
    finally {
      if (priv != this) {
        priv.close(); //close password change connection
        this.close();
        open(); //as we left it
      }
    }
  }

  //change user rights
  public final void changeRights(String userPass, String user,
                                 String newPass, int rights) {
    // A null newPass is passed on as null rather than converted.
    ensureOpen();
    dataStore.changeUserRights( this, userName, userPass.toCharArray(), user,
                newPass==null ? null : newPass.toCharArray(), rights);
  }

  public final void removeUser(String userPass, String user) {
    ensureOpen();
    dataStore.removeUserEntry( this, userName, userPass.toCharArray(), user);
  }

  /**
   * For a store without users the store is shut down and reopened as the new user, and newPass
   * serves as the caller's password. Example: addUser(null, "admin", "pw", r) reopens as admin/pw
   * and then adds admin with "pw".
   */
  public final void addUser(String userPass, String user, String newPass,
                            int rights) {
    ensureOpen();
    if (!dataStore.hasUsers()) { //first password for protected file
      dataStore.shutdown();
      setUserName(user);
      setPassword(newPass);
      open();
      userPass = newPass;
    }
    dataStore.addUserEntry(this, userName, userPass==null ? null : userPass.toCharArray(),
                user, newPass.toCharArray(), rights);
  }

  /**
   * Used by the writing calls; it opens the connection and takes the connection-level access lock
   * through tryAcquire, while reading calls only call open().
   */
  private final void ensureOpen() {
    open();
    tryAcquire();
  }

  public final boolean isProtected() {
    return dataStore.hasUsers();
  }

  public final int getCacheSize() {
    return CacheManager.currentCapacity();
  }

  public final synchronized long fileLength() {
    open();
    if (inMemoryMode) {
      // In memory there is no file, so the length is the block count times the bytes per block.
      return dataStore.blockFile.blockCount * dataStore.blockBytes;
    }
    return dataStore.file.length();
  }

  boolean isFileMode() {
    // Reports inMemoryMode, the same flag setFileMode sets.
    return inMemoryMode;
  }

  void setFileMode(boolean mode) {
    checkNotOpen();
    inMemoryMode = mode;
    if (mode && minCacheSize == 0) {
      minCacheSize = 96;
    }
  }

  public final int getMinCacheSize() {
    return minCacheSize;
  }

  public final void setMinCacheSize(int minKb) {
    checkNotOpen();
    minCacheSize = minKb;
  }

  final synchronized void releaseResources() {
    if (readOnlyTx) {
      dataStore.readOnlyPool.release(storageManager, null);
    }
  }

  final void addAccessListener(AccessListener event) {
    accessListeners = EventMulticaster.add(accessListeners, event);
  }

  final StoreClassFactory getClassFactory(String name) {
    if (classFactories == null) {
      classFactories = new Hashtable();
    }
    // Each class name is instantiated once while open; a failure to load or create the class is
    // passed on through the DataSetException chain.
    StoreClassFactory s = (StoreClassFactory) classFactories.get(name);
    if (s == null) {
      try {
        s = (StoreClassFactory) Class.forName(name).newInstance();
      }
      catch (Exception ex) {
        DataSetException.throwExceptionChain(ex);
      }
      classFactories.put(name, s);
    }
    return s;
  }

  /**
   * Returns true at once when there is no lock manager or the access record already holds a lock.
   * Otherwise it marks the record for creation and either asks lockManager.acquire (checkMode) or
   * locks with a fixed mask, succeeding when a handle comes back.
   */
  final synchronized boolean acquireLock(boolean tempLock, boolean newLock,
                                         boolean checkMode) {
    checkOpen();
    checkCanWrite();
    if (dataStore.lockManager != null) {
      if(newLock || accessRecord==null) {
        accessRecord = new StreamRequest(storageManager.streams);
      }
      if (accessRecord.lockCount == 0) { //no lock taken
        accessRecord.create = true;
        accessRecord.temporary = tempLock;
        if(checkMode) {
          return dataStore.lockManager.acquire(this, accessRecord);
        }
        return dataStore.lockManager.lock(this, accessRecord,
                             572670016)!=null;
      }
    }
    return true;
  }

  final boolean tryAcquire() {
    return acquireLock(false, false, false);
  }

  final boolean acquireLockIfNeeded() {
    return acquireLock(false, false, true);
  }

  public final synchronized void dumpLocks(PrintStream pw) {
    checkOpen();
    dataStore.lockManager.dump(pw);
  }

  public final synchronized void dumpTxLog(PrintStream p, long off) {
    checkOpen();
    checkCanWrite();
    // Requires a writable connection as well as an open one.
    txLog.dumpLog(p, off);
  }

  /**
   * Allowed only before open; validateOnOpen and doOpen act on the flags it sets.
   */
  final synchronized void requestClose() {
    checkNotOpen();
    closeRequested = true;
    designMode = true;
  }

  final DataStore getStoreManagerInternal() {
    return dataStore.storeManager();
  }

  public final boolean transactionStarted() {
    return transactionActive;
  }

  public final void copyStreams(String toFile, String tableName,
                                DataStoreConnection con, String cipherType,
                                int copyOptions, PrintStream log) {
    open(); //if not open
    // The store's monitor is taken before this connection's, and the target connection is opened
    // with its access lock before streams are copied.
    synchronized (dataStore) {
      synchronized (this) {
        con.ensureOpen();
        storageManager.streams.copyStreams(this, toFile, tableName, con,
                                     cipherType, copyOptions, log);
      }
    }
  }

  public final long getLockWaitTime() {
    return lockWaitTime;
  }

  public final void setLockWaitTime(long ms) {
    lockWaitTime = ms;
  }

  public final long getReadOnlyTxDelay() {
    return readOnlyTxDelay;
  }

  public final void setReadOnlyTxDelay(long ms) {
    checkNotOpen();
    readOnlyTxDelay = ms;
  }

  public final boolean isReadOnlyTx() {
    return readOnlyTx;
  }

  /**
   * When closed, or when the store is read-only, only the flag changes. Otherwise pending changes
   * are committed, open datasets are closed and remembered, and the connection is closed, switched
   * and reopened. The remembered datasets are then opened again.
   */
  public final void setReadOnlyTx(boolean roTx) {
    if (this.readOnlyTx == roTx) {
      return;
    }

    if (!this.open || ((DataStoreConnection) dataStore).readOnly) {
      this.readOnlyTx = roTx;
      return;
    }

    synchronized(dataStoreLock) {
      synchronized(this) {
        if (transactionActive) { //file has changes
          commitOnResponse();
          commit();
        }
        lastReadOnlyTxTime = 0;
        Vector mustReopen = new Vector();
        storageManager.closeDataSets(this, false, mustReopen);
        close();
        this.readOnlyTx = roTx;
        open();
        reopenDataSets(mustReopen);
      }
    }
  }

  final void applyDesignerHelp(StorageDataSet ds) {
    if (DataStore.designerHelp) {
      DesignerHelp.attach(ds);
    }
  }

  /* Misc Public API */
  public Locale getLocale() {
    return dataStore.locale;
  }

  boolean supportsSavepoints() {
    return false;
  }

  /**
   * Returns false when a rollback is already running, when no transaction is active, or in
   * read-only mode. A savepoint must carry this connection, its id and the current txSequence, so
   * one set in an earlier transaction is refused. Rolling back to a savepoint returns early and
   * keeps the transaction and its locks; a full rollback releases locks and ends the transaction.
   */
  public final boolean rollback(final Savepoint sp) {
    if (rollbackInProgress) {
      return false;
    }
    if (!open) {
      checkOpen();
    }
    if (accessState == null) {
      return checkReadOnlyStore();
    }
    synchronized (lockObject()) {
      synchronized (this) {
        if (transactionActive) {
          if (readOnlyTx) {
            return false;
          }
          if (sp != null &&
              (sp._con != this || sp._conId != connectionId ||
               sp._sequence != txSequence)) {
            DataStoreException.throwInvalidSavepoint(sp._name);
          }
          activeDispatch = null;
          // Storage listeners get event 2 before the undo and event 3 after it, once callbacks
          // have run and streams opened during the transaction are closed.
          storageManager.fireEvent(this, 2);
          //this resets state to before declared tx, unwinding as necessary
          committedTx.rollbackTo(txLog, sp);
          runCallbacks();
          if (openStreams != null) {
            closeStreams();
          }
          storageManager.fireEvent(this, 3);
          if (sp != null) {
            return true;
          }
          committedTx.releaseLocks(this); //release locks
          txLog.flushLogBuffer();
          long tag = txLog.priorLsn; //record LSN
          transactionActive = false;
          txLog.nextTx();
          storageManager.endTx(this, false);
        }
        else {
          return false;
        }
      }
    }
    txLog.releaseCursor(readOnlyTx);
    return true;
  }

  public final boolean rollback() {
    return rollback(null);
  }

  /**
   * The transaction is begun first so that the sequence stored is that of the transaction the
   * savepoint belongs to. The buffer is flushed so that priorLsn marks the point to return to.
   */
  final synchronized void recordSavepoint(Savepoint sp) {
    beginTransaction(); //must do
    sp._con = this;
    sp._conId = connectionId;
    sp._sequence = txSequence; //last id for this connection
    txLog.flushLogBuffer();
    sp._lsn = txLog.priorLsn;
  }

  public final Savepoint setSavepoint(String name) {
    Savepoint sp = new Savepoint(name);
    recordSavepoint(sp);
    return sp;
  }

  final Object lockObject() {
    return this;
  }

  /**
   * In read-only mode a commit refreshes the view by closing and reopening while keeping open
   * datasets. With a 5000 ms delay and a last refresh at 10000, a commit at 12000 returns true
   * without a refresh, and one at 15000 refreshes and stores 15000. Otherwise a transaction with
   * nothing unflushed that is not XA just ends. The rest are applied, logged and written unless
   * the mode is 2.
   */
  private final boolean commitInternal(boolean isResponse) {
    if (rollbackInProgress) {
      return false;
    }
    if (!open) {
      checkOpen();
    }
    if (accessState == null) {
      return checkReadOnlyStore();
    }
    if (readOnlyTx) {
      if (open) {
        if (readOnlyTxDelay != 0) {
          long curTime = System.currentTimeMillis();
          if (curTime < lastReadOnlyTxTime + readOnlyTxDelay) {
            return true;
          }
          lastReadOnlyTxTime = curTime;
        }
        Vector mustReopen = new Vector();
        synchronized (storageManager.lock) {
          closeInternal(false, false, true, false, mustReopen);
          open();
        }
        synchronized (storageManager.lock) {
          reopenDataSets(mustReopen);
        }
        return true;
      }
      return false;
    }
    synchronized (this) {
      if (transactionActive) { //there are pending changes
        activeDispatch = null;
        // The journal step is skipped only when nothing is left unflushed and the transaction is
        // not an XA one.
        if (canCommitWithoutLog() && !committedTx.xa) {
          transactionActive = false;
          storageManager.endTx(this, isResponse);
          return true;
        }
        storageManager.fireEvent(this, 1);
        committedTx.apply(this);
        txLog.logCommit();
        long curLogOff = txLog.mark;
        transactionActive = false;
        // nextTx runs only when the commit record lies beyond the flushed position.
        if (txLog.logManager.flushedLsn < curLogOff) {
          txLog.nextTx();
        }
        storageManager.endTx(this, isResponse);
        if (txLog.logManager.flushedLsn < curLogOff) {
          if (connectionMode != 2) {
            txLog.writeLog(curLogOff, true);
          }
        }
        txLog.releaseCursor(readOnlyTx);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the previous value so the caller can put it back afterwards.
   */
  final boolean setRollbackInProgress(boolean rollbackInProgress) {
    boolean old = this.rollbackInProgress;
    this.rollbackInProgress = rollbackInProgress;
    return old;
  }

  /**
   * True with no transaction, or when the journal is flushed, its buffer is empty and priorLsn is
   * not past the flushed position.
   */
  final boolean canCommitWithoutLog() {
    return !transactionActive ||
        ((txLog.flushed && txLog.isBufferEmpty()) && txLog.priorLsn <= txLog.logManager.flushedLsn);
  }

  /**
   * Loops while the storage manager has pending work. Each pass lowers waitCount, waking other
   * waiters once it drops below 1, and then waits on this connection's monitor. An interrupt is
   * swallowed and the loop checks the pending count again; the flag is cleared at the end of each
   * pass.
   */
  private final void waitForLocks() {
    while (storageManager.pendingCount > 0) {
      try {
        synchronized (storageManager.waitLock) {
          if (storageManager.waitLock != null) {
            waitingForLocks = true;
            if (--storageManager.waitCount < 1) {
              storageManager.waitLock.notifyAll();
            }
          }
        }
        synchronized (this) {
          if (waitingForLocks && storageManager.waitLock != null) {
            try {
              wait();
            }
            catch (InterruptedException ex1) {
            }
          }
        }
      }
      finally {
        waitingForLocks = false;
      }
    }
  }

  //reopen datasets closed before a reopen of the connection
  private final void reopenDataSets(Vector openOnCommit) {
    try {
      if (openOnCommit != null) {
        int size = openOnCommit.size();
        for (int i = 0; i < size; i++) {
          ( (StorageDataSet) openOnCommit.elementAt(i)).open();
        }
      }
    }
    catch (Throwable ex) {
      DataSetException.throwExceptionChain(ex);
    }
  }

  public final boolean commit() {
    return commitInternal(false);
  }

  /**
   * A read-only store counts as committed without any error; otherwise txRequired is raised for
   * this file.
   */
  private final boolean checkReadOnlyStore() {
    if (dataStore != null && ( (DataStoreConnection) dataStore).readOnly) {
      //don't throw exception
      return true;
    }
    TxException.txRequired(fileName);
    return false;
  }

  /**
   * A dispatch started by this connection decides the commit itself. With no store listeners the
   * commit goes ahead directly. Otherwise the listeners receive a ResponseEvent that starts as ok,
   * and the work is committed if it is still ok afterwards and rolled back if not.
   */
  private final void commitOnResponse() {
    if (activeDispatch != null) { //this connection initiated request
      activeDispatch.commitOnResponse(this);
    }
    else if (( (DataStoreConnection) dataStore).eventListeners == null) {
      commitInternal(true);
    }
    else {
      ResponseEvent response;
      response = new ResponseEvent(this, 12,
                                   Res.bundle.format
                                   (17,
                                    userName));
      response.ok();
      ( (DataStoreConnection) dataStore).eventListeners.dispatch(response);
      if (response.isOk()) {
        commitInternal(true);
      }
      else {
        rollback();
      }
    }
  }

  final void markTransactionActive() {
    transactionActive = true;
  }

  /**
   * Does nothing while a transaction is active. Pending storage locks are waited out before the
   * open, journal and read-only checks. An empty lock-table list forces autoCommit off; otherwise
   * a false autoCommit takes the usesFullLogging value, and a true one stays true.
   */
  final void beginTransaction() {
    if (!transactionActive) {
      waitForLocks(); //just wait
      committedTx.finished = false;
      if (!open) {
        checkOpen();
      }
      if (txLog == null) {
        TxException.txRequired(fileName);
      }
      // a read-only transaction never writes
      if (readOnlyTx) {
        readOnlyError();
      }
      if (tableLockTables != null && tableLockTables.length == 0) {
        txLog.autoCommit = false;
      }
      else if (!txLog.autoCommit) {
        txLog.autoCommit = usesFullLogging();
      }
      txLog.beginTransaction(++txSequence, connectionId);
      transactionActive = true;
    }
  }

  /**
   * Gives the journal a new transaction id without marking a transaction active.
   */
  final synchronized void incrementTxSequence() {
    if (!open) {
      checkOpen();
    }
    txLog.beginTransaction( ++txSequence, connectionId);
  }

  public final synchronized void renameStream(String oldName, String newName) {
    this.ensureOpen();
    storageManager.renameStream(this, oldName, newName);
  }

  final boolean streamExists(String tableName, int mask) {
    return storageManager.streamExists(this, tableName, mask);
  }

  public final boolean tableExists(String tableName) {
    // -32768 and 8192 are the same Type values used elsewhere to tell table streams from file
    // streams.
    return streamExists(tableName, -32768);
  }

  public final boolean fileExists(String fileName) {
    return streamExists(fileName, 8192);
  }

  public final DataStore getDataStore() {
    checkOpen();
    // Both rights bits in 3 must be set to obtain the store.
    if (!hasFlags(rights, 3)) {
      DataStoreException.throwSecurityErrorByCode(130);
    }
    return dataStore;
  }

  private final boolean hasFlags(int flags, int flagSet) {
    return ( (flags & flagSet) == flagSet);
  }

  public final synchronized boolean dropIndexStream(ReadRow streamRecord) {
    ensureOpen();
    return storageManager.dropIndexStream(this, streamRecord);
  }

  public final synchronized StreamProperties getStreamProperties(String name,
      boolean streamMode) {
    open();
    return storageManager.getStreamProperties(this, name,
                                    streamMode ? (short) -32768 :
                                    (short) 8192);
  }

  public final synchronized StreamProperties getStreamProperties(ReadRow
      descriptorRow) {
    open();
    return storageManager.getRowStreamProperties(this,
                                    descriptorRow);
  }

  public void sortTable( String tableName,
                        String orderByColumns,
                        SortDescriptor srtd ) {
    open();
    storageManager.sortTable(this, tableName, orderByColumns, srtd);
  }

  public final StoreInternals getStoreInternals() {
    if (storeInternals == null) {
      storeInternals = new Internals(this);
    }
    return storeInternals;
  }

  public final synchronized boolean undeleteStream(ReadRow streamRecord) {
    ensureOpen();
    return storageManager.undeleteStream(this, streamRecord);
  }

  public final synchronized Object readObject(String streamName) throws
      IOException, ClassNotFoundException {
    open();
    return storageManager.readObject(this, streamName);
  }

  public final synchronized void writeObject(String streamName, Object data) throws
      IOException {
    ensureOpen();
    storageManager.writeObject(this, streamName, data);
  }

  public final synchronized void deleteStream(String tableName) {
    ensureOpen();
    storageManager.deleteStream(this, tableName);
  }

  public final synchronized FileStream createFileStream(String fileName) {
    ensureOpen();
    // The new file's entry is locked with the create flag set before the storage manager creates
    // the stream.
    StreamRequest table = new StreamRequest(fileName, 8);
    table.create = true;
    getOrCreateStream(fileName, table, 8,
                      134758721, 0);
    return storageManager.createFileStream(this, fileName, accessState);
  }

  public final synchronized void lockFileStream(String fileName) {
    getOrCreateStream(fileName, null, 8, 572670016,
                      0);
  }

  public final synchronized void lockTableStream(String tableName) {
    getOrCreateStream(tableName, null, 1, 572670016,
                      0);
  }

  public final synchronized FileStream openFileStream(String fileName) {
    open();
    getOrCreateStream(fileName, null, 8, readLockMask, 0);
    return storageManager.openFileStream(this, fileName);
  }

  final synchronized StreamHandle getOrCreateStream(String tableName,
      StreamRequest table, int streamType, int lockMode, int options) {
    // Returns null without locking when there is no journal or in read-only mode; otherwise it
    // begins a transaction and overwrites the request's options with the given ones.
    if (accessState == null || readOnlyTx) {
      return null;
    }
    beginTransaction();
    if (table == null) {
      table = new StreamRequest(tableName, streamType);
    }
    table.options = options;
    return dataStore.lockManager.lock(this, table, lockMode);
  }

  public final synchronized void closeStream(String tableName) {
    open();
    storageManager.closeStream(this, tableName);
  }

  public final synchronized void closeDirectory() {
    checkOpen();
    if (directoryDataSet != null) {
      directoryDataSet.close();
      directoryDataSet = null;
    }
  }

  public final StorageDataSet openDirectory() {
    synchronized (this) {
      open();
      // The directory is created under the lock object, but opened on every call after the monitor
      // is released.
      if (directoryDataSet == null) {
        synchronized (lockObject()) {
          directoryDataSet = storageManager.openDirectory(this);
        }
      }
    }
    directoryDataSet.open();
    return directoryDataSet;
  }

  final StoreCursor createTableLock(String tableName, Column[] keyCols,
                                  int options) {
    return storageManager.createTableLock(this, tableName, keyCols,
                                    options);
  }

  final StoreCursor getTableLock(String tableName) {
    return storageManager.getTableLock(this, tableName);
  }

  final void decrementLockCount() {
    // The shared open count is clamped at zero.
    if (closingFlag) {
      --DataStore.openCount;
      if (DataStore.openCount < 0) {
        DataStore.openCount = 0;
      }
    }
  }

  final void incrementLockCount() {
    if (connectionMode == 0) {
      closingFlag = true;
      ++DataStore.openCount;
    }
  }

  final void markClosed() {
    this.open = false;
    decrementLockCount();
  }

  /**
   * Listeners hear of the close first. Open datasets are then closed unless locks were lost, and
   * pending work is committed only for a response close where locks were kept or at design time;
   * otherwise it is rolled back. The journal and storage connection follow, and the finally block
   * marks the connection closed even if disconnect fails.
   */
  final synchronized void closeInternal(boolean forStream,
                                        boolean lockslost,
                                        boolean fullForReadOnly,
                                        boolean responseClose,
                                        Vector reOpen) {
    if (open) {
      if (accessListeners != null) {
        accessListeners.dispatch(new AccessEvent(this, 2,
            1));
      }
      if (storageManager != null && !lockslost) {
        storageManager.closeDataSets(this, forStream, reOpen);
      }
      if (transactionActive) {
        if (responseClose && (!lockslost || Beans.isDesignTime())) {
          commitOnResponse(); //silently commit;
        }
        else {
          rollback();
        }
      }
      closeDirectory();
      try {
        if (txLog != null && !readOnlyTx) {
          txLog.close();
        }
        txLog = null;
        accessState = null;
        if (storageManager != null) {
          storageManager.disconnect(this, forStream, lockslost,
                               fullForReadOnly);
        }
      }
      finally {
        classFactories = null;
        markClosed();
      }
    }
  }

  public void close(boolean commit) {
    synchronized (dataStoreLock) {
      // open is tested again inside the lock object, so two callers that both saw it true close
      // only once.
      if (open) {
        synchronized (lockObject()) {
          if (open) {
            closeInternal(false, false, false, commit, null);
          }
        }
      }
    }
    // Internals get their auto-shutdown call even when the connection was already closed.
    if (storeInternals != null) {
      storeInternals.autoShutdown();
    }
  }

  //close connection
  public void close() {
    close(true);
  }

  final void setFileDb(TxLog fileDb) {
    this.txLog = fileDb;
    // A non-null accessState is the test used elsewhere for a connection that has a journal.
    this.accessState = new AccessState();
    this.accessState.txLog = fileDb;
  }

  /**
   * Connections other than the store itself need a user name when the store needs a login. Rights
   * are resolved on the first attach only, and setTxIsolation runs again because its masks depend
   * on the store version known only now. If any step fails, the connection is closed.
   */
  private final void attachToDataStore() {
    if (this != dataStore) { //always requires login
      if (dataStore.needsLogin() && (userName == null || userName.length()<1)) {
        TxException.invalidUserName( userName);
      }
    }
    synchronized (dataStore) {
      boolean attached = false;
      try {
        storageManager = dataStore.connect(this, (DataSet)
                                     null,
                                     password == null ? (char[]) null :
                                     password.toCharArray());
        if (!open) {
          open = true;
          resolveRights();
        }
        if (!readOnlyTx) {
          storageManager.attach(this);
        }
        setTxIsolation(txIsolation);
        if (dataStore == this && txLog != null) { //attach local tx log
          dataStore.resetLog();
          dataStore.attachLog(this.txLog);
        }
        attached = true;
        ((Internals) getStoreInternals()).store = dataStore;
      }
      finally {
        if (!attached) {
          close();
        }
      }
    }
  }

  final void resolveRights() {
    rights = 0;
    // Only mode 0 connections get user rights; all others keep 0.
    if (connectionMode == 0) {
      rights = dataStore.userRights(this.getUserName(), this.password);
    }
  }

  final boolean checkFileExists() {
    if (!BlockStream.getAbsoluteFile(fileName).exists()) {
      // A missing file throws unless the store is in memory or this is design time without
      // designMode, in which case false is returned.
      if (!inMemoryMode && (designMode || !Beans.isDesignTime())) {
        DataStoreException.throwDatastoreNotFound(fileName);
      }
      else {
        return false;
      }
    }
    return true;
  }

  final void checkAccess() {
    if (!dataStore.needsLogin()) {
      close();
      TxException.txRequiredInContext(fileName);
    }
  }

  /**
   * Read-only transactions, and close-requested connections on a writable store, must pass
   * checkAccess; tx options are then set up.
   */
  final void validateOnOpen() {
    if (closeRequested || readOnlyTx) {
      if ( !( (DataStoreConnection) dataStore).readOnly || readOnlyTx) {
        checkAccess();
      }
    }
    committedTx.options = StreamHandle.txOptions(this); //initialize tx options
  }

  /**
   * When the CacheManager already holds internals whose connection has a store, that store is
   * reused and listeners are merged. Otherwise, unless this object is its own store in a writable
   * mode, a new DataStore in mode 3 is built from this connection's settings and opened. The
   * connection then attaches to that store.
   */
  private final void doOpen() {
    synchronized (dataStoreLock) {
      synchronized (this) {
        txLog = null;
        accessState = null;
        transactionActive = false;
        CacheManager csm = CacheManager.current();
        if (fileName == null) {
          DataStoreException.throwDatastoreNotFound(fileName);
        }
        getStoreInternals();
        if (csm != null) {
          Internals internals = (Internals) csm.getListener(storeInternals);
          if (internals != null) {
            dataStore = internals.connection.dataStore;
            if (dataStore != null) {
              attachToDataStore();
              validateOnOpen();
              if (designMode) {
                getStoreManagerInternal();
              }
              if (eventListeners != null) {
                ( (DataStoreConnection) dataStore).eventListeners =
                    EventMulticaster.merge( ( (DataStoreConnection)
                                             dataStore).
                                           eventListeners,
                                           eventListeners); //combine multicasters
              }
              return;
            }
          }
        }

        if (dataStore != this || readOnlyTx) { //start
          checkFileExists();
          dataStore = new DataStore();
          dataStore.setFileName(fileName);
          dataStore.setUserName(userName);
          dataStore.setPassword(password);
          dataStore.setFileIO(fileIO);
          dataStore.setMinCacheSize(minCacheSize);
          ( (DataStoreConnection) dataStore).connectionMode = 3;
          dataStore.setFileMode(inMemoryMode);
          ( (DataStoreConnection) dataStore).sharedFlag = sharedFlag;
          ( (DataStoreConnection) dataStore).readOnly = readOnly;
          ( (DataStoreConnection) dataStore).tempDirName = tempDirName;
          if (inMemoryMode && closeRequested) {
            dataStore.setTxManager(new TxManager());
          }
          dataStore.open();
          dataStore.decrementLockCount();
          ( (DataStoreConnection) dataStore).rights = 0;
        }
        attachToDataStore();
      }
      validateOnOpen();
      if (designMode) {
        getStoreManagerInternal();
      }
    }
  }

  /**
   * A read-only transaction first copies blocks from an open store. If none is open, the
   * connection briefly opens writable, reads, closes, and the finally block restores the read-only
   * flag before doOpen runs.
   */
  public final void open() {
    if (!open) {
      if (readOnlyTx) {
        //if there is an open store for this file use it,
        //otherwise open a temporary one
        if ( dataStore!=null && ((DataStoreConnection)dataStore).open ) {
          dataStore.blockFile.readInto(this);
        }
        else {
          try {
            readOnlyTx = false;
            open();
            dataStore.blockFile.readInto(this);
            close();
          }
          finally {
            readOnlyTx = true;
          }
        }
      }
      doOpen();
    }
  }

  public final boolean isOpen() {
    return open;
  }

  public final int getTxIsolation() {
    return txIsolation;
  }

  /**
   * Any other level is ignored without error. Masks depend on the store version; with no store
   * attached yet the older branch is used, and attachToDataStore calls this again. Example: level
   * 1 on an older store sets lockMaskDefault to 134758721, and readMaskB then copies that value.
   * On a newer store only level 1 reaches the default case.
   */
  public final void setTxIsolation(int level) {
    switch (level) {
      case 8:
      case 1:
      case 2:
      case 4:
        break;
      default:
        return;
    }
    txIsolation = level;
    if (level == 1) {
      readLockMask = 16863055;
    }
    else {
      readLockMask = 84231493;
    }

    if (dataStore != null && dataStore.version >= 524288) {
      switch (level) {
        case 2:
        case 4:
          readMaskB = 33702723;
          readMaskC = 33702723;
          readMaskA = 16863055;
          lockMaskC = 16928579;
          lockMaskDefault = readMaskB;
          writeMask = 84231493;
          writeMaskA = 572670016;
          lockMaskD = 572670016;
          break;
        case 8:
          readMaskB = 33702723;
          readMaskC = 33702723;
          readMaskA = 16863055;
          lockMaskC = 16928579;
          lockMaskDefault = 572670016;
          writeMask = 84231493;
          writeMaskA = 572670016;
          lockMaskD = 572670016;
          break;
        default:
          lockMaskDefault = 1077964655;
          writeMaskA = 1077964655;
          writeMask = 1077964655;
          lockMaskD = 1077964655;
          readMaskB = lockMaskDefault;
          readMaskC = writeMaskA;
          readMaskA = writeMask;
          lockMaskC = lockMaskD;
          break;
      }

    }
    else {

      switch (getTxIsolation()) {
        case 1:
          lockMaskDefault = 134758721;
          writeMaskA = 134758721;
          writeMask = 16863055;
          lockMaskD = 134758721;
          break;
        default:
          lockMaskDefault = 572670016;
          writeMaskA = 572670016;
          writeMask = 84231493;
          lockMaskD = 572670016;
          break;
      }
      //row masks follow the table masks
      readMaskB = lockMaskDefault;
      readMaskC = writeMaskA;
      readMaskA = writeMask;
      lockMaskC = lockMaskD;
    }
  }

  //get version info
  public final synchronized int getVersion() {
    checkOpen();
    int ver = dataStore.version;
    // When bits 0x00FF0000 are all zero, 0x20000 is ORed in: 0x0105 becomes 0x20105.
    if ( (ver & 0x00FF0000) == 0) {
      ver |= 0x20000;
    }
    return ver;
  }

  public Hashtable getHashtable() {
    if (userHashtable == null) {
      userHashtable = new Hashtable();
    }
    return userHashtable;
  }

  public int getMaxRowLength() {
    // With no store, checkOpen throws when closed; 0 is returned only if it does not.
    if (dataStore != null) {
      return DataStore.maxRowLength(dataStore.blockFormat(),
                                    false);
    }
    else {
      checkOpen();
    }
    return 0;
  }

  public final int getBlockSize() {
    if (dataStore != null) {
      return dataStore.blockSize;
    }
    else {
      checkOpen();
    }
    return 0;
  }

  public static final String getProductVersion() {
    return ProductVersion.value;
  }

  public final void setReadOnly(boolean readOnly) {
    // Allowed only before open, and also copied to an attached store.
    checkNotOpen();
    this.readOnly = readOnly;
    if (dataStore != null) {
      ( (DataStoreConnection)dataStore).readOnly = readOnly;
    }
  }

  public final boolean isReadOnly() {
    // An attached store's setting takes precedence over this connection's.
    if (dataStore != null) {
      return ( (DataStoreConnection) dataStore).readOnly;
    }
    return readOnly;
  }

  public final void setTempDirName(String dirName) {
    // Unlike most setters this works while open, updating both the store and this connection.
    if (dataStore != null) {
      ( (DataStoreConnection) dataStore).tempDirName = dirName;
    }
    this.tempDirName = dirName;
  }

  public final String getTempDirName() {
    if (dataStore != null) {
      return ( (DataStoreConnection) dataStore).tempDirName;
    }
    return tempDirName;
  }

  public final synchronized void setFileName(String fileName) {
    checkNotOpen();
    // The suffix test ignores case: "data" becomes "data.jds", "DATA.JDS" stays as it is, and null
    // or empty names are stored unchanged.
    if (fileName != null && fileName.length() > 0 &&
        !fileName.toLowerCase().endsWith(".jds")) {
      fileName += ".jds";
    }
    this.fileName = fileName;
  }

  public final String getFileName() {
    return fileName;
  }

  public final String getUserName() {
    return userName;
  }

  final void readOnlyError() {
    DataStoreException.throwReadOnly( ( (DataStoreConnection) dataStore).fileName);
  }

  final void checkCanWrite() {
    if (!canWrite()) {
      DataStoreException.throwReadOnly( ( (DataStoreConnection) dataStore).
                                      fileName);
    }
  }

  public final boolean canWrite() {
    return ( ( (rights & 8) != 0) && !storageManager.isReadOnly());
  }

  /**
   * Joins names with ';', so ["A","B"] gives "A;B"; an empty array gives "" and null gives null.
   */
  private final String joinTables(String[] tables) {
    if (tables != null) {
      FastStringBuffer tState = new FastStringBuffer();
      for (int i = 0; i < tables.length; ) {
        tState.append(tables[i]);
        if (++i < tables.length) {
          tState.append(';');
        }
      }
      return tState.toString();
    }
    return null;
  }

  /**
   * A list starting with '*' yields an empty array that stands for every table. Otherwise names
   * are counted in one pass and copied in a second. StringTokenizer skips empty pieces, so "A;;B"
   * gives ["A","B"].
   */
  private final String[] splitTables(String tableList) {
    if (tableList != null && tableList.length() > 0) {
      if (tableList.charAt(0) == '*') {
        return new String[0];
      }
      StringTokenizer tok = new StringTokenizer(tableList, ";");
      int nTables = 0;
      while (tok.hasMoreTokens()) {
        ++nTables;
        tok.nextToken();
      }
      String[] tableNames = new String[nTables];
      tok = new StringTokenizer(tableList, ";");
      nTables = -1;
      while (tok.hasMoreTokens()) {
        tableNames[++nTables] = tok.nextToken();
      }
      return tableNames;
    }
    return null;
  }

  /**
   * An empty array matches every name and null matches none; comparison is case-sensitive.
   */
  private final boolean containsTable(String[] tables, String tableName) {
    if (tables != null) {
      if (tables.length == 0) {
        return true;
      }
      for (int i = 0; i < tables.length; i++) {
        if (tables[i].equals(tableName)) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isTableLockTable(String tableName) {
    return containsTable(tableLockTables, tableName);
  }

  public final String getTableLockTables() {
    return joinTables(tableLockTables);
  }

  public final void setTableLockTables(String tableList) {
    // The list cannot change inside a transaction, because beginTransaction has already read it.
    if (transactionActive) {
      TxException.txAlreadyStarted(fileName, userName);
    }
    tableLockTables = splitTables(tableList);
  }

  public final int getRights() {
    return rights;
  }

  public final String getPassword() {
    return "*******";
  }

  public final void setPassword(String password) {
    checkNotOpen();
    this.password = password;
  }

  public final void setUserName(String userName) {
    // An open connection is closed with commit-on-response, renamed, and reopened so the new name
    // is used at login.
    boolean reopen = isOpen();
    if (reopen) { //close local
      closeInternal(true, false, false, true, null);
    }
    this.userName = userName;
    if (reopen) {
      open();
    }
  }

  public final void setUser(DataStoreConnection connection) {
    // The password is copied directly, without the open check, and setUserName then reopens so the
    // copied password takes effect.
    this.password = connection.password;
    setUserName(connection.userName);
  }

  final void checkOpen() {
    if (!open) {
      DataStoreException.throwDatastoreNotOpen(this.fileName, this.userName);
    }
  }

  final void checkNotOpen() {
    if (open) {
      DataStoreException.throwDatastoreOpen(this.fileName);
    }
  }

  public DataStoreConnection() {
    super();
    lockWaitTime = 30000;
    maxRowLocks = 50;
    txIsolation = 2;
    // Both transaction fields start as the same Tx, so prepareRecord sees nothing uncommitted at
    // first.
    committedTx = activeTx = new Tx();
    committedTx.designTime = Beans.isDesignTime();
    connState = 1;
    fileIO = BlockStream.getFileIO(System.getProperty("JDATASTORE_FILEIO"));
  }

}
