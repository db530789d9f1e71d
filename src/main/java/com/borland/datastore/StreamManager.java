package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.Variant;

/**
 * The storage of a table of a store, as its data sets see it. The rows are a table tree keyed by
 * internal row number, whose leaf entries are [internal row][column 1]...[column n], each field
 * encoded by the key element of its column; every sort is an index tree kept up to date with
 * the rows.
 */
class StreamManager extends MatrixData {
  /** how the connections of the data sets reach the stream */
  Access access = new Access();
  /**
   * The mask of the current statement, 0 for none; while set it replaces the mask lockMaskFor
   * would give.
   */
  int lockMask;

  /**
   * Applies a connection's access to the stream: at its start (State.lockTables(true)) its
   * transaction takes the lock of a read, or the table lock of a table the connection locks
   * whole (setTableLockTables). The mask setLockMask gave holds for one statement: the end of
   * its access (State.lockTables(false)) drops it and takes no lock.
   */
  class Access {
    void apply(DataStoreConnection c, boolean start) {
      if (start)
        lockStream(c, true);
      else
        lockMask = 0;
    }
  }

  /**
   * Returns the mask the stream lock was taken with, or 0 when getOrCreateStream gives none.
   */
  private int lockStream(DataStoreConnection c, boolean read) {
    int mask;
    if (c.isTableLockTable(name)) {
      // A table the connection locks whole always takes this fixed mask, whatever lockMask holds.
      mask = 572670016;
    }
    else {
      mask = lockMask != 0 ? lockMask : c.lockMaskFor(read ? 0x81 : 1);
    }
    return c.getOrCreateStream(name, null, 1, mask, 0) != null ? mask : 0;
  }

  /** The statement's mask (DataStoreConnection.lockMaskFor), whose table lock it takes now. */
  final void setLockMask(int mask) {
    lockMask = mask;
    // Without a connection or manager no lock is taken now; the mask is still kept for the next
    // lockStream.
    if (connection != null && manager != null)
      lockStream(connection, true);
  }

  /**
   * Locks row of the table for the transaction of the connection, with the row modes of its
   * stream lock's mask, exclusive for a change (row -1: the rows it deleted); true when it is
   * held, false when another connection holds it and wait is not set. A wait past the lock wait
   * time throws a row lock timeout.
   */
  boolean lock(long row, boolean exclusive, boolean wait) {
    DataStoreConnection c = connection;
    // With no connection or manager, or no stream lock taken, mask is 0 and the row counts as
    // locked without any row lock.
    int mask = c != null && manager != null ? lockStream(c, !exclusive) : 0;
    return mask == 0 || c.dataStore.lockManager.lockRow(c, this, row, mask, exclusive, wait);
  }

  /** Gives back the lock on row that the last lock took anew (LockManager.releaseRow). */
  void unlock(long row) {
    if (connection != null && manager != null && connection.dataStore.lockManager != null)
      connection.dataStore.lockManager.releaseRow(connection, this, row);
  }

  String name; // store name of the table
  StreamProperties properties; // of the table tree; id is its root
  Column[] columns; // the stored columns
  IndexStorage storage; // the table tree
  private KeyElement[] elements; // of the table cursor: internal row, then one per column
  private IndexedDirectIndex natural; // the order of the internal rows
  private IndexedDirectIndex[] indexes;
  private RowVariant[] row; // internal row, then the values of a row
  private StoreCursor old; // an old row during updates
  /** told when the set of indexes changes, so it can be kept with the table */
  BlobLocator manager;
  /** the connection whose transaction the changes belong to; null for a store without log */
  DataStoreConnection connection;
  /** the stored resolvable setting: 1, 0, or -1 when the table has none */
  int resolvable = -1;
  /** the foreign keys of the table, as its data set declares them */
  ForeignKeyDescriptor[] foreignKeys;

  /**
   * The rows of the table whose tree is properties.id (a new tree when it is 0), with the given
   * stored columns.
   */
  StreamManager(String name, StreamProperties properties, Column[] columns, AccessState tx) {
    this.name = name;
    init(properties, columns, tx);
  }

  private void init(StreamProperties properties, Column[] columns, AccessState tx) {
    this.properties = properties;
    this.columns = columns;
    properties.columns = columns;
    if (properties.id == 0) {
      storage = new IndexStorage(properties, null, true, false, 9);
      storage.transaction = tx;
      storage.create();
    }
    else {
      storage = new IndexStorage(properties, null);
      storage.transaction = tx;
    }
    // the SQL cursors kept over the table's tree are reused (SqlIndexCursor/SqlLocateCursor downcasts)
    storage.sqlState = this;
    // Slot 0 is the internal row, so column i lives at row[i + 1].
    row = new RowVariant[columns.length + 1];
    row[0] = new RowVariant(Variant.LONG);
    for (int i = 0; i < columns.length; ++i) {
      row[i + 1] = new RowVariant(columns[i].getDataType());
    }
    elements = storage.cursor.keyElements;
    old = new StoreCursor(storage);
    natural = new IndexedDirectIndex(null, storage, storage.cursor, null);
    indexes = new IndexedDirectIndex[0];
  }

  // Every change belongs to a transaction of the connection: one is begun when none is active,
  // and a table (not the directory) takes the lock of a write in it. A store opened read-only, or
  // a read-only transaction, takes none; a user without the WRITE right changes nothing.
  private void begin() {
    DataStoreConnection c = connection;
    if (c != null && c.storageManager != null && (c.storageManager.isReadOnly()
        || c.connectionMode == 0 && (c.getRights() & DataStore.WRITE) == 0)) {
      c.readOnlyError();
    }
    if (c != null && c.accessState != null) {
      c.beginTransaction();
      if (manager != null) {
        lockStream(c, false);
      }
      // Set after beginTransaction so the table tree and every index tree work in the connection's
      // current transaction.
      setTransaction(c.accessState);
    }
  }

  final void setTransaction(AccessState tx) {
    storage.transaction = tx;
    for (int i = 0; i < indexes.length; ++i) {
      indexes[i].storage.transaction = tx;
    }
  }

  /**
   * Opens the index of sort whose tree is root, or builds a new one from the rows when root is
   * 0, and adds it to the indexes of the table.
   */
  final IndexedDirectIndex addIndex(SortDescriptor sort, int root) {
    String[] keys = sort.getKeys();
    int[] ordinals = new int[keys.length];
    Column[] keyColumns = new Column[keys.length + 1];
    // Key width is 9 plus, for each key, its value size plus 3: two keys of sizes 4 and 8 give 9 +
    // 7 + 11 = 27.
    int width = 9;
    for (int k = 0; k < keys.length; ++k) {
      ordinals[k] = ordinalOf(keys[k]);
      keyColumns[k] = columns[ordinals[k]];
      width += elements[ordinals[k] + 1].getValueSize() + 3;
    }
    // The internal row column comes last, after the keys; readSort counts the keys as the columns
    // less this one.
    keyColumns[keys.length] = new Column("_OrDiNaL#_", null, Variant.LONG);
    StreamProperties p = new StreamProperties();
    p.pageManager = properties.pageManager;
    p.pageFlags = properties.pageFlags;
    p.id = root;
    p.columns = keyColumns;
    p.sort = sort;
    IndexStorage tree;
    if (root == 0) {
      int blockSize = p.pageManager.fileStore.blockSize;
      // A new tree's width is capped by the block size: 4096-byte blocks give (4096 - 50) / 3 - 8
      // = 1340.
      int limit = (blockSize - 50) / 3 - 8;
      tree = new IndexStorage(p, null, false, true, width < limit ? width : limit);
      tree.transaction = storage.transaction;
      tree.create();
    }
    else {
      tree = new IndexStorage(p, null);
      tree.transaction = storage.transaction;
    }
    tree.cursor.columns = keyColumns;
    IndexedDirectIndex index = new IndexedDirectIndex(sort, tree, storage.cursor, ordinals);
    if (root == 0) {
      // Each existing row is checked before it is added; on any failure the new tree is dropped
      // and the index is never listed, and a duplicate key is reported as data with duplicates.
      try {
        int count = storage.size();
        for (int i = 0; i < count; ++i) {
          storage.moveTo(i);
          index.checkUnique(storage.bytes, storage.offset, storage.internalRow);
          index.add(storage.bytes, storage.offset, storage.internalRow);
        }
      }
      catch (RuntimeException ex) {
        tree.drop();
        if (ex instanceof DataStoreException
            && ((DataStoreException) ex).getErrorCode() == DataStoreException.DUPLICATE_KEY) {
          DataStoreException.throwDataHasDuplicates();
        }
        throw ex;
      }
    }
    // A new array replaces indexes rather than the old one being changed.
    IndexedDirectIndex[] more = new IndexedDirectIndex[indexes.length + 1];
    System.arraycopy(indexes, 0, more, 0, indexes.length);
    more[indexes.length] = index;
    indexes = more;
    return index;
  }

  private int ordinalOf(String columnName) {
    for (int i = 0; i < columns.length; ++i) {
      if (MatrixData.identifierEquals(columns[i].getColumnName(), columnName)) {
        return i;
      }
    }
    // a column the stored table does not have yet
    DataStoreException.throwColumnNeedsRestructure(new Column(columnName, null, 0));
    return -1;
  }

  public DirectIndex openIndex(SortDescriptor sort) {
    // No keys means the natural order of internal rows, which needs no tree.
    if (sort == null || sort.getKeys() == null || sort.getKeys().length == 0) {
      return natural;
    }
    DirectIndex found = findIndex(sort);
    if (found != null) {
      return found;
    }
    // begin comes first so the new tree is built inside the transaction and under the write lock.
    begin();
    IndexedDirectIndex index = addIndex(sort, 0);
    if (manager != null) {
      manager.indexAdded(this, index);
    }
    return index;
  }

  public DirectIndex[] getIndices() {
    if (indexes.length == 0) {
      // Null, not an empty array, when the table has no indexes.
      return null;
    }
    DirectIndex[] list = new DirectIndex[indexes.length];
    System.arraycopy(indexes, 0, list, 0, indexes.length);
    return list;
  }

  /** The index whose tree is root, or null. */
  final IndexedDirectIndex findIndex(int root) {
    for (int i = 0; i < indexes.length; ++i) {
      if (indexes[i].storage.indexId == root) {
        return indexes[i];
      }
    }
    return null;
  }

  /** The sorts of the indexes. */
  final SortDescriptor[] getSorts() {
    SortDescriptor[] sorts = new SortDescriptor[indexes.length];
    for (int i = 0; i < indexes.length; ++i) {
      sorts[i] = indexes[i].getSort();
    }
    return sorts;
  }

  public boolean dropIndex(DirectIndex index) {
    begin();
    // Matched by identity; an index not in this table's list is not found and false is returned,
    // though begin has already run.
    for (int i = 0; i < indexes.length; ++i) {
      if (indexes[i] == index) {
        IndexedDirectIndex[] fewer = new IndexedDirectIndex[indexes.length - 1];
        System.arraycopy(indexes, 0, fewer, 0, i);
        System.arraycopy(indexes, i + 1, fewer, i, fewer.length - i);
        indexes = fewer;
        ((IndexedDirectIndex) index).storage.drop();
        if (manager != null) {
          manager.indexDropped(this, (IndexedDirectIndex) index);
        }
        return true;
      }
    }
    return false;
  }

  public boolean getRow(long internalRow, Variant[] values) {
    if (!storage.moveToInternalRow(internalRow)) {
      return false;
    }
    readRow(values);
    return true;
  }

  // Decodes the row the table tree is on into values.
  private void readRow(Variant[] values) {
    StoreCursor c = storage.cursor;
    c.getDataBlock().setRow(storage.bytes, storage.offset);
    c.getRowOffsets(elements.length);
    // Stops at the shorter of columns and values; extra values are left as they are.
    for (int i = 0; i < columns.length && i < values.length; ++i) {
      KeyElement e = c.keyElements[i + 1];
      e.readValue(e.offset, values[i]);
    }
  }

  // Encodes values as the row internalRow into the key of the table cursor.
  private void encode(long internalRow, Variant[] values) {
    for (int i = 0; i < columns.length; ++i) {
      row[i + 1].setVariant(values[i]);
    }
    row[0].setLong(internalRow);
    StoreCursor c = storage.cursor;
    c.writeRow(row, 0, row.length);
    c.setKey(c.buffer, c.bufferPos);
    c.keyComplete = true;
    ((Cursor) c).seekLast = false;
    c.resetCompare();
  }

  /**
   * Adds a row; an auto-increment column left null takes the row's internal row number, which the
   * data set's values then show too.
   */
  public long insertRow(Variant[] values) {
    begin();
    // Auto-increment values come from the next row number taken before the insert: 17 sets an INT
    // column with (int) 17 and any other type with setLong(17).
    long next = storage.nextRow();
    for (int i = 0; i < columns.length; ++i) {
      if (columns[i].isAutoIncrement() && values[i].isNull()) {
        if (columns[i].getDataType() == Variant.INT) {
          values[i].setInt((int) next);
        }
        else {
          values[i].setLong(next);
        }
      }
      row[i + 1].setVariant(values[i]);
    }
    if (manager != null) {
      // -1 tells the manager the row is new.
      manager.beforeChange(this, -1, values);
    }
    StoreCursor c = storage.cursor;
    storage.insertRow(row, (short) 8);
    long internalRow = row[0].getLong();
    // The row lock is taken only after the insert, once row[0] holds the internal row number.
    lock(internalRow, true, true);
    byte[] entry = c.keyBytes();
    // All indexes are checked before commitRow, so a duplicate throws before the row is committed
    // or any index is changed.
    for (int i = 0; i < indexes.length; ++i) {
      indexes[i].checkUnique(entry, 0, internalRow);
    }
    storage.commitRow(c);
    for (int i = 0; i < indexes.length; ++i) {
      indexes[i].add(c.keyBytes(), 0, internalRow);
    }
    return internalRow;
  }

  public void updateRow(long internalRow, Variant[] values) {
    begin();
    // The lock and beforeChange come before the row is looked up; a row not found then returns
    // with nothing changed.
    lock(internalRow, true, true);
    Variant[] before = manager != null ? manager.beforeChange(this, internalRow, values) : null;
    if (!storage.moveToInternalRow(internalRow)) {
      return;
    }
    // The old row is copied out first, because encode overwrites the cursor's key with the new
    // one.
    old.setKey(storage.bytes, rowLength());
    byte[] was = old.keyBytes();
    encode(internalRow, values);
    StoreCursor c = storage.cursor;
    for (int i = 0; i < indexes.length; ++i) {
      // Uniqueness is checked in all indexes before the table tree changes.
      indexes[i].checkUnique(c.keyBytes(), 0, internalRow);
    }
    storage.update(old, c);
    byte[] now = c.keyBytes();
    for (int i = 0; i < indexes.length; ++i) {
      // Each index swaps the entry of the old values for the entry of the new.
      indexes[i].remove(was, 0, internalRow);
      indexes[i].add(now, 0, internalRow);
    }
    if (properties.blobHolder != null) {
      // freeBlobs gets both the old and the new row; deleteRow passes null as the new one.
      properties.blobHolder.freeBlobs(elements, was, now);
    }
    if (before != null) {
      manager.afterChange(this, before, values);
    }
  }

  // Length of the row the table tree is on; its copy starts at 0.
  private int rowLength() {
    byte[] b = storage.bytes;
    int pos = storage.offset;
    for (int i = 0; i < elements.length; ++i) {
      pos += elements[i].getEncodedLength(b, pos);
    }
    return pos - storage.offset;
  }

  public void deleteRow(long internalRow) {
    begin();
    lock(internalRow, true, true);
    // Besides the row itself, every delete takes the lock of row -1.
    lock(-1L, true, true);
    Variant[] before = manager != null ? manager.beforeChange(this, internalRow, null) : null;
    if (!storage.moveToInternalRow(internalRow)) {
      return;
    }
    old.setKey(storage.bytes, rowLength());
    byte[] was = old.keyBytes();
    // Index entries are removed while the old row is still at hand, before the table tree drops
    // it.
    for (int i = 0; i < indexes.length; ++i) {
      indexes[i].remove(was, 0, internalRow);
    }
    storage.delete(old);
    if (properties.blobHolder != null) {
      properties.blobHolder.freeBlobs(elements, was, null);
    }
    if (before != null) {
      manager.afterChange(this, before, null);
    }
  }

  public void deleteAllRows() {
    begin();
    lock(-1L, true, true);
    AccessState tx = storage.transaction;
    if (tx != null && tx.txLog.autoCommit
        || manager != null && !manager.referencing(name).isEmpty()) {
      // a logical rollback puts rows back one by one, and rows other tables refer to each take
      // their foreign keys' actions, so they go one by one
      while (storage.moveTo(0)) {
        deleteRow(storage.internalRow);
      }
      return;
    }
    // Otherwise the trees are emptied whole, and the table's blobs are released with them.
    storage.truncate();
    for (int i = 0; i < indexes.length; ++i) {
      indexes[i].storage.truncate();
    }
    if (properties.blobHolder != null) {
      properties.blobHolder.release(false);
    }
  }

  public void close() {
    storage.resetPosition();
  }

  /** Takes the trees, columns and indexes of n, which replaces this table's storage. */
  final void take(StreamManager n) {
    properties = n.properties;
    columns = n.columns;
    storage = n.storage;
    elements = n.elements;
    natural = n.natural;
    indexes = n.indexes;
    row = n.row;
    old = n.old;
    resolvable = n.resolvable;
    foreignKeys = n.foreignKeys;
  }

  /** The cursor of the table tree, for the SQL cursors; rows appended through it are its own. */
  final StoreCursor tableCursor() {
    StoreCursor c = storage.cursor;
    c.columns = columns;
    // The notifier and events are made once, on the first call.
    if (storage.events == null) {
      storage.notifier = new ChangeNotifier(null);
      storage.notifier.table = this;
      storage.notifier.storage = storage;
      storage.events = new JoinRef(storage.notifier, c);
    }
    return c;
  }

  /** Frees the trees of the table and of its indexes. */
  final void dropTrees() {
    // Indexes are dropped before the table tree, and indexes is emptied so none refers to a
    // dropped tree.
    begin();
    for (int i = 0; i < indexes.length; ++i) {
      indexes[i].storage.drop();
    }
    indexes = new IndexedDirectIndex[0];
    storage.drop();
  }

  // The properties of a table or index, kept in its directory row: entries separated by ';',
  // fields by ',', each field with '%', ',' and ';' written as %25, %2C and %3B.
  //   column,name,data type,precision,scale,max inline,flags (1 required, 2 auto increment,
  //     4 hidden, 8 fixed precision),default (SQL text; empty for none)
  //   resolvable,1 or 0 (a table)
  //   foreignkey,name,referenced table,delete action,update action,check (0 or 1),count of
  //     referenced columns (-1: the primary key),referenced columns,referencing columns (a table)
  //   sort,options,index name,locale,descending (0 or 1) for each key (an index, whose columns
  //     are its keys and then the internal row column _OrDiNaL#_)

  /** The table name whose tree and properties p holds. */
  static StreamManager open(String name, StreamProperties p, AccessState tx) {
    StreamManager m = new StreamManager(name, p, readColumns(p.propertyString), tx);
    m.readResolvable(p.propertyString);
    return m;
  }

  /**
   * Takes the tree and properties p as they are now, after a rollback may have changed them; the
   * data sets keep this storage. The indexes are added again by the caller.
   */
  final void reload(StreamProperties p) {
    // The old trees are told they changed before init replaces them.
    storage.changed();
    for (int i = 0; i < indexes.length; ++i) {
      indexes[i].storage.changed();
    }
    // init keeps the current transaction and starts with no indexes.
    init(p, readColumns(p.propertyString), storage.transaction);
    readResolvable(p.propertyString);
  }

  /** The columns of the properties of a table or index. */
  static Column[] readColumns(String properties) {
    String[] entries = split(properties, ';');
    int count = 0;
    // Column entries are counted first to size the array; every other entry is skipped.
    for (int i = 0; i < entries.length; ++i) {
      if (entries[i].startsWith("column,")) {
        ++count;
      }
    }
    Column[] columns = new Column[count];
    count = 0;
    for (int i = 0; i < entries.length; ++i) {
      String[] f = split(entries[i], ',');
      if (f[0].equals("column")) {
        Column c = new Column(f[1], null, Integer.parseInt(f[2]));
        c.setPrecision(Integer.parseInt(f[3]));
        c.setScale(Integer.parseInt(f[4]));
        c.setMaxInline(Integer.parseInt(f[5]));
        int flags = Integer.parseInt(f[6]);
        c.setRequired((flags & 1) != 0);
        c.setAutoIncrement((flags & 2) != 0);
        c.setHidden((flags & 4) != 0);
        c.setFixedPrecision((flags & 8) != 0);
        // The default is the optional eighth field; an empty one leaves the column without a
        // default.
        if (f.length > 7 && f[7].length() > 0) {
          c.setDefault(f[7]);
        }
        columns[count++] = c;
      }
    }
    return columns;
  }

  private void readResolvable(String properties) {
    String[] entries = split(properties, ';');
    for (int i = 0; i < entries.length; ++i) {
      String[] f = split(entries[i], ',');
      if (f[0].equals("resolvable")) {
        resolvable = Integer.parseInt(f[1]);
      }
    }
    foreignKeys = readForeignKeys(properties);
  }

  /** The foreign keys of the properties of a table, or null. */
  static ForeignKeyDescriptor[] readForeignKeys(String properties) {
    String[] entries = split(properties, ';');
    java.util.Vector keys = new java.util.Vector();
    for (int i = 0; i < entries.length; ++i) {
      String[] f = split(entries[i], ',');
      if (f[0].equals("foreignkey")) {
        ForeignKeyDescriptor k = new ForeignKeyDescriptor();
        // An empty name reads as null, as escape writes null as empty.
        k.name = f[1].length() > 0 ? f[1] : null;
        k.referencedTableName = f[2];
        k.deleteAction = Integer.parseInt(f[3]);
        k.updateAction = Integer.parseInt(f[4]);
        k.check = f[5].equals("1");
        // A count of -1 leaves referencedColumns null (the primary key); every field after the
        // referenced columns is a referencing column: "foreignkey,fk,T,0,0,1,1,A,B" gives
        // referenced A and referencing B.
        int count = Integer.parseInt(f[6]);
        int at = 7;
        if (count >= 0) {
          k.referencedColumns = new String[count];
          for (int c = 0; c < count; ++c) {
            k.referencedColumns[c] = f[at++];
          }
        }
        k.referencingColumns = new String[f.length - at];
        for (int c = 0; c < k.referencingColumns.length; ++c) {
          k.referencingColumns[c] = f[at++];
        }
        keys.addElement(k);
      }
    }
    if (keys.isEmpty()) {
      return null;
    }
    ForeignKeyDescriptor[] list = new ForeignKeyDescriptor[keys.size()];
    keys.copyInto(list);
    return list;
  }

  /** The sort of the properties of an index, or null. */
  static SortDescriptor readSort(String properties) {
    Column[] columns = readColumns(properties);
    String[] entries = split(properties, ';');
    for (int i = 0; i < entries.length; ++i) {
      String[] f = split(entries[i], ',');
      if (f[0].equals("sort")) {
        // All columns but the last, _OrDiNaL#_, are keys; their descending flags start at field 4.
        String[] keys = new String[columns.length - 1];
        boolean[] descending = new boolean[keys.length];
        for (int k = 0; k < keys.length; ++k) {
          keys[k] = columns[k].getColumnName();
          descending[k] = f[4 + k].equals("1");
        }
        return new SortDescriptor(f[2].length() > 0 ? f[2] : null, keys, descending,
                                  f[3].length() > 0 ? f[3] : null, Integer.parseInt(f[1]));
      }
    }
    return null;
  }

  /** The properties of this table, as open reads them. */
  final String propertyString() {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < columns.length; ++i) {
      writeColumn(b, columns[i]);
    }
    // -1 writes no resolvable entry, so it reads back as -1.
    if (resolvable >= 0) {
      b.append("resolvable,").append(resolvable).append(';');
    }
    for (int i = 0; foreignKeys != null && i < foreignKeys.length; ++i) {
      ForeignKeyDescriptor k = foreignKeys[i];
      b.append("foreignkey,").append(escape(k.name)).append(',')
          .append(escape(k.referencedTableName)).append(',').append(k.deleteAction).append(',')
          .append(k.updateAction).append(',').append(k.check ? '1' : '0').append(',')
          .append(k.referencedColumns != null ? k.referencedColumns.length : -1);
      for (int c = 0; k.referencedColumns != null && c < k.referencedColumns.length; ++c) {
        b.append(',').append(escape(k.referencedColumns[c]));
      }
      for (int c = 0; c < k.referencingColumns.length; ++c) {
        b.append(',').append(escape(k.referencingColumns[c]));
      }
      b.append(';');
    }
    return b.toString();
  }

  /** The properties of an index of this table, as readSort reads them. */
  final String indexPropertyString(IndexedDirectIndex index) {
    StringBuffer b = new StringBuffer();
    for (int k = 0; k < index.ordinals.length; ++k) {
      writeColumn(b, columns[index.ordinals[k]]);
    }
    writeColumn(b, new Column("_OrDiNaL#_", null, Variant.LONG));
    SortDescriptor sort = index.getSort();
    b.append("sort,").append(sort.getOptions()).append(',')
        .append(escape(sort.getIndexName())).append(',').append(escape(sort.getLocale()));
    for (int k = 0; k < index.ordinals.length; ++k) {
      b.append(',').append(sort.isDescending(k) ? '1' : '0');
    }
    return b.append(';').toString();
  }

  private static void writeColumn(StringBuffer b, Column c) {
    int flags = (c.isRequired() ? 1 : 0) | (c.isAutoIncrement() ? 2 : 0)
        | (c.isHidden() ? 4 : 0) | (c.isFixedPrecision() ? 8 : 0);
    b.append("column,").append(escape(c.getColumnName())).append(',')
        .append(c.getDataType()).append(',').append(c.getPrecision()).append(',')
        .append(c.getScale()).append(',').append(c.getMaxInline()).append(',')
        .append(flags).append(',').append(escape(c.getDefault())).append(';');
  }

  private static String escape(String text) {
    if (text == null) {
      return "";
    }
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < text.length(); ++i) {
      char ch = text.charAt(i);
      if (ch == '%') {
        b.append("%25");
      }
      else if (ch == ',') {
        b.append("%2C");
      }
      else if (ch == ';') {
        b.append("%3B");
      }
      else {
        b.append(ch);
      }
    }
    return b.toString();
  }

  // Splits text at separator; the parts of a ',' split (the fields) have escape undone.
  private static String[] split(String text, char separator) {
    java.util.Vector parts = new java.util.Vector();
    if (text != null) {
      int start = 0;
      for (int i = 0; i <= text.length(); ++i) {
        if (i == text.length() || text.charAt(i) == separator) {
          // Empty entries are dropped but empty fields are kept, so later fields hold their
          // places: "a,,b" gives "a", "", "b" while "x;;y" gives "x", "y".
          if (i > start || separator == ',') {
            String part = text.substring(start, i);
            parts.addElement(separator == ',' ? unescape(part) : part);
          }
          start = i + 1;
        }
      }
    }
    String[] list = new String[parts.size()];
    parts.copyInto(list);
    return list;
  }

  private static String unescape(String text) {
    if (text.indexOf('%') < 0) {
      return text;
    }
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < text.length(); ++i) {
      char ch = text.charAt(i);
      // A '%' needs two characters after it; "%2C" becomes ',', and a '%' among the last two
      // characters stays as it is.
      if (ch == '%' && i + 2 < text.length()) {
        b.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else {
        b.append(ch);
      }
    }
    return b.toString();
  }

  /** Whether a has the columns of b, in the same order and with the same data types and defaults. */
  static boolean sameColumns(Column[] a, Column[] b) {
    if (a.length != b.length) {
      return false;
    }
    for (int i = 0; i < a.length; ++i) {
      if (!MatrixData.identifierEquals(a[i].getColumnName(), b[i].getColumnName())
          || a[i].getDataType() != b[i].getDataType()
          || !escape(a[i].getDefault()).equals(escape(b[i].getDefault()))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Copies the rows of this table into target, whose columns are matched to these by name; the
   * rows keep their internal row numbers, which target goes on from.
   */
  final void copyRows(StreamManager target) {
    int[] from = new int[target.columns.length];
    for (int i = 0; i < from.length; ++i) {
      // -1 marks a target column with no source; if several source columns match, the last wins.
      from[i] = -1;
      for (int j = 0; j < columns.length; ++j) {
        if (MatrixData.identifierEquals(columns[j].getColumnName(),
                                        target.columns[i].getColumnName())) {
          from[i] = j;
        }
      }
    }
    Variant[] values = BlobLocator.newValues(columns.length);
    Variant[] copy = BlobLocator.newValues(from.length);
    int count = storage.size();
    for (int r = 0; r < count; ++r) {
      storage.moveTo(r);
      long internalRow = storage.internalRow;
      readRow(values);
      for (int i = 0; i < copy.length; ++i) {
        if (from[i] >= 0) {
          copy[i].setVariant(values[from[i]]);
          // Converted to the target column's data type and scale.
          com.borland.datastore.query.ConvertVariant.convertVariant(
              copy[i], target.columns[i].getDataType(), target.columns[i].getScale(), 0);
        }
        else if (target.columns[i].getDefaultValue() != null) {
          copy[i].setVariant(target.columns[i].getDefaultValue());
        }
        else {
          copy[i].setUnassignedNull();
        }
      }
      target.encode(internalRow, copy);
      target.storage.insert(target.storage.cursor, true);
      // Keeps the target's next row number past every copied row.
      target.storage.setNextRow(internalRow + 1);
    }
  }
}
