package com.borland.datastore;

import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

/**
 * Storage manager of a store. The store's main locator owns the cached
 * blocks of the file (pages): it loads, allocates and frees them, and
 * decides when a block may be written. Each connection has its own locator,
 * which does the connection's storage calls through the main one.
 */
class BlobLocator extends CacheOwner implements AccessListener {
  // page owner
  BlockFile fileStore;
  CacheManager cache;
  /** window of the blocks a read-only transaction sees */
  long startLsn, endLsn;
  TxTable openTxs = new TxTable();
  KeyIndex keyIndex = new KeyIndex();
  /** true for the page owner of read-only transactions, whose copies reader rebuilds */
  boolean reloading;
  TxLog reader;
  SaveContext saveContext;
  DataStore store;
  private boolean open;

  // connection role
  DataStoreConnection connection;
  StreamSet streams;
  final Object lock = new Object();
  int pendingCount;
  Object waitLock = new Object();
  int waitCount;
  CacheListener listeners;
  /** groups of the data sets open on this connection */
  ConnectionHook groups;
  /** the SQL methods of the store (a MethodRegistry, kept on the store's own locator) */
  Object methodRegistry;
  /** what the statements of this connection synchronize on */
  final Object sqlMonitor = new Object();
  private TxLog txLog;

  /** The main locator of store over file. */
  BlobLocator(DataStore store, BlockFile file, CacheManager cache) {
    this.store = store;
    this.fileStore = file;
    this.cache = cache;
    // The main locator is its own locator. The locator of a connection points here instead.
    this.locator = this;
    this.saveContext = new SaveContext(store.getFileName(), 1);
    this.streams = store.streams;
    open = true;
    // The allocator pins map blocks through this locator.
    file.allocator = new Allocator(this, file);
  }

  /** The locator of a connection c of the store of main. */
  BlobLocator(BlobLocator main, DataStoreConnection c) {
    this.store = main.store;
    // locator and base are the main locator, through which every page call goes; the cache, file
    // and save context are shared with it.
    this.locator = main;
    this.base = main;
    this.fileStore = main.fileStore;
    this.cache = main.cache;
    this.saveContext = main.saveContext;
    this.streams = main.streams;
    this.connection = c;
    open = true;
  }

  /**
   * The one factory of the key elements (field codecs) of a column.
   */
  static KeyElement createKeyElement(Column column, boolean b1, boolean b2, int maxInline,
                                     boolean b3, boolean b4, Object o1, Locale locale,
                                     Object o2, int version, int storeOptions, boolean b5,
                                     boolean b6) {
    KeyElement e;
    int type = column.getDataType();
    switch (type) {
      case 2:
      case 3:
      case 11:
        e = new ShortElement(type);
        break;
      case 4:
        e = new IntElement();
        break;
      case 5:
        e = new LongElement();
        break;
      case 6:
      case 7:
        e = new FloatElement(type == 7);
        break;
      case 10:
        e = new DecimalElement(column.getScale());
        break;
      case 13:
      case 14:
      case 15:
        e = new DateElement(type);
        break;
      case 16:
        // A string column with its own precision keeps it; otherwise it takes the store's inline
        // size.
        e = new StringElement(column.getPrecision() > 0 ? column.getPrecision() : maxInline);
        break;
      default:
        // INPUTSTREAM, OBJECT and BINARY; a column with its own inline size keeps it
        e = new BinaryElement(type, column.getMaxInline() > 0 ? column.getMaxInline() : maxInline);
        break;
    }
    return e;
  }

  // CacheOwner

  private final LogManager logManager() {
    return store.logManager;
  }

  /** Whether the log records that changed e are on disk. */
  boolean canWrite(CacheEntry e) {
    // A block with either 0x18 state bit set is never written.
    if ((e.state & 0x18) != 0) {
      return false;
    }
    LogManager lm = logManager();
    // With a log, a block is written only once the log is flushed past the LSN stamped at bytes
    // 1..8. This keeps the log record on disk before the page (write-ahead logging). The test is
    // strict: an LSN equal to flushedLsn waits.
    return lm == null || Packer.unpackLong(e.data, 1) < lm.flushedLsn;
  }

  void write(CacheEntry e) {
    if (reloading) {
      // a read-only transaction's copy never goes to the file
      e.state &= ~6;
      return;
    }
    fileStore.writer.write(e);
  }

  boolean canRelease(CacheEntry e) {
    // Releasable only when unpinned, with the 0x18 bits clear, and either clean (state bit 4
    // clear) or writable now.
    return e.counter == 0 && (e.state & 0x18) == 0 &&
        ((e.state & 4) == 0 || canWrite(e));
  }

  boolean isOpen() {
    return open;
  }

  // pages

  /**
   * Returns block id, loading it into the cache if needed.
   */
  CacheEntry loadRecord(int id, SaveContext ctx) {
    // A read-only owner caches blocks under itself. Every other locator caches them under the main
    // one, so all connections share one copy.
    BlobLocator main = reloading ? this : locator;
    synchronized (cache) {
      CacheEntry e = cache.findEntry(id, main, ctx);
      if (e == null) {
        e = cache.allocEntry(id, fileStore.blockSize, main, ctx);
        fileStore.readBlock(id, e.data);
        // address keeps the LSN stamped in the block when it was read.
        e.address = Packer.unpackLong(e.data, 1);
        e.state &= ~0x40;
      }
      return e;
    }
  }

  /** Block id, pinned (release it with CacheEntry.release). */
  final CacheEntry pinRecord(int id) {
    synchronized (cache) {
      CacheEntry e = loadRecord(id, saveContext);
      // Loaded and pinned under one hold of the cache monitor, so the entry cannot be evicted
      // between the two.
      e.counter++;
      return e;
    }
  }

  CacheEntry readPage(int id, IndexStorage s) {
    if (reloading) {
      // A read-only owner never reads the shared block, only its own copy.
      return copyRecord(id, s);
    }
    synchronized (cache) {
      CacheEntry e = loadRecord(id, saveContext);
      if (s != null) {
        s.hold(e);
      }
      return e;
    }
  }

  /**
   * Block id as the read-only transactions of this owner see it: its copy, or
   * one the reader rebuilds from the log (outside the cache monitor, as it may
   * wait for a writer's changes to be logged).
   */
  private CacheEntry copyRecord(int id, IndexStorage s) {
    while (true) {
      synchronized (cache) {
        CacheEntry e = cache.findEntry(id, this, saveContext);
        // An entry with flag 4 or state 0x40 is not taken. The reader is asked to rebuild the
        // block, and the loop looks again.
        if (e != null && (e.flags & 4) == 0 && (e.state & 0x40) == 0) {
          if (s != null) {
            s.hold(e);
          }
          return e;
        }
      }
      reader.getRecord(id, this, saveContext);
    }
  }

  /**
   * Allocates a page, logged through tx, and returns its id. The page is
   * cached with zeros between its guards.
   */
  int allocatePage(IndexStorage s, AccessState tx, boolean unused) {
    TxLog log = tx == null ? null : tx.txLog;
    int id = fileStore.allocator.allocate(log);
    CacheEntry e;
    long lsn = 0L;
    synchronized (cache) {
      e = cache.findEntry(id, locator, saveContext);
      if (e == null) {
        e = cache.allocEntry(id, fileStore.blockSize, locator, saveContext);
      }
      else {
        // A block still cached keeps its LSN stamp; a new entry starts at 0.
        lsn = Packer.unpackLong(e.data, 1);
      }
      e.state &= ~0x40;
      e.counter++;
    }
    try {
      byte[] b = e.data;
      // The whole page is zeroed, then the guard byte 0x55 goes at both ends and the LSN at bytes
      // 1..8.
      java.util.Arrays.fill(b, (byte) 0);
      b[0] = 0x55;
      b[b.length - 1] = 0x55;
      Packer.packLong(b, 1, lsn);
      if (log != null) {
        // Logged from byte 9 for length - 10 bytes: the body between the LSN and the trailing
        // guard. With 4096-byte blocks that is 4086 bytes, bytes 9..4094.
        log.logSet(e, 9, b.length - 10);
      }
      else {
        markWritten(e);
      }
      if (s != null) {
        s.hold(e);
      }
    }
    finally {
      // Unpinned here. With s given, s.hold has kept the page for that storage.
      e.release();
    }
    return id;
  }

  void freePage(int id, IndexStorage s, AccessState tx) {
    TxLog log = tx == null ? null : tx.txLog;
    if (log != null && s != null) {
      // a physical undo of the free drops the cached page and reads it back (TxLog op 6); the
      // entries of a tree page come back from this before-image, all of it, as a root freed
      // after its truncate keeps its entries past its data end
      CacheEntry e = readPage(id, s);
      log.logClear(e, 9, e.data.length - 9);
    }
    // The bit is freed only after the before-image is logged.
    fileStore.allocator.free(log, id);
  }

  /** Marks e changed without a log. */
  final void markWritten(CacheEntry e) {
    // An entry is counted dirty only once, however often it is marked.
    if ((e.state & 4) == 0) {
      e.state |= 4;
      e.owner.dirtyCount++;
    }
  }

  final void redoBlockAlloc(TxLog log, int id, long lsn, boolean alloc) {
    fileStore.allocator.redo(log, id, lsn, alloc);
  }

  final void undoAlloc(int id, AccessState st) {
    fileStore.allocator.undo(st == null ? null : st.txLog, id, false);
  }

  final void undoDeleteBlock(int id, AccessState st) {
    fileStore.allocator.undo(st == null ? null : st.txLog, id, true);
  }

  final int blockOwner(int id) {
    return fileStore.allocator.blockOwner(id);
  }

  /** Blocks without backlinks: all, as long as there are no read-only transactions. */
  final boolean isExcluded(int id) {
    return true;
  }

  /** Stamps e with the LSN of the log record that holds its changes. */
  final void commitRecord(CacheEntry e, long lsn) {
    // Stamped before it is flagged dirty; canWrite compares this stamp with the flushed LSN.
    Packer.packLong(e.data, 1, lsn);
    if ((e.state & 4) == 0) {
      e.owner.dirtyCount++;
    }
    // Clearing the 0x18 bits lets canRelease and canWrite consider the block again.
    e.state = (e.state & ~0x18) | 0x06;
  }

  final void reset(long lsn) {
    scanPosition = -1;
  }

  /** Closes the page owner; its blocks can no longer be written. */
  final void close() {
    open = false;
  }

  // connection role

  /**
   * Gives c its log, when the store has one; in a store opened read-only only
   * the store's own connection has one, for recovery.
   */
  final void attach(DataStoreConnection c) {
    LogManager lm = logManager();
    if (lm != null && txLog == null && (!store.readOnly || c == store)) {
      txLog = new TxLog(c, locator, lm, store.locale, store.maxInline(),
                        StreamHandle.connectionName(c), c.usesFullLogging());
      c.setFileDb(txLog);
      lm.register(txLog);
    }
    store.attached(c);
  }

  final void disconnect(DataStoreConnection c, boolean forStream, boolean locksLost,
                        boolean full) {
    if (txLog != null) {
      // Blocks freed by this connection's transaction are released before its log goes.
      fileStore.allocator.endTx(txLog);
      if (logManager() != null) {
        logManager().unregister(txLog);
      }
      txLog = null;
    }
    if (groups != null) {
      groups.closeConnection(c, this, false, null);
      groups = null;
    }
    // A connection on a read-only owner gives its transaction back to the pool.
    if (locator.reloading) {
      store.readOnlyPool.release(this, null);
    }
    store.disconnect(c);
  }

  /**
   * Lets go of what c's finished transaction holds. An XA branch is only prepared when this is
   * called: it keeps its locks until it is committed or rolled back (XATx.releaseLocks).
   */
  final void release(DataStoreConnection c) {
    if (!c.committedTx.xa) {
      c.committedTx.releaseLocks(c);
    }
  }

  final void endTx(DataStoreConnection c, boolean response) {
    // Roots deferred by this transaction are forgotten here. Only a commit event (fireEvent 1)
    // frees them.
    deferred = null;
    c.committedTx.releaseLocks(c);
    if (txLog != null) {
      fileStore.allocator.endTx(txLog);
    }
  }

  /**
   * Tells the data set groups of c about a commit (1) or a rollback (2 before, 3 after).
   */
  final void fireEvent(DataStoreConnection c, int id) {
    if (id == 1) {
      // A commit frees the trees its transaction dropped that the directory no longer lists.
      dropDeferred();
    }
    if (id == 3) {
      // a rollback may have taken back an index build or a restructure
      resetTables();
    }
    for (ConnectionHook g = groups; g != null; g = g.nextGroup()) {
      g.handleEvent(c, id);
    }
  }

  final void collectCallbacks(DataStoreConnection c, Vector callbacks) {
    for (ConnectionHook g = groups; g != null; g = g.nextGroup()) {
      // A group is collected once, however often it is met.
      if (!callbacks.contains(g)) {
        callbacks.addElement(g);
      }
    }
  }

  final void collectCleanups(DataStoreConnection c, Vector cleanups) {
  }

  final void closeDataSets(DataStoreConnection c, boolean forStream, Vector reOpen) {
    if (groups != null) {
      groups.closeConnection(c, this, reOpen != null, reOpen);
    }
  }

  /**
   * Reloads what is kept in memory about the blocks, after they changed
   * underneath (mode 4: recovery).
   */
  final void process(DataStoreConnection c, int mode) {
    fileStore.allocator.reload();
  }

  final boolean isReadOnly() {
    return store.readOnly || locator.reloading;
  }

  final Locale getLocale() {
    return store.locale;
  }

  // tables, streams and the directory

  final boolean isCompatible(StorageDataSet ds, Column[] columns, boolean exact) {
    Column[] mine = ds.getColumns();
    // exact needs the same column count. Otherwise ds may have fewer columns than given, and its
    // columns must match a prefix of them by name and type.
    if (exact ? mine.length != columns.length : mine.length > columns.length) {
      return false;
    }
    for (int i = 0; i < mine.length; ++i) {
      if (!MatrixData.identifierEquals(mine[i].getColumnName(), columns[i].getColumnName())
          || mine[i].getDataType() != columns[i].getDataType()) {
        return false;
      }
    }
    return true;
  }

  final StorageDataSet openDirectory(DataStoreConnection c) {
    TableDataSet ds = new TableDataSet();
    ds.setColumns(directoryColumns());
    ds.setStoreName(DIRECTORY_NAME);
    ds.setStore(c);
    return ds;
  }

  final boolean tableExists(DataStoreConnection c, String name, int mask) {
    return findStream(name, mask) >= 0;
  }

  final boolean streamExists(DataStoreConnection c, String name, int mask) {
    return findStream(name, mask) >= 0;
  }

  final MatrixData openTable(DataStoreConnection c, StorageDataSet table, MatrixData data,
                             int saveRowCount, int sourceFlags, AggManager aggManager,
                             boolean update) {
    String name = table.getStoreName();
    // The directory is opened as a table under its reserved name.
    if (MatrixData.identifierEquals(name, DIRECTORY_NAME)) {
      return directory();
    }
    // With update, the data set's columns win, and a table stored with other columns is
    // restructured to them. Without update, the stored columns are given to the data set.
    StreamManager m = openStream(name, update ? table.getColumns() : null);
    if (m == null) {
      DataStore.checkRight(c, DataStore.CREATE, 1, name);
      // A new table is stored first. saveTable then keeps its resolvable setting and foreign keys
      // in its directory row, and the rows the data set held before it had a store are copied in.
      m = createStream(name, table.cloneColumns(), 0);
      m.resolvable = table.isResolvable() ? 1 : 0;
      m.foreignKeys = table.getForeignKeys();
      saveTable(m);
      copySaved(m, data, saveRowCount);
    }
    else if (!update) {
      table.setColumns(cloneColumns(m.columns));
      table.setForeignKeys(m.foreignKeys);
    }
    // A negative resolvable leaves the data set's own setting.
    if (m.resolvable >= 0) {
      MatrixData.setResolvable(table, m.resolvable);
    }
    // The cursor needs the data set, as BlobKeyElement.blobs finds the connection through it.
    m.storage.cursor.dataSet = table;
    joinGroup(table);
    return m;
  }

  final StoreCursor createTableLock(DataStoreConnection c, String name, Column[] keyColumns,
                                    int options) {
    StreamManager m = openStream(name, null);
    if (m == null) {
      DataStore.checkRight(c, DataStore.CREATE, 1, name);
      m = createStream(name, cloneColumns(keyColumns), options);
    }
    return m.tableCursor();
  }

  final StoreCursor getTableLock(DataStoreConnection c, String name) {
    StreamManager m = openStream(name, null);
    if (m == null) {
      DataStoreException.throwFileNotFound(store.getFileName(), name);
    }
    return m.tableCursor();
  }

  final void deleteTable(DataStoreConnection c, String name) {
    DataStore.checkRight(c, DataStore.DROP, 62, name);
    dropStream(name);
  }

  final void purgeTable(DataStoreConnection c, String name) {
    dropStream(name);
  }

  final void removeTable(DataStoreConnection c, String name) {
    groups = ConnectionHook.unlinkGroup(this, c, groups, name);
    forget(name);
  }

  final void renameTable(DataStoreConnection c, String name, String newName) {
    renameStream(c, name, newName);
  }

  final StorageDataSet[] emptyTable(DataStoreConnection c, StorageDataSet table) {
    StreamManager m = openStream(table.getStoreName(), null);
    if (m != null) {
      m.deleteAllRows();
    }
    return new StorageDataSet[] {table};
  }

  final void updateTableProperties(DataStoreConnection c, StorageDataSet table) {
    StreamManager m = openStream(table.getStoreName(), null);
    if (m != null) {
      m.resolvable = table.isResolvable() ? 1 : 0;
      m.foreignKeys = table.getForeignKeys();
      saveTable(m);
    }
  }

  final StreamProperties getStreamProperties(DataStoreConnection c, String name, short type) {
    long row = findRow(name, type);
    if (row < 0) {
      return null;
    }
    Variant[] values = newDirectoryRow();
    directory().getRow(row, values);
    return streamProperties(values);
  }

  final StreamProperties getRowStreamProperties(DataStoreConnection c, ReadRow row) {
    Variant[] values = directoryRow(row);
    return streamProperties(values);
  }

  final void sortTable(DataStoreConnection c, String name, String columns,
                       SortDescriptor sort) {
    StreamManager m = openStream(name, null);
    if (m == null) {
      DataStoreException.throwFileNotFound(store.getFileName(), name);
    }
    if (sort == null) {
      // Columns are listed separated by commas or spaces.
      java.util.StringTokenizer t = new java.util.StringTokenizer(columns, ", ");
      String[] keys = new String[t.countTokens()];
      for (int i = 0; i < keys.length; ++i) {
        keys[i] = t.nextToken();
      }
      sort = new SortDescriptor(null, keys, null, false, false, null);
    }
    DirectIndex order = m.openIndex(sort);
    // Rows are copied in sort order into new trees that then replace the old ones. The blob store
    // is shared, so blob headers in the copied rows stay valid.
    beginTransaction();
    StreamProperties p = new StreamProperties();
    p.pageManager = locator;
    p.blobHolder = m.properties.blobHolder;
    StreamManager n = new StreamManager(m.name, p, m.columns, accessState());
    Variant[] values = newValues(m.columns.length);
    int count = order.getRowCount();
    for (int i = 0; i < count; ++i) {
      m.getRow(order.internalRowAt(i), values);
      n.insertRow(values);
    }
    replaceStream(m, n);
  }

  final void renameStream(DataStoreConnection c, String name, String newName) {
    DataStore.checkRight(c, DataStore.RENAME, 107, name);
    // The new name may not be in use by a stream of any type.
    if (findStream(newName, -1) >= 0) {
      DataStoreException.throwNameNotUnique(newName);
    }
    // Every in-use row of the name is renamed: the table, its indexes and its blobs.
    long[] rows = findRows(name, 0, 1);
    if (rows.length > 0) {
      beginTransaction();
      StreamManager dir = directory();
      Variant[] values = newDirectoryRow();
      for (int i = 0; i < rows.length; ++i) {
        dir.getRow(rows[i], values);
        values[DIR_NAME].setString(newName);
        values[DIR_TIME].setLong(System.currentTimeMillis());
        dir.updateRow(rows[i], values);
      }
      forget(name);
      if (groups != null) {
        groups.renameStore(name, newName);
      }
    }
  }

  final void deleteStream(DataStoreConnection c, String name) {
    DataStore.checkRight(c, DataStore.DROP, 62, name);
    long[] rows = findRows(name, 0, 1);
    if (rows.length > 0) {
      if (groups != null) {
        groups.dropStore(name);
      }
      forget(name);
      // The rows stay in the directory in state 0 and share one time, so undeleteStream can bring
      // them back together until freeDeleted reclaims them.
      setState(rows, (short) 0);
    }
  }

  final boolean undeleteStream(DataStoreConnection c, ReadRow row) {
    Variant[] values = directoryRow(row);
    String name = values[DIR_NAME].getString();
    // Nothing is undeleted when the row is still in use or its name is taken again.
    if (values[DIR_STATE].getShort() == 1 || findStream(name, -1) >= 0) {
      return false;
    }
    // the stream's row, and for a table the rows of its indexes and blobs deleted with it
    long[] rows = findRows(name, 0, 0);
    long time = values[DIR_TIME].getLong();
    java.util.Vector undo = new java.util.Vector();
    Variant[] stored = newDirectoryRow();
    for (int i = 0; i < rows.length; ++i) {
      directory().getRow(rows[i], stored);
      short type = stored[DIR_TYPE].getShort();
      // The shared time ties index and blob rows to this table's deletion, as setState gives all
      // the rows it changes one time.
      if (stored[DIR_ID].getInt() == values[DIR_ID].getInt()
          || values[DIR_TYPE].getShort() == TABLE && (type == INDEX || type == BLOBS)
             && stored[DIR_TIME].getLong() == time) {
        undo.addElement(Long.valueOf(rows[i]));
      }
    }
    if (undo.isEmpty()) {
      return false;
    }
    setState(toRows(undo), (short) 1);
    return true;
  }

  final boolean dropIndexStream(DataStoreConnection c, ReadRow row) {
    Variant[] values = directoryRow(row);
    if (values[DIR_TYPE].getShort() != INDEX) {
      return false;
    }
    StreamManager m = openStream(values[DIR_NAME].getString(), null);
    IndexedDirectIndex index = m != null ? m.findIndex(values[DIR_ID].getInt()) : null;
    return index != null && m.dropIndex(index);
  }

  final void closeStream(DataStoreConnection c, String name) {
    if (groups != null) {
      groups.dropStore(name);
    }
    forget(name);
  }

  /**
   * A store for temporary blobs (statement parameters) of connection c.
   * @param name the temporary name of the store
   */
  final BlobHolder createBlobStore(DataStoreConnection c, String name, Object options) {
    TableBlobStore blobs = new TableBlobStore();
    blobs.locator = locator;
    return blobs;
  }

  /**
   * The blobs of the rows of the table name: a tree its directory row of type BLOBS names, made
   * when the first blob is written (makeBlobs).
   */
  final TableBlobStore tableBlobs(DataStoreConnection c, String name) {
    TableBlobStore blobs = new TableBlobStore();
    blobs.locator = locator;
    blobs.name = name;
    blobs.connection = c;
    long row = findRow(name, BLOBS);
    // Without a BLOBS row the store stays unbound until makeBlobs makes the tree for the first
    // blob.
    if (row >= 0) {
      blobs.bind(name, this, fileRoot(row), c);
    }
    return blobs;
  }

  /** Binds blobs to the blob tree of its table, made now if the table has none yet. */
  final void makeBlobs(TableBlobStore blobs) {
    long row = findRow(blobs.name, BLOBS);
    if (row >= 0) {
      blobs.bind(blobs.name, this, fileRoot(row), blobs.connection);
    }
    else {
      beginTransaction();
      // bind with root 0 makes a new tree and returns its root, which the new row records.
      addRow(blobs.name, BLOBS, blobs.bind(blobs.name, this, 0, blobs.connection), "");
    }
  }

  /**
   * The file stream name, new and empty: a file stream of that name is emptied, another stream
   * of that name is refused. Its bytes are a tree (see BlobStore) its directory row names.
   */
  final FileStream createFileStream(DataStoreConnection c, String name, AccessState st) {
    long row = findRow(name, FILE);
    // A name used by a stream of another type is refused. An existing file stream is reused and
    // emptied.
    if (row < 0 && findStream(name, -1) >= 0) {
      DataStoreException.throwNameNotUnique(name);
    }
    if (row < 0) {
      DataStore.checkRight(c, DataStore.CREATE, 1, name);
    }
    beginTransaction();
    TableBlobStore blobs = new TableBlobStore();
    blobs.locator = locator;
    if (row < 0) {
      addRow(name, FILE, blobs.bind(name, this, 0, c), "");
    }
    else {
      blobs.bind(name, this, fileRoot(row), c);
      // Emptied in place, keeping its root and directory row.
      blobs.truncate();
    }
    return new FileStream(c, blobs);
  }

  final FileStream openFileStream(DataStoreConnection c, String name) {
    long row = findRow(name, FILE);
    if (row < 0) {
      DataStoreException.throwFileNotFound(store.getFileName(), name);
    }
    TableBlobStore blobs = new TableBlobStore();
    blobs.locator = locator;
    blobs.bind(name, this, fileRoot(row), c);
    return new FileStream(c, blobs);
  }

  private int fileRoot(long row) {
    Variant[] values = newDirectoryRow();
    directory().getRow(row, values);
    return values[DIR_ID].getInt();
  }

  /**
   * Frees the trees of the deleted streams (directory rows in state 0) and removes their rows,
   * so they can no longer be undeleted; true when there were any.
   */
  final boolean freeDeleted(DataStoreConnection c) {
    StreamManager dir = directory();
    DirectIndex order = dir.openIndex(null);
    Variant[] values = newDirectoryRow();
    Vector deleted = new Vector();
    // Deleted rows are all collected before any is removed, so deleteRow does not disturb the walk
    // over the index.
    for (int i = 0; i < order.getRowCount(); ++i) {
      long row = order.internalRowAt(i);
      dir.getRow(row, values);
      if (values[DIR_STATE].getShort() == 0) {
        deleted.addElement(Long.valueOf(row));
      }
    }
    for (int i = 0; i < deleted.size(); ++i) {
      long row = ((Long) deleted.elementAt(i)).longValue();
      dir.getRow(row, values);
      String name = values[DIR_NAME].getString();
      short type = values[DIR_TYPE].getShort();
      // A table drops its trees and an index its tree. Any other type (FILE, BLOBS) is a blob
      // tree.
      if (type == TABLE) {
        StreamManager.open(name, streamProperties(values), accessState()).dropTrees();
      }
      else if (type == INDEX) {
        IndexStorage index = new IndexStorage(streamProperties(values), null);
        index.transaction = accessState();
        index.drop();
      }
      else {
        TableBlobStore blobs = new TableBlobStore();
        blobs.bind(name, this, values[DIR_ID].getInt(), c);
        blobs.chunks.dropTrees();
      }
      // The row goes after its trees are freed; from then on the stream cannot be undeleted.
      dir.deleteRow(row);
    }
    return !deleted.isEmpty();
  }

  /** The object written to the file stream name by writeObject. */
  final Object readObject(DataStoreConnection c, String name)
      throws IOException, ClassNotFoundException {
    FileStream s = c.openFileStream(name);
    try {
      return new java.io.ObjectInputStream(s).readObject();
    }
    finally {
      s.close();
    }
  }

  /** Writes data, serialized, as the file stream name. */
  final void writeObject(DataStoreConnection c, String name, Object data) throws IOException {
    // Serialized into memory first, so an object that fails to serialize leaves the existing
    // stream as it was. createFileStream empties the stream.
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    java.io.ObjectOutputStream o = new java.io.ObjectOutputStream(out);
    o.writeObject(data);
    o.close();
    FileStream s = c.createFileStream(name);
    try {
      s.write(out.toByteArray(), 0, out.size());
    }
    finally {
      s.close();
    }
  }

  // BTREE: the directory of the store's streams and the tables of this connection.
  // The directory is a table whose rows are State (1 in use, 0 deleted), Time (of the last
  // change), StoreName, Type (TABLE, or INDEX for an index of the table of that name), Id (the
  // root page of the stream's tree) and Properties (see StreamManager).

  static final String DIRECTORY_NAME = "/SYS/DIRECTORY";
  /**
   * Types are tested as bit masks in findStream; a mask of -1 matches every type.
   */
  private static final short TABLE = -32768, INDEX = -16377, FILE = 8192,
      BLOBS = 4096;
  private static final int DIR_STATE = 0, DIR_TIME = 1, DIR_NAME = 2, DIR_TYPE = 3, DIR_ID = 4,
      DIR_PROPERTIES = 5;
  private StreamManager directory;
  /** the tables this connection opened, by store name in upper case */
  private java.util.Hashtable tables;

  static Column[] directoryColumns() {
    return new Column[] {
        new Column("State", null, Variant.SHORT),
        new Column("Time", null, Variant.LONG),
        new Column("StoreName", null, Variant.STRING),
        new Column("Type", null, Variant.SHORT),
        new Column("Id", null, Variant.INT),
        new Column("Properties", null, Variant.STRING)};
  }

  /**
   * Makes the empty directory tree of a new store, outside any transaction, and returns its
   * root; the store keeps it in its header.
   */
  final int createDirectory() {
    StreamProperties p = new StreamProperties();
    p.pageManager = this;
    // Built without a transaction; the constructor makes the root and sets p.id.
    new StreamManager(DIRECTORY_NAME, p, directoryColumns(), null);
    // the tree of the directory's values too long for a row, which the header keeps too
    store.storeHeader.directoryBlobs = new TableBlobStore().bind(DIRECTORY_NAME, this, 0, null);
    return p.id;
  }

  private AccessState accessState() {
    return connection != null ? connection.accessState : null;
  }

  private void beginTransaction() {
    // Only a connection with an access state begins a transaction. The main locator works without
    // one.
    if (connection != null && connection.accessState != null) {
      connection.beginTransaction();
    }
  }

  private StreamManager directory() {
    if (directory == null) {
      if (store.storeHeader.directoryRoot == 0) {
        // a store made before the directory was made with it
        store.storeHeader.directoryRoot = locator.createDirectory();
        // The header is written at once, so the new root is kept with the store.
        store.writeHeader(true);
      }
      StreamProperties p = new StreamProperties();
      p.pageManager = locator;
      p.id = store.storeHeader.directoryRoot;
      directory = new StreamManager(DIRECTORY_NAME, p, directoryColumns(), accessState());
      directory.connection = connection;
      if (store.storeHeader.directoryBlobs != 0) {
        TableBlobStore blobs = new TableBlobStore();
        blobs.locator = locator;
        blobs.bind(DIRECTORY_NAME, this, store.storeHeader.directoryBlobs, connection);
        p.blobHolder = blobs;
      }
    }
    // The cached directory outlives transactions, so every call binds it to the connection's
    // current one.
    directory.setTransaction(accessState());
    return directory;
  }

  private static Variant[] newDirectoryRow() {
    return newValues(6);
  }

  // The values of row, a row of the directory.
  private static Variant[] directoryRow(ReadRow row) {
    Variant[] values = newDirectoryRow();
    for (int i = 0; i < values.length; ++i) {
      row.getVariant(i, values[i]);
    }
    return values;
  }

  // The internal rows collected as Longs.
  private static long[] toRows(Vector rows) {
    long[] list = new long[rows.size()];
    for (int i = 0; i < list.length; ++i) {
      list[i] = ((Long) rows.elementAt(i)).longValue();
    }
    return list;
  }

  /**
   * The internal rows of the directory rows of name in state (1 in use, 0 deleted) whose type
   * is type, or any type when type is 0.
   */
  private long[] findRows(String name, int type, int state) {
    StreamManager dir = directory();
    DirectIndex rows = dir.openIndex(null);
    Variant[] values = newDirectoryRow();
    java.util.Vector found = new java.util.Vector();
    int count = rows.getRowCount();
    for (int i = 0; i < count; ++i) {
      long row = rows.internalRowAt(i);
      dir.getRow(row, values);
      if (values[DIR_STATE].getShort() == state
          && (type == 0 || values[DIR_TYPE].getShort() == type)
          && MatrixData.identifierEquals(values[DIR_NAME].getString(), name)) {
        found.addElement(Long.valueOf(row));
      }
    }
    return toRows(found);
  }

  /** The first row in use of name whose type has a bit of mask (-1: any), or -1. */
  private long findStream(String name, int mask) {
    long[] rows = findRows(name, 0, 1);
    Variant[] values = newDirectoryRow();
    for (int i = 0; i < rows.length; ++i) {
      directory().getRow(rows[i], values);
      // A type matches when it shares a bit with mask.
      if ((values[DIR_TYPE].getShort() & mask) != 0) {
        return rows[i];
      }
    }
    return -1;
  }

  /** The row in use of name of type, or -1. */
  private long findRow(String name, int type) {
    long[] rows = findRows(name, type, 1);
    return rows.length > 0 ? rows[0] : -1;
  }

  // Sets the state of rows, all with the same time, which tells the index rows deleted with a
  // table.
  private void setState(long[] rows, short state) {
    beginTransaction();
    StreamManager dir = directory();
    Variant[] values = newDirectoryRow();
    long now = System.currentTimeMillis();
    for (int i = 0; i < rows.length; ++i) {
      dir.getRow(rows[i], values);
      values[DIR_STATE].setShort(state);
      values[DIR_TIME].setLong(now);
      dir.updateRow(rows[i], values);
    }
  }

  private StreamProperties streamProperties(Variant[] values) {
    StreamProperties p = new StreamProperties();
    p.pageManager = locator;
    p.id = values[DIR_ID].getInt();
    p.propertyString = values[DIR_PROPERTIES].getString();
    parseProperties(p, values[DIR_TYPE].getShort(), null);
    return p;
  }

  /**
   * Gives the elements of the columns marked in which (the computed columns of a calculated
   * cursor) the width their column allows in a row of a block of blockSize bytes: a column with
   * its own precision or inline size keeps it, the others without one share what the rest of the
   * row leaves.
   */
  final void prepareColumns(int blockSize, KeyElement[] elements, Column[] columns,
                            boolean[] which) {
    // The row room for the block size in KB: a 4096-byte block gives 4.
    int room = DataStore.maxRowLength(blockSize / 1024, false);
    int open = 0;
    for (int i = 0; i < elements.length; ++i) {
      if (which[i] && needsWidth(columns[i])) {
        ++open;
      }
      else {
        // Elements with a fixed width, or a width of their own, take their full value size from
        // the room.
        room -= elements[i].getValueSize();
      }
    }
    // Each column without a width gets an equal share, at least 8 bytes. With 1000 bytes left and
    // 3 such columns, each gets 333.
    int share = open > 0 ? Math.max(room / open, 8) : 0;
    for (int i = 0; i < elements.length; ++i) {
      if (which[i] && needsWidth(columns[i])) {
        // a string takes 4 bytes a character and 5 more, bytes take 3 more
        int type = columns[i].getDataType();
        // With a share of 333, a string gets (333 - 5) / 4 = 82 characters and a byte field 330
        // bytes.
        elements[i].setMaxInline(type == Variant.STRING ? (share - 5) / 4 : share - 3);
      }
    }
  }

  // Whether the element of column takes its width from the row rather than from the column.
  private static boolean needsWidth(Column column) {
    switch (column.getDataType()) {
      case Variant.STRING:
        return column.getPrecision() <= 0;
      case Variant.INPUTSTREAM:
      case Variant.OBJECT:
      case Variant.BINARY:
        return column.getMaxInline() <= 0;
      default:
        return false;
    }
  }

  /**
   * Reads the properties text of a directory row of type into p: the columns, and the sort of an
   * index. False if the text is not such properties.
   */
  final boolean parseProperties(StreamProperties p, int type, Object unused) {
    try {
      // Text that does not parse is not properties: false is returned, not an exception.
      p.columns = StreamManager.readColumns(p.propertyString);
      p.sort = type == INDEX ? StreamManager.readSort(p.propertyString) : null;
      p.foreignKeys = type == TABLE ? StreamManager.readForeignKeys(p.propertyString) : null;
      for (int i = 0; p.foreignKeys != null && i < p.foreignKeys.length; ++i) {
        if (p.foreignKeys[i].referencedColumns == null) {
          // A key without referenced columns refers to the primary key of the referenced table.
          p.foreignKeys[i].referencedColumns = primaryKey(p.foreignKeys[i].referencedTableName);
        }
      }
      // An index needs a sort, and every stream needs columns.
      return p.columns.length > 0 && (type != INDEX || p.sort != null);
    }
    catch (RuntimeException ex) {
      return false;
    }
  }

  // The keys of the primary index of the table name, or none.
  private String[] primaryKey(String name) {
    long[] rows = findRows(name, INDEX, 1);
    Variant[] values = newDirectoryRow();
    for (int i = 0; i < rows.length; ++i) {
      directory().getRow(rows[i], values);
      SortDescriptor sort = StreamManager.readSort(values[DIR_PROPERTIES].getString());
      if (sort != null && sort.isPrimary()) {
        return sort.getKeys();
      }
    }
    // Without a primary index the key is empty, which keyOf treats as no key.
    return new String[0];
  }

  /**
   * The table name of this connection, opened from the directory with its indexes; null when
   * there is none. With columns, a table stored with other columns is laid out for these first,
   * its rows matched by column name.
   */
  private StreamManager openStream(String name, Column[] columns) {
    // Tables are kept per connection under the upper-case name, so lookups ignore case.
    String key = name.toUpperCase();
    StreamManager m = tables != null ? (StreamManager) tables.get(key) : null;
    if (m == null) {
      long row = findRow(name, TABLE);
      if (row < 0) {
        return null;
      }
      Variant[] values = newDirectoryRow();
      directory().getRow(row, values);
      m = StreamManager.open(name, streamProperties(values), accessState());
      m.connection = connection;
      m.manager = this;
      m.properties.blobHolder = tableBlobs(connection, name);
      addIndexes(m);
      if (tables == null) {
        tables = new java.util.Hashtable();
      }
      tables.put(key, m);
    }
    // A cached table is bound to the connection's current transaction every time it is opened.
    m.setTransaction(accessState());
    m.close();
    if (columns != null && !StreamManager.sameColumns(columns, m.columns)) {
      // restructure keeps m, which the data sets hold, and moves its rows under it into new trees.
      m = restructure(m, cloneColumns(columns));
    }
    return m;
  }

  // Opens the indexes the directory lists for the table m.
  private void addIndexes(StreamManager m) {
    long[] rows = findRows(m.name, INDEX, 1);
    Variant[] values = newDirectoryRow();
    for (int i = 0; i < rows.length; ++i) {
      directory().getRow(rows[i], values);
      m.addIndex(StreamManager.readSort(values[DIR_PROPERTIES].getString()),
                 values[DIR_ID].getInt());
    }
  }

  /** A new table name with columns, in the directory. */
  private StreamManager createStream(String name, Column[] columns, int options) {
    if (findStream(name, -1) >= 0) {
      DataStoreException.throwNameNotUnique(name);
    }
    beginTransaction();
    StreamProperties p = new StreamProperties();
    p.pageManager = locator;
    StreamManager m = new StreamManager(name, p, columns, accessState());
    m.connection = connection;
    m.manager = this;
    p.blobHolder = tableBlobs(connection, name);
    // p.id is the new root, set by the StreamManager constructor.
    addRow(name, TABLE, p.id, m.propertyString());
    if (tables == null) {
      tables = new java.util.Hashtable();
    }
    tables.put(name.toUpperCase(), m);
    return m;
  }

  private void addRow(String name, short type, int id, String properties) {
    Variant[] values = newDirectoryRow();
    values[DIR_STATE].setShort((short) 1);
    values[DIR_TIME].setLong(System.currentTimeMillis());
    values[DIR_NAME].setString(name);
    values[DIR_TYPE].setShort(type);
    values[DIR_ID].setInt(id);
    values[DIR_PROPERTIES].setString(properties);
    directory().insertRow(values);
  }

  // Copies the first count rows a data set kept before it had a store into the new table.
  private void copySaved(StreamManager m, MatrixData data, int count) {
    if (data == null || count <= 0) {
      return;
    }
    DirectIndex order = data.openIndex(null);
    Variant[] values = newValues(m.columns.length);
    for (int i = 0; i < count; ++i) {
      // Rows the data set no longer has are skipped.
      if (data.getRow(order.internalRowAt(i), values)) {
        m.insertRow(values);
      }
    }
  }

  /**
   * Lays the rows of m out for columns in new trees, keeps the sorts whose columns remain, and
   * frees the old trees.
   */
  private StreamManager restructure(StreamManager m, Column[] columns) {
    beginTransaction();
    StreamProperties p = new StreamProperties();
    p.pageManager = locator;
    p.blobHolder = m.properties.blobHolder;
    StreamManager n = new StreamManager(m.name, p, columns, accessState());
    m.copyRows(n);
    replaceStream(m, n);
    // m is returned, not n: m has taken n's trees (replaceStream).
    return m;
  }

  // Puts the trees of n in the place of those of the table m, with m's sorts built again; m,
  // which the data sets of the table hold, then works on them.
  private void replaceStream(StreamManager m, StreamManager n) {
    n.connection = connection;
    n.manager = this;
    n.resolvable = m.resolvable;
    n.foreignKeys = m.foreignKeys;
    // The sorts are read before the trees are dropped.
    SortDescriptor[] sorts = m.getSorts();
    StreamManager dir = directory();
    long[] rows = findRows(m.name, INDEX, 1);
    for (int i = 0; i < rows.length; ++i) {
      // The old index rows go; indexAdded lists the rebuilt ones.
      dir.deleteRow(rows[i]);
    }
    m.dropTrees();
    for (int i = 0; i < sorts.length; ++i) {
      // A sort naming a column n no longer has is not rebuilt.
      if (ordinals(n, sorts[i].getKeys()) != null) {
        indexAdded(n, n.addIndex(sorts[i], 0));
      }
    }
    long row = findRow(m.name, TABLE);
    Variant[] values = newDirectoryRow();
    dir.getRow(row, values);
    values[DIR_ID].setInt(n.properties.id);
    values[DIR_TIME].setLong(System.currentTimeMillis());
    values[DIR_PROPERTIES].setString(n.propertyString());
    dir.updateRow(row, values);
    // m takes n's trees last, after the directory names them.
    m.take(n);
  }

  /** Keeps the columns and settings of table m in its directory row. */
  final void saveTable(StreamManager m) {
    long row = findRow(m.name, TABLE);
    // A table not yet in the directory is not saved.
    if (row < 0) {
      return;
    }
    StreamManager dir = directory();
    Variant[] values = newDirectoryRow();
    dir.getRow(row, values);
    values[DIR_TIME].setLong(System.currentTimeMillis());
    values[DIR_PROPERTIES].setString(m.propertyString());
    dir.updateRow(row, values);
  }

  /** Lists the new index of table m in the directory. */
  final void indexAdded(StreamManager m, IndexedDirectIndex index) {
    addRow(m.name, INDEX, index.storage.indexId, m.indexPropertyString(index));
  }

  /** Takes the dropped index of table m out of the directory. */
  final void indexDropped(StreamManager m, IndexedDirectIndex index) {
    long[] rows = findRows(m.name, INDEX, 1);
    StreamManager dir = directory();
    Variant[] values = newDirectoryRow();
    for (int i = 0; i < rows.length; ++i) {
      dir.getRow(rows[i], values);
      if (values[DIR_ID].getInt() == index.storage.indexId) {
        // Among the table's index rows, the one dropped is found by its root id.
        dir.deleteRow(rows[i]);
      }
    }
  }

  // Frees the trees of the table name and removes its directory rows.
  private void dropStream(String name) {
    StreamManager m = openStream(name, null);
    if (m == null) {
      return;
    }
    beginTransaction();
    m.dropTrees();
    // The table's blob tree goes too, when it has one.
    if (m.properties.blobHolder != null && m.properties.blobHolder.chunks != null) {
      m.properties.blobHolder.chunks.dropTrees();
    }
    // The rows are deleted rather than set to state 0, so a dropped table cannot be undeleted.
    long[] rows = findRows(name, 0, 1);
    for (int i = 0; i < rows.length; ++i) {
      directory().deleteRow(rows[i]);
    }
    forget(name);
    if (groups != null) {
      groups.dropStore(name);
    }
  }

  /**
   * After a rollback: the tables of this connection take their trees and properties from the
   * directory again, and those it no longer has are forgotten.
   */
  final void resetTables() {
    if (tables == null) {
      return;
    }
    java.util.Enumeration names = tables.keys();
    while (names.hasMoreElements()) {
      String key = (String) names.nextElement();
      StreamManager m = (StreamManager) tables.get(key);
      long row = findRow(m.name, TABLE);
      if (row < 0) {
        tables.remove(key);
      }
      else {
        Variant[] values = newDirectoryRow();
        directory().getRow(row, values);
        // A new root, or an index not found again, means the data sets' trees or indexes are
        // stale.
        boolean moved = m.properties.id != values[DIR_ID].getInt();
        DirectIndex[] held = m.getIndices();
        m.reload(streamProperties(values));
        m.properties.blobHolder = tableBlobs(connection, m.name);
        addIndexes(m);
        for (int i = 0; held != null && i < held.length; ++i) {
          moved = moved || m.findIndex(((IndexedDirectIndex) held[i]).storage.indexId) == null;
        }
        if (moved && groups != null) {
          // the data sets and SQL tables still on the other tree or on an index taken back
          // (fireEvent reopens the data sets, which build the index of their sort again)
          groups.dropStore(m.name);
        }
      }
    }
  }

  /** the roots of the trees dropped in this transaction under logical logging */
  private Vector deferred;

  /** Frees the tree whose root is id when the transaction commits. */
  final void deferDrop(int id) {
    if (deferred == null) {
      deferred = new Vector();
    }
    deferred.addElement(Integer.valueOf(id));
  }

  // Frees the trees dropped in the committing transaction that the directory does not list
  // (a rollback to a savepoint may have listed them again).
  private void dropDeferred() {
    // Taken and cleared first, so the same roots are never freed twice.
    Vector ids = deferred;
    deferred = null;
    if (ids == null) {
      return;
    }
    StreamManager dir = directory();
    DirectIndex order = dir.openIndex(null);
    Variant[] values = newDirectoryRow();
    java.util.Hashtable listed = new java.util.Hashtable();
    for (int i = 0; i < order.getRowCount(); ++i) {
      dir.getRow(order.internalRowAt(i), values);
      // Every listed root is kept, whatever its state: a deleted row keeps its tree until
      // freeDeleted.
      listed.put(Integer.valueOf(values[DIR_ID].getInt()), values);
    }
    for (int i = 0; i < ids.size(); ++i) {
      Integer id = (Integer) ids.elementAt(i);
      // A root the directory lists again, for instance after a rollback to a savepoint, stays.
      if (!listed.containsKey(id)) {
        StreamProperties p = new StreamProperties();
        p.id = id.intValue();
        p.pageManager = locator;
        // The tree's page flags are read from byte 9 of its root page.
        p.pageFlags = locator.readPage(p.id, null).data[9] & 0x11;
        IndexStorage tree = new IndexStorage(p, null);
        tree.transaction = accessState();
        tree.free();
      }
    }
  }

  private void forget(String name) {
    if (tables != null) {
      tables.remove(name.toUpperCase());
    }
  }

  // Puts table in the group of the data sets of its store name, until its user closes it.
  private void joinGroup(StorageDataSet table) {
    for (ConnectionHook g = groups; g != null; g = g.nextGroup()) {
      if (MatrixData.identifierEquals(g.storeName, table.getStoreName())) {
        // A data set already in the group is not added or listened to twice.
        if (!g.containsMember(table)) {
          g.addMember(table);
          table.addAccessListener(this);
        }
        return;
      }
    }
    ConnectionHook g = new ConnectionHook();
    g.attachStorage(table);
    table.addAccessListener(this);
    groups = ConnectionHook.linkGroup(groups, g);
  }

  // A data set its user closes leaves its group (the last one takes the group out of the list),
  // so that a rollback reopens only the open ones; one the group closes itself stays.
  public void accessChange(AccessEvent event) {
    // Only a close with an unspecified reason, the user's own, counts. Other events and other
    // closes are ignored.
    if (event.getID() != AccessEvent.CLOSE || event.getReason() != AccessEvent.UNSPECIFIED) {
      return;
    }
    StorageDataSet table = (StorageDataSet) event.getSource();
    for (ConnectionHook g = groups; g != null; g = g.nextGroup()) {
      if (g.containsMember(table) && !g.closing) {
        table.removeAccessListener(this);
        // When closeMembers leaves no member, the group is taken out of the list.
        if (g.closeMembers(table, 7, false, false) == 0) {
          groups = ConnectionHook.unlinkGroup(this, null, groups, g.storeName);
        }
        return;
      }
    }
  }

  private static Column[] cloneColumns(Column[] columns) {
    Column[] clones = new Column[columns.length];
    for (int i = 0; i < clones.length; ++i) {
      // Cloned, so the stored columns and the data set's never share Column objects.
      clones[i] = (Column) columns[i].clone();
    }
    return clones;
  }

  // FKEYS: foreign keys. A table keeps only its own foreign keys (the tables its rows refer to);
  // the tables that refer to a table are found in the directory when its rows change. A key
  // with a null column refers to nothing. Actions (deleteAction, updateAction): 0 refuse,
  // 1 cascade, 2 set null, 3 set default.

  /**
   * Checks the change of row internalRow of m (-1: a new row) to values (null: a delete) with
   * the foreign keys: a key of the row needs a row of the referenced table with its values, and
   * a row whose key goes or changes while rows refer to it by a key that refuses is refused.
   * Returns the row as it was, for afterChange (null for a new row).
   */
  final Variant[] beforeChange(StreamManager m, long internalRow, Variant[] values) {
    Variant[] was = null;
    if (internalRow >= 0) {
      was = newValues(m.columns.length);
      // A row that cannot be read is not checked, and null is returned.
      if (!m.getRow(internalRow, was)) {
        return null;
      }
    }
    for (int i = 0; values != null && m.foreignKeys != null && i < m.foreignKeys.length; ++i) {
      ForeignKeyDescriptor k = m.foreignKeys[i];
      String[] referenced = referencedColumns(k);
      Variant[] key = keyOf(m, k.referencingColumns, values);
      // Skipped when the key has a null column, differs in size from the referenced key, or is the
      // same as before.
      if (key == null || referenced.length != key.length
          || was != null && sameKey(key, keyOf(m, k.referencingColumns, was))) {
        continue;
      }
      StreamManager parent = table(k.referencedTableName, m);
      // A row of a table that refers to itself may refer to its own key.
      if (parent == m && sameKey(key, keyOf(m, referenced, values))) {
        continue; // the row refers to itself
      }
      if (parent == null || !hasRow(parent, referenced, key)) {
        ValidationException.foreignKeyViolated(k.name != null ? k.name : k.referencedTableName);
      }
    }
    // Only an update or a delete can leave rows that refer to nothing.
    Vector children = was != null ? referencing(m.name) : null;
    for (int i = 0; children != null && i < children.size(); ++i) {
      Object[] child = (Object[]) children.elementAt(i);
      ForeignKeyDescriptor k = (ForeignKeyDescriptor) child[1];
      Variant[] key = changedKey(m, k, was, values);
      // Only a refusing action (0) is checked here; the other actions are applied in afterChange.
      if (key == null || (values == null ? k.deleteAction : k.updateAction) != 0) {
        continue;
      }
      StreamManager t = table((String) child[0], m);
      long[] rows = t != null ? rowsWith(t, k.referencingColumns, key) : new long[0];
      for (int r = 0; r < rows.length; ++r) {
        // A row that refers to itself does not block its own change.
        if (t != m || rows[r] != internalRow) {
          ValidationException.orphanedDetails(m.name);
        }
      }
    }
    return was;
  }

  /**
   * After row was of m was deleted (values null) or changed to values: the rows that referred to
   * it by a key with an action take it (are deleted, or take the new key, nulls or defaults).
   */
  final void afterChange(StreamManager m, Variant[] was, Variant[] values) {
    Vector children = referencing(m.name);
    for (int i = 0; i < children.size(); ++i) {
      Object[] child = (Object[]) children.elementAt(i);
      ForeignKeyDescriptor k = (ForeignKeyDescriptor) child[1];
      Variant[] key = changedKey(m, k, was, values);
      int action = values == null ? k.deleteAction : k.updateAction;
      StreamManager t = key != null && action != 0 ? table((String) child[0], m) : null;
      if (t == null) {
        continue;
      }
      Variant[] now = values != null ? keyOf(m, referencedColumns(k), values) : null;
      int[] ordinals = ordinals(t, k.referencingColumns);
      long[] rows = rowsWith(t, k.referencingColumns, key);
      Variant[] row = newValues(t.columns.length);
      for (int r = 0; r < rows.length; ++r) {
        // A cascading delete removes the referring row. The other actions rewrite its key columns.
        if (action == 1 && values == null) {
          t.deleteRow(rows[r]);
          continue;
        }
        if (!t.getRow(rows[r], row)) {
          continue;
        }
        for (int c = 0; c < ordinals.length; ++c) {
          // Set default on a column without a default sets null.
          Variant d = action == 3 ? t.columns[ordinals[c]].getDefaultValue() : null;
          if (action == 1 && now != null) {
            row[ordinals[c]].setVariant(now[c]);
          }
          else if (d != null) {
            row[ordinals[c]].setVariant(d);
          }
          else {
            row[ordinals[c]].setAssignedNull();
          }
        }
        t.updateRow(rows[r], row);
      }
    }
  }

  /** The tables in use whose foreign keys refer to the table name, each as {name, key}. */
  final Vector referencing(String name) {
    StreamManager dir = directory();
    DirectIndex order = dir.openIndex(null);
    Variant[] values = newDirectoryRow();
    Vector found = new Vector();
    int count = order.getRowCount();
    for (int i = 0; i < count; ++i) {
      dir.getRow(order.internalRowAt(i), values);
      String properties = values[DIR_PROPERTIES].getString();
      // A cheap text test runs before the properties are parsed.
      if (values[DIR_STATE].getShort() != 1 || values[DIR_TYPE].getShort() != TABLE
          || properties == null || properties.indexOf("foreignkey,") < 0) {
        continue;
      }
      ForeignKeyDescriptor[] keys = StreamManager.readForeignKeys(properties);
      for (int k = 0; keys != null && k < keys.length; ++k) {
        if (MatrixData.identifierEquals(keys[k].referencedTableName, name)) {
          found.addElement(new Object[] {values[DIR_NAME].getString(), keys[k]});
        }
      }
    }
    return found;
  }

  // The key of m's row was that k refers to, when the row goes (values null) or that key
  // changes; else null.
  private Variant[] changedKey(StreamManager m, ForeignKeyDescriptor k, Variant[] was,
                               Variant[] values) {
    String[] referenced = referencedColumns(k);
    Variant[] key = keyOf(m, referenced, was);
    // A referencing key differing in size from the referenced one is treated as no key.
    if (key == null || referenced.length != k.referencingColumns.length
        || values != null && sameKey(key, keyOf(m, referenced, values))) {
      return null;
    }
    return key;
  }

  String[] referencedColumns(ForeignKeyDescriptor k) {
    return k.referencedColumns != null ? k.referencedColumns : primaryKey(k.referencedTableName);
  }

  // The table name as this connection has it open; m when it is m's name.
  private StreamManager table(String name, StreamManager m) {
    if (MatrixData.identifierEquals(name, m.name)) {
      return m;
    }
    StreamManager t = tables != null ? (StreamManager) tables.get(name.toUpperCase()) : null;
    return t != null ? t : openStream(name, null);
  }

  static Variant[] newValues(int count) {
    Variant[] values = new Variant[count];
    for (int i = 0; i < count; ++i) {
      values[i] = new Variant();
    }
    return values;
  }

  // The ordinals in t of the columns names; null when t lacks one.
  private static int[] ordinals(StreamManager t, String[] names) {
    int[] ordinals = new int[names.length];
    for (int c = 0; c < names.length; ++c) {
      ordinals[c] = -1;
      for (int i = 0; i < t.columns.length; ++i) {
        if (MatrixData.identifierEquals(t.columns[i].getColumnName(), names[c])) {
          // When names repeat among the columns, the last match wins.
          ordinals[c] = i;
        }
      }
      if (ordinals[c] < 0) {
        return null;
      }
    }
    return ordinals;
  }

  // The values of the columns names of a row of m; null when one is null or m lacks it.
  private static Variant[] keyOf(StreamManager m, String[] names, Variant[] row) {
    int[] ordinals = ordinals(m, names);
    // An empty list of names is no key.
    if (ordinals == null || names.length == 0) {
      return null;
    }
    Variant[] key = new Variant[ordinals.length];
    for (int c = 0; c < key.length; ++c) {
      key[c] = row[ordinals[c]];
      if (key[c].isNull()) {
        return null;
      }
    }
    return key;
  }

  private static boolean sameKey(Variant[] a, Variant[] b) {
    if (a == null || b == null || a.length != b.length) {
      return false;
    }
    for (int c = 0; c < a.length; ++c) {
      if (!a[c].equals(b[c])) {
        return false;
      }
    }
    return true;
  }

  // Whether t has a row whose columns names hold key: looked up in an index that leads with
  // those columns (of the key's types, case kept), else read row by row.
  private static boolean hasRow(StreamManager t, String[] names, Variant[] key) {
    DirectIndex[] indexes = t.getIndices();
    for (int i = 0; indexes != null && i < indexes.length; ++i) {
      IndexedDirectIndex x = (IndexedDirectIndex) indexes[i];
      // Only a case-sensitive index that leads with the key's columns, of the key's types, can
      // answer with one lookup.
      boolean leads = x.ordinals.length >= key.length && !x.getSort().isCaseInsensitive();
      for (int c = 0; leads && c < key.length; ++c) {
        Column column = t.columns[x.ordinals[c]];
        leads = MatrixData.identifierEquals(column.getColumnName(), names[c])
            && column.getDataType() == key[c].getType();
      }
      if (leads) {
        StoreCursor sc = x.storage.keyCursor;
        sc.buildKey(null, null, key, 0, key.length, false);
        // Found when findStatus sets bit 0x200.
        return (x.storage.findStatus(sc) & 0x200) != 0;
      }
    }
    return rowsWith(t, names, key).length > 0;
  }

  // The internal rows of t whose columns names hold key.
  private static long[] rowsWith(StreamManager t, String[] names, Variant[] key) {
    int[] ordinals = ordinals(t, names);
    Vector found = new Vector();
    DirectIndex order = t.openIndex(null);
    Variant[] row = newValues(t.columns.length);
    // A table lacking one of the columns has no matching rows.
    int count = ordinals != null ? order.getRowCount() : 0;
    for (int i = 0; i < count; ++i) {
      long r = order.internalRowAt(i);
      boolean match = t.getRow(r, row);
      for (int c = 0; match && c < ordinals.length; ++c) {
        match = row[ordinals[c]].equals(key[c]);
      }
      if (match) {
        found.addElement(Long.valueOf(r));
      }
    }
    return toRows(found);
  }
}
