/*
 * Gives the SQL engine one object per connection for storage work. It handles savepoints and
 * locks, creates and opens cursors, and copies rows into tables and temp tables. It also runs
 * sorted and index range searches, keeps a per-connection pool of blob stores, and holds a
 * registry of callable methods. Temp tables and blob stores get names from one static counter that
 * all instances share. The current blob store moves between this helper and the cursors it
 * creates. Stores no longer in use sit in a pool until an access event releases them.
 */
package com.borland.datastore;

import com.borland.datastore.query.Expr;
import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.ForeignKeyDescriptor;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Locale;

/**
 * SqlHelp implements the helper functions required by the SQL portion of the
 * data store.
 */
public class SqlHelp implements AccessListener {
    /**
     * Builds the execution log only if the connection already has a diagnostic writer; a writer
     * set later does not create one. Registers itself as an access listener so that accessChange
     * can release the pooled blob stores.
     */
    public SqlHelp(DataStoreConnection connection) {
        this.connection = connection;

        PrintWriter diagWriter = getDiagWriter(connection);
        if (diagWriter != null) {
            this.execLog = new SqlExecLog(connection, diagWriter);
        }
        this.connection.addAccessListener(this);
    }

    /**
     * The sort memory budget comes from SortCursorBuilder for this connection.
     */
    public final int getSortMemory() {
        return SortCursorBuilder.getSortMemory(this.connection);
    }

    /**
     * Uses the file name of the connection's data store when it has one, and otherwise the
     * connection's own file name.
     */
    public final static String getResourceName(DataStoreConnection connection) {
        return connection.dataStore != null ? connection.dataStore.getFileName() : connection.getFileName();
    }

    /**
     * Stores the id in the connection's pendingLocks field.
     */
    public final static void setServerId(DataStoreConnection connection, int serverId) {
        connection.pendingLocks = serverId;
    }

    public final void setSavepoint(Savepoint savepoint) {
        this.connection.recordSavepoint(savepoint);
    }

    /**
     * A savepoint with no connection is bound to this helper's connection before the rollback, so
     * the connection receives a savepoint that refers to it.
     */
    public final void rollback(Savepoint savepoint) {
        if (savepoint != null && savepoint._con == null) {
            savepoint._con = this.connection;
        }
        this.connection.rollback(savepoint);
    }

    /**
     * Stores the completion value in the connection's connState field.
     */
    public final static void setHeuristicCompletion(DataStoreConnection connection, int completion) {
        connection.connState = completion;
    }

    /**
     * Creates a registry on the shared storage manager only if none is stored there yet, and
     * otherwise uses the one already stored. Locks are taken on the data store before its
     * storage manager.
     */
    private void initMethodRegistry() {
        if (this.methodRegistry == null) {
            synchronized (this.connection.dataStore) {
                synchronized (this.connection.dataStore.storageManager) {
                    if (this.connection.dataStore.storageManager.methodRegistry == null) {
                        this.connection.dataStore.storageManager.methodRegistry = new MethodRegistry();
                    }
                }
            }
            this.methodRegistry = (MethodRegistry) this.connection.dataStore.storageManager.methodRegistry;
        }
    }

    /**
     * This and the next three methods all call initMethodRegistry first, so the registry they use
     * is the one shared through the data store's storage manager.
     */
    public final byte[][] getMethodSignatures(DataStoreConnection connection, String name) {
        this.initMethodRegistry();
        return this.methodRegistry.getParamTypes(connection, name);
    }

    public final Method getMethod(DataStoreConnection connection, String name, boolean isStatic, byte[] signature) {
        this.initMethodRegistry();
        return this.methodRegistry.lookupMethod(connection, name, isStatic, signature);
    }

    public final void dropMethod(DataStoreConnection connection, String name) {
        this.initMethodRegistry();
        this.methodRegistry.unregister(connection, name);
    }

    public final void addMethod(DataStoreConnection connection, String name, String className) {
        this.initMethodRegistry();
        this.methodRegistry.register(connection, name, className);
    }

    public final static PrintWriter getDiagWriter(DataStoreConnection connection) {
        return connection.logWriter;
    }

    public final static void setDiagWriter(DataStoreConnection connection, PrintWriter writer) {
        connection.logWriter = writer;
    }

    /**
     * Stores the flag in the connection's sharedFlag field.
     */
    public final static void setInMemoryTemp(DataStoreConnection connection, boolean inMemory) {
        connection.sharedFlag = inMemory;
    }

    /**
     * The storage manager's SQL monitor wins. The committed transaction is used only when there is
     * none and its monitorEnabled flag is set. Otherwise the result is null.
     */
    public final Object getSqlMonitor() {
        Object monitor = this.connection.storageManager.sqlMonitor;
        if (monitor == null && this.connection.committedTx.monitorEnabled) {
            monitor = this.connection.committedTx;
        }

        return monitor;
    }

    /**
     * Fills every slot of values with the cursor's value at the same column index, so the array
     * length sets how many columns are read.
     */
    public final static void getCursorValues(Cursor cursor, Variant[] values) {
        for (int i = 0; i < values.length; ++i) {
            values[i] = cursor.getValue(i);
        }

    }

    /**
     * Resets only the first count variants to the null variant. The cursor is not read, and the
     * variants must already exist.
     */
    public static void initNullValues(Cursor cursor, Variant[] values, int count) {
        for (int i = 0; i < count; ++i) {
            values[i].setVariant(Variant.nullVariant);
        }

    }

    /**
     * Applies the same null setting to every key element of the cursor.
     */
    public static void setNullValues(Cursor cursor, boolean isNull) {
        for (int i = 0; i < cursor.keyElements.length; ++i) {
            cursor.keyElements[i].setNull(isNull);
        }

    }

    /**
     * Decodes count values out of the cursor's row buffer, one per key element, in order.
     */
    public static void setJoinValues(Cursor cursor, Variant[] values, int count) {
        // Starts a new generation before the elements are rebound, and each element's count and
        // size are then set to that generation.
        cursor.newGen();
        int position = 0;

        for (int i = 0; i < count; ++i) {
            KeyElement element = cursor.keyElements[i];
            element.valueIndex = position;
            element.count = cursor.segGen;
            element.size = cursor.segGen;
            element.offset = cursor.keyElements.length;
            // Each element's decodeValue returns the bytes it used, which moves the position to
            // where the next element starts. For example, widths 4 and 8 give value indexes 0 and
            // 4.
            position += element.decodeValue(cursor.rowBuffer, position, values[i]);
        }

    }

    public final boolean isReadOnly() {
        return this.connection.storageManager.isReadOnly();
    }

    /**
     * Requests that the connection close.
     */
    public static final void setTxRequired(DataStoreConnection connection) {
        connection.requestClose();
    }

    public static StreamProperties getStreamProperties(DataStoreConnection connection, String name, short type) {
        return connection.storageManager.getStreamProperties(connection, name, type);
    }

    /**
     * Opens a temporary TableDataSet on the store name and looks up the index by name alone. With
     * drop set it drops the index; otherwise it only checks that the index exists.
     */
    private final static boolean indexOperation(DataStoreConnection connection, String storeName, String indexName, boolean drop) {
        SortDescriptor descriptor = new SortDescriptor(indexName, null, null, false, false, null);
        TableDataSet table = new TableDataSet();
        table.setStoreName(storeName);
        table.setStore(connection);
        table.open();

        boolean result;
        try {
            if (drop) {
                result = table.dropIndex(descriptor, null);
            } else {
                result = table.indexExists(descriptor, null);
            }
        } finally {
            // The table is closed even when the drop or the check throws.
            table.close();
        }

        return result;
    }

    public static boolean dropIndex(DataStoreConnection connection, String storeName, String indexName) {
        return indexOperation(connection, storeName, indexName, true);
    }

    public static boolean indexExists(DataStoreConnection connection, String storeName, String indexName) {
        return indexOperation(connection, storeName, indexName, false);
    }

    public static boolean exists(DataStoreConnection connection, String name, int type) {
        return connection.storageManager.streamExists(connection, name, type);
    }

    public static int getStoreVersion(DataStoreConnection connection) {
        return connection.dataStore.version;
    }

    /**
     * Returns whatever setRollbackInProgress reports for the new setting.
     */
    public static boolean ignoreCommit(DataStoreConnection connection, boolean ignore) {
        return connection.setRollbackInProgress(ignore);
    }

    /**
     * Repeats the table lock described by the exception, using the row and index it carries.
     */
    public void lock(TxException ex) {
        ex.table.lock(this.connection, ex.row, ex.index, true);
    }

    /**
     * Repeats the row lock held in the exception on its holder, at the stored position and with
     * the stored exclusive mode.
     */
    public void lockRow(TxException ex) {
        ex.holder.lock(ex.position, ex.exclusive, true);
    }

    /**
     * Does nothing on a read-only store. Otherwise it locks the named stream by getting or
     * creating it through a request in the given mode.
     */
    public void lock(String name, int mode) {
        if (!this.isReadOnly()) {
            StreamRequest request = new StreamRequest(name, 1);
            this.connection.getOrCreateStream(name, request, 1, mode, 0);
        }

    }

    /**
     * Skipped on a read-only store, like lock(String, int).
     */
    public void lock(StorageDataSet dataSet, int mode) {
        if (!this.isReadOnly()) {
            this.connection.applyStreamLock(dataSet, mode);
        }

    }

    /**
     * Passes the access flag on to the connection for this data set's stream.
     */
    public void cs(StorageDataSet dataSet, boolean access) {
        this.connection.applyStreamAccess(dataSet, access);
    }

    /**
     * Resets the element's blob state on the buffer and then opens a stream over the same buffer
     * and offset. The stream uses the stream id of the element's row data block.
     */
    public static InputStream getBlob(Cursor cursor, int ordinal, byte[] buffer, int offset) {
        KeyElement element = cursor.getKeyElement(ordinal);
        element.resetBlob(buffer, offset);
        return element.openBlob(buffer, offset, false, ((RowData) element.dataBlock).streamId);
    }

    /**
     * Uses the cursor's fixed row size when it is positive. Otherwise it adds up the maximum width
     * of every column, for example widths 10, 20 and 4 give 34.
     */
    public static int getMaxRowSize(Cursor cursor) {
        int size = cursor.getFixedRowSize();
        if (size <= 0) {
            size = 0;
            int columnCount = cursor.getColumnCount();

            for (int i = 0; i < columnCount; ++i) {
                size += cursor.getKeyElement(i).getMaxWidth();
            }
        }

        return size;
    }

    public static boolean parseProperties(DataStoreConnection connection, StreamProperties properties, String propertyString, int flags) {
        properties.propertyString = propertyString;
        // Options and values from an earlier parse are cleared, so only the new property string
        // fills them.
        properties.options = null;
        properties.values = null;
        return connection.storageManager.parseProperties(properties, flags, null);
    }

    /**
     * The foreign keys of other tables that refer to the table name, seen from its side: the
     * referring table and its columns are the referenced ones. Null when there are none.
     */
    public static ForeignKeyDescriptor[] getReferencingForeignKeys(DataStoreConnection connection, String name) {
        java.util.Vector found = connection.storageManager.referencing(name);
        ForeignKeyDescriptor[] keys = new ForeignKeyDescriptor[found.size()];
        for (int i = 0; i < keys.length; i++) {
            ForeignKeyDescriptor k = (ForeignKeyDescriptor) ((Object[]) found.elementAt(i))[1];
            keys[i] = new ForeignKeyDescriptor();
            keys[i].name = k.name;
            keys[i].referencedTableName = (String) ((Object[]) found.elementAt(i))[0];
            keys[i].referencedColumns = k.referencingColumns;
            keys[i].referencingColumns = connection.storageManager.referencedColumns(k);
            keys[i].updateAction = k.updateAction;
            keys[i].deleteAction = k.deleteAction;
        }
        // An empty result is given as null, not as an empty array.
        return keys.length == 0 ? null : keys;
    }

    public final static StreamProperties createStreamProperties() {
        return new StreamProperties();
    }

    /**
     * Returns null for any cursor that is not a StoreCursor, where getDataSet would fail on the
     * cast.
     */
    public final static StorageDataSet getDataSetOf(Cursor cursor) {
        return !(cursor instanceof StoreCursor) ? null : ((StoreCursor) cursor).dataSet;
    }

    /**
     * The cursor must be a SortedCursor.
     */
    public final int[] getSortProjections(Cursor cursor) {
        return ((SortedCursor) cursor).projections;
    }

    /**
     * Returns the number of rows appended and always closes the source, or its temp copy, on the
     * normal path.
     */
    public final int append(Cursor target, Cursor source) {
        StoreCursor storeCursor = target.getStoreCursor();
        // Rows read from the table being filled are copied aside first, so the appended rows are
        // not read again.
        if (source.getStoreCursor() != null && source.getStoreCursor().store == storeCursor.store)
            source = makeTempTable(source, true, true, false, 0, 0);
        int columnCount = storeCursor.getColumnCount();
        ViewEvents events = storeCursor.store.events;
        // A table an INSERT ... SELECT fills takes its rows through its data set (setTableBusy).
        StorageDataSet dataSet = storeCursor.dataSet != null ? storeCursor.dataSet : busyTable;
        StoreCursor targetCursor = storeCursor;
        int count = 0;
        if (source.first()) {
            // Rows of a table with a data set go through it one at a time. Other rows (results and
            // intermediate tables) are copied straight into the target, and the view events are
            // told of each new last row.
            if (dataSet != null) {
                DataRow row = new DataRow(dataSet);

                do {
                    for (int i = 0; i < columnCount; ++i) {
                        row.setVariant(i, source.getValue(i));
                    }

                    dataSet.addRow(row);
                    ++count;
                } while (source.next());
            } else {
                byte copyMode = 8;
                int[] ordinals = new int[columnCount];

                for (int i = 0; i < columnCount; ++i) {
                    ordinals[i] = i;
                }

                do {
                    source.copyTo(ordinals, targetCursor, ((Cursor) targetCursor).rowBuffer, 0, copyMode);
                    targetCursor.add();
                    if (events != null)
                        events.rowAdded(targetCursor.store.size() - 1, copyMode);
                    ++count;
                } while (source.next());
            }
        }

        // When the source was copied aside, makeTempTable has already closed the original, so this
        // closes the temp copy.
        source.close();
        return count;
    }

    /**
     * Marks the table an INSERT ... SELECT fills until it is cleared again with busy false.
     */
    public final void setTableBusy(StorageDataSet table, boolean busy) {
        busyTable = busy ? table : null;
    }

    /**
     * Locks the named table, appends the rows to it, and closes the table cursor on the normal
     * path.
     */
    public final int append(String name, Cursor source) {
        StoreCursor table = this.connection.getTableLock(name);
        int count = this.append(table, source);
        table.close();
        return count;
    }

    /**
     * Copies rows into the target using the source columns listed in ordinals. A positive limit
     * caps the number of rows, while zero or a negative limit copies them all.
     */
    public final void copyTemp(Cursor source, Cursor target, int[] ordinals, boolean rewind, boolean reserved, int limit, int streamId) {
        // When bit 16 of the target's state flags is set, the bit is cleared and the target store
        // is emptied before the copy, so old rows are not kept.
        if ((target.stateFlags & 16) != 0) {
            target.stateFlags &= -17;
            ((StoreCursor) target).store.truncate();
        }

        // A target blob store with no user is given this helper's current blob store through
        // setBlobUser.
        if (target.blobStore != null && ((TableBlobStore) target.blobStore).user == null) {
            this.setBlobUser(target);
        }

        target.storage.streamId = streamId;
        byte copyMode = 8;
        // Without rewind the copy begins at the source's current row and skips first, so the
        // source must already be on a row.
        if (!rewind || source.first()) {
            // The limit is counted down after each copied row. With limit 3, rows 1, 2 and 3 are
            // copied, and the countdown reaching 0 stops the loop even if more rows remain.
            if (limit > 0) {
                do {
                    source.copyTo(ordinals, target, target.rowBuffer, 0, copyMode);
                    target.add();
                } while (source.next() && --limit > 0);
            } else {
                do {
                    source.copyTo(ordinals, target, target.rowBuffer, 0, copyMode);
                    target.add();
                } while (source.next());
            }
        }

    }

    /**
     * Copies the source into a new temp table named by nextTempName and returns the open table.
     * The caller owns the table and must close it.
     */
    public final StoreCursor makeTempTable(Cursor source, boolean rewind, boolean closeSource, boolean inlineBlobs, int limit, int streamId) {
        StoreCursor table = null;
        boolean copied = false;
        long logStart = 0L;

        StoreCursor result;
        try {
            DataStore store = this.connection.getStoreManagerInternal();
            String tableName = nextTempName();
            // The columns and ordinals are both taken with the inverse of inlineBlobs, so they
            // describe the same column set.
            Column[] columns = source.getResultColumns(!inlineBlobs);
            int[] ordinals = source.getOrdinals(!inlineBlobs, columns.length);
            // the connections share the temp store: its tables come and go one at a time
            synchronized (store) {
                table = store.createTableLock(tableName, columns, 0);
            }
            // For each column of data type 16, the table's key element is replaced by a
            // BlobLocator element, and a non-positive max inline is treated as 0.
            if (inlineBlobs) {
                Locale locale = table.dataSet.getLocale();

                for (int i = 0; i < columns.length; ++i) {
                    Column column = columns[i];
                    if (column.getDataType() == 16) {
                        int maxInline = column.getMaxInline();
                        if (maxInline <= 0) {
                            maxInline = 0;
                        }

                        KeyElement oldElement = table.keyElements[table.dataOrdinal + i];
                        KeyElement newElement = BlobLocator.createKeyElement(column, true, false, maxInline, false, false, null, locale, null, store.version, store.storeOptions, false, false);
                        // The new element takes over the old element's cursor, data block and
                        // state, so it reads and writes the same storage.
                        newElement.cursor = oldElement.cursor;
                        newElement.dataBlock = oldElement.dataBlock;
                        newElement.state = oldElement.state;
                        table.keyElements[table.dataOrdinal + i] = newElement;
                    }
                }
            }

            ((Cursor) table.store.cursor).stateFlags |= 4;
            // Bit 4 is also set on the blob store's table cursor, when there is one.
            if (((Cursor) table.store.cursor).blobStore != null) {
                ((Cursor) ((Cursor) table.store.cursor).blobStore.tableCursor).stateFlags |= 4;
            }

            // logMakeTemp returns the start value that logElapsed needs in the finally block.
            if (this.execLog != null) {
                logStart = this.execLog.logMakeTemp(source, table);
            }

            this.copyTemp(source, table, ordinals, rewind, false, limit, streamId);
            copied = true;
            result = table;
            return result;
        } finally {
            // The source is closed whenever closeSource is set, even when the copy fails.
            if (closeSource) {
                source.close();
            }

            // The table is closed here only on failure; on success it is returned open.
            if (!copied && table != null) {
                table.close();
            }

            if (this.execLog != null) {
                this.execLog.logElapsed(logStart);
            }

        }
    }

    /**
     * Returns a one-row cursor that holds rowId. The table is made on the first call, and a cursor
     * passed in again is emptied and reused.
     */
    public final static Cursor getGeneratedKeysCursor(DataStoreConnection connection, Cursor cursor, long rowId) {
        StoreCursor keysCursor;
        // The new table has a single column named INTERNALROW of data type 5.
        if (cursor == null) {
            Column[] columns = new Column[]{new Column("INTERNALROW", "", 5)};
            keysCursor = createTempTable(connection, columns);
        } else {
            keysCursor = (StoreCursor) cursor;
            // Clears bit 16 and empties the store, so the table holds only the new row after the
            // insert.
            keysCursor.stateFlags &= -17;
            keysCursor.store.truncate();
        }

        keysCursor.getRowVariant(0).setLong(rowId);
        RowVariant[] values = keysCursor.getRowVariants();
        // The row is inserted from the cursor's row variants and then committed, so it can be seen
        // through the store's cursor.
        keysCursor.store.insertRow(values, (short) 8);
        keysCursor.store.commitRow(keysCursor.store.cursor);
        return keysCursor;
    }

    /**
     * Creates the table under the store's lock, as makeTempTable does, and sets bit 4 on its state
     * flags.
     */
    private final static StoreCursor createTempTable(DataStoreConnection connection, Column[] columns) {
        DataStore store = connection.getStoreManagerInternal();
        StoreCursor table;
        synchronized (store) {
            table = store.createTableLock(nextTempName(), columns, 0);
        }
        table.stateFlags |= 4;
        return table;
    }

    public final Cursor createCursor(String name, Column[] columns) {
        return this.connection.createTableLock(name, columns, 0);
    }

    public final Cursor createMergeJoinCursor(Cursor left, Cursor right, int joinType, boolean leftFlag, boolean rightFlag, int[] leftOrdinals, int[] rightOrdinals) {
        return new SqlMergeJoinCursor(left, right, joinType, leftFlag, rightFlag, leftOrdinals, rightOrdinals);
    }

    public final Cursor createMasterCursor(Cursor[] cursors, int[] masterOrdinals, int[] detailOrdinals) {
        return new MasterCursor(cursors, masterOrdinals, detailOrdinals);
    }

    /**
     * Builds a sort of the source with the given key columns. Distinct sorts pass mode 128, and
     * all others pass 64.
     */
    public final Cursor createSortCursor(Cursor source, Column[] columns, Column[] keyColumns, SortDescriptor descriptor, int[] ordinals, int[] keyOrdinals, boolean distinct, boolean useTemp, boolean keepOrder) {
        SortCursorBuilder builder = new SortCursorBuilder();
        // distinct is also passed to init on its own, next to the mode.
        int sortMode = distinct ? 128 : 64;
        builder.init(this.connection, this.connection.storageManager, source, columns, keyColumns, descriptor, ordinals, keyOrdinals, null, null, null, 14, 17, this.currentBlob, distinct, sortMode, useTemp, keepOrder);
        // When logging is on, the elapsed time covers only the build step, not the init step.
        if (this.execLog != null) {
            long logStart = this.execLog.logSort(source, columns, keyColumns);
            SortedCursor sorted = builder.build();
            this.execLog.logElapsed(logStart);
            return sorted;
        } else {
            return builder.build();
        }
    }

    public final Cursor createIndexJoinCursor(Cursor outer, Cursor inner, int[] ordinals) {
        return new IndexJoinCursor(outer, (SqlIndexCursor) inner, ordinals);
    }

    private final int compareBytes(byte[] left, int leftOffset, byte[] right, int rightOffset, int length) {
        --leftOffset;
        --rightOffset;

        for (++length; --length > 0; ) {
            ++leftOffset;
            int leftByte = left[leftOffset] & 255;
            ++rightOffset;
            int diff = leftByte - (right[rightOffset] & 255);
            if (diff != 0) {
                return diff;
            }
        }

        return 0;
    }

    /**
     * Moves the table to the row and compares that row's value of the column with the key, nulls
     * last. A positive result means the row sorts after the key.
     */
    private final int compareRowAt(StoreCursor table, int row, int column, Variant key) {
        table.findPosition(row);
        return SortedCursor.compareValues(table.getValue(column), key);
    }

    /**
     * Binary search over the rows by the values of one column, so the table must be ordered by
     * them. On a match it keeps narrowing toward lower rows to reach the first equal
     * row. A miss returns -1 - p for insertion point p: a key below row low gives -1 - low and a
     * key above it gives -2 - low. Once low passes the last row the result is -(rowCount + 1),
     * e.g. -11 for 10 rows.
     */
    private final int binarySearchRow(StoreCursor table, Variant key, int column) {
        boolean found = false;
        int low = 0;
        int high = table.getEstimatedRowCount();

        while (high > low + 1) {
            int middle = low + high >> 1;
            int comparison = this.compareRowAt(table, middle, column, key);
            if (comparison > 0) {
                high = middle;
            } else if (comparison < 0) {
                low = 1 + middle;
            } else {
                high = middle;
                found = true;
            }
        }

        if (low >= table.getEstimatedRowCount()) {
            return -(table.getEstimatedRowCount() + 1);
        } else {
            int comparison = this.compareRowAt(table, low, column, key);
            if (comparison == 0) {
                return low;
            } else {
                return found ? high : (comparison > 0 ? -1 - low : -2 - low);
            }
        }
    }

    /**
     * Finds the value among the column's sorted values. Table results follow the binarySearchRow
     * convention.
     */
    public final int findSortedValue(Variant value, Cursor cursor, int column, byte[] buffer) {
        // For a table, the search is binarySearchRow over the rows. Otherwise the SortedCursor's
        // own findValue is used.
        int ordinal = cursor.dataOrdinal + column;
        KeyElement element = cursor.keyElements[ordinal];
        // Sets bit 1 on the column's key element before the search.
        element.flags |= 1;

        try {
            return cursor.isTable() ? this.binarySearchRow((StoreCursor) cursor, value, column) : ((SortedCursor) cursor).findValue(value);
        } catch (DataStoreException ex) {
            switch (ex.getErrorCode()) {
                // For error code 2029 the result depends only on the sign. A negative value gives
                // -1, before every row. Any other value gives -1 - rowCount, past the last row;
                // for 10 rows that is -11.
                case 2029:
                    BigDecimal number = value.getBigDecimal();
                    if (number.signum() < 0) {
                        return -1;
                    }

                    return -1 - cursor.getEstimatedRowCount();
                default:
                    throw ex;
            }
        }
    }

    /**
     * For a table, the first column of the last row is checked. Since nulls sort last, a null
     * there means the column holds nulls. An empty table gives false.
     */
    public final boolean isNullIncluded(Cursor cursor) {
        boolean nullIncluded = false;
        int rowCount;
        if (cursor.isTable()) {
            StoreCursor table = (StoreCursor) cursor;
            rowCount = table.getEstimatedRowCount();
            if (rowCount == 0) {
                return false;
            }

            table.findPosition(rowCount - 1);
            Variant lastValue = table.getValue(0);
            nullIncluded = lastValue.isNull();
        } else {
            nullIncluded = ((SortedCursor) cursor).isNullIncluded();
        }

        return nullIncluded;
    }

    /**
     * The width comes from the key element at the cursor's data ordinal plus the column index.
     */
    public final int getMaxColumnWidth(Cursor cursor, int column) {
        int ordinal = cursor.dataOrdinal + column;
        KeyElement element = cursor.keyElements[ordinal];
        return element.getMaxWidth();
    }

    public final String[] getIndexKeys(Cursor cursor) {
        return cursor.getIndexKeys();
    }

    /**
     * A unique cursor always takes the key range and returns true. Any other cursor takes its
     * range only when the existing comment's seventh rule holds. For example, 70 rows allow a
     * range of up to 10.
     */
    public final boolean goodRange(SqlIndexCursor cursor, Variant[] values, int count) {
        if (cursor.isUnique) {
            cursor.findKeyRange(cursor.indexCursor, values, cursor.matchCount);
            cursor.setRange(cursor.startPos, cursor.endPos);
            return true;
        } else {
            // The row count is read before findRange moves the cursor.
            int rowCount = cursor.dataCursor.store.getRowCount();
            cursor.findRange(cursor.indexCursor, values, count, cursor.matchCount, cursor.lowInclusive, cursor.highInclusive, cursor.reversed);
            int rangeSize = cursor.endPos - cursor.startPos;
            // The range is only used when it covers at most a seventh of the rows.
            if (rangeSize >= 0 && rangeSize < rowCount && rowCount >= 7 * rangeSize) {
                cursor.setRange(cursor.startPos, cursor.endPos);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Finds the range of values in the index using one cached cursor. It opens current on that
     * range only when it is better, and otherwise returns current unchanged, possibly null.
     */
    public final SqlIndexCursor compareCursor(Cursor cursor, DirectIndex index, SqlIndexCursor current, Variant[] values, int count, int matchCount, boolean lowInclusive, boolean highInclusive) {
        IndexedDirectIndex indexed = (IndexedDirectIndex) index;
        IndexStorage storage = indexed.storage;
        StoreCursor indexCursor = storage.cursor;
        SortDescriptor sort = index.getSort();
        // The search runs reversed when the first sort column is descending but the sort as a
        // whole is not.
        boolean reversed = sort.isDescending(0) && !sort.isDescending();
        int rowCount = storage.getRowCount();
        // The cached cursor is used only to compute start and end positions, and it is reused on
        // every call.
        if (this.cachedIndexCursor == null) {
            this.cachedIndexCursor = new SqlIndexCursor();
        }

        this.cachedIndexCursor.findRange(indexCursor, values, count, matchCount, lowInclusive, highInclusive, reversed);
        int rangeSize = this.cachedIndexCursor.endPos - this.cachedIndexCursor.startPos;
        // The range must be non-negative and no larger than the index. It must also cover at most
        // a seventh of the rows or no more than maxRowLocks, and be smaller than current's row
        // count. For example, 700 rows allow 100, and with maxRowLocks 200 they also allow 200.
        if (rangeSize >= 0 && rangeSize <= rowCount && (rowCount >= 7 * rangeSize || rangeSize <= this.connection.maxRowLocks) && (current == null || rangeSize < current.getRowCount())) {
            if (current == null) {
                current = new SqlIndexCursor();
            }

            current.open(this.connection, (StoreCursor) cursor, indexCursor, lowInclusive, this.cachedIndexCursor.startPos, highInclusive, this.cachedIndexCursor.endPos, reversed);
        }

        return current;
    }

    /**
     * Finds the row range over the table itself and opens it with both ends inclusive and in
     * forward order.
     */
    public final SqlIndexCursor mkIRCursor(Cursor cursor, Variant[] values) {
        StoreCursor table = (StoreCursor) cursor;
        SqlIndexCursor result = new SqlIndexCursor();
        result.findRowRange(table, values);
        result.open(this.connection, table, table, true, result.startPos, true, result.endPos, false);
        return result;
    }

    /**
     * Finds the key range for the first count values on the index cursor and opens it over the
     * index's table, inclusive and forward.
     */
    public final SqlIndexCursor mkUniqueCursor(DirectIndex index, Variant[] values, int count) {
        IndexedDirectIndex indexed = (IndexedDirectIndex) index;
        SqlIndexCursor result = new SqlIndexCursor();
        result.findKeyRange(indexed.indexCursor, values, count);
        result.open(this.connection, indexed.table, indexed.indexCursor, true, result.startPos, true, result.endPos, false);
        return result;
    }

    /**
     * Opens with start and end positions 0 over the table itself and keeps the equality
     * expressions on the cursor.
     */
    public final SqlIndexCursor mkJoinCursor(Cursor cursor, Expr[] equis) {
        SqlIndexCursor result = new SqlIndexCursor();
        StoreCursor table = (StoreCursor) cursor;
        result.open(this.connection, table, table, true, 0, true, 0, false);
        result.equis = equis;
        return result;
    }

    /**
     * Like mkJoinCursor above, but it reads through the index cursor and may run reversed.
     */
    public final SqlIndexCursor mkJoinCursor(Cursor cursor, Expr[] equis, DirectIndex index, boolean reversed) {
        IndexedDirectIndex indexed = (IndexedDirectIndex) index;
        SqlIndexCursor result = new SqlIndexCursor();
        result.open(this.connection, (StoreCursor) cursor, indexed.indexCursor, true, 0, true, 0, reversed);
        result.equis = equis;
        return result;
    }

    /**
     * Casts without a check, unlike getDataSetOf.
     */
    public final static StorageDataSet getDataSet(Cursor cursor) {
        return ((StoreCursor) cursor).dataSet;
    }

    public final Cursor createSetCursor(Column[] columns, Cursor left, Cursor right, int operation, boolean all) {
        return new SetCursor(this.connection, columns, left, right, operation, all);
    }

    public final Cursor createUnionCursor(Cursor[] cursors) {
        return new UnionCursor(cursors);
    }

    public final Cursor createParallelCursor(Cursor[] cursors) {
        return new ParallelCursor(cursors);
    }

    public final Cursor createCrossProductCursor(Cursor[] cursors) {
        return new SqlCrossProductCursor(cursors);
    }

    public final SqlLocateCursor createLocateCursor(Cursor cursor, int[] ordinals, RowVariant[] values) {
        return new SqlLocateCursor(this.connection, (StoreCursor) cursor, ordinals, values);
    }

    /**
     * Returns the locked table cursor with a data set that is open, opening a new TableDataSet on
     * the name when the cursor has none or it is closed.
     */
    public final static Cursor openCursor(DataStoreConnection connection, String name) {
        StoreCursor cursor = connection.getTableLock(name);
        // The engine reads through the cursor and writes through the table's data set.
        if (cursor.dataSet == null || !cursor.dataSet.isOpen()) {
            TableDataSet table = new TableDataSet();
            table.setStoreName(name);
            table.setStore(connection);
            table.open();
            cursor.dataSet = table;
        }
        // Only bit 2 is set here, so close for this cursor takes the data set branch.
        cursor.stateFlags |= 2;
        cursor.newGen();
        return cursor;
    }

    /**
     * A cursor with bit 1 set, as openCursor with a table object leaves it, is closed under the
     * connection's lock object after bit 2 is cleared. Any other cursor is left open, and only its
     * data set is closed.
     */
    public final static void close(DataStoreConnection connection, Cursor cursor, StorageDataSet dataSet) {
        if ((cursor.stateFlags & 1) != 0) {
            synchronized (connection.lockObject()) {
                cursor.stateFlags &= -3;
                cursor.close();
            }
        } else {
            dataSet.close();
        }

    }

    /**
     * Builds a second cursor on the same storage properties and view as the given table cursor,
     * sharing its data set, view events and columns.
     */
    public final static Cursor openCursor(DataStoreConnection connection, String name, Object table) {
        StoreCursor source = (StoreCursor) table;
        IndexStorage storage = source.store;
        // Both the original storage and the copy are marked shared.
        storage.shared = true;
        StreamProperties properties = storage.properties;
        if (properties.blobStore != null) {
            ((TableBlobStore) properties.blobStore).view = ((DataStoreViewInfo) storage).view;
        }

        IndexStorage copy = new IndexStorage(storage.properties, ((DataStoreViewInfo) storage).view);
        copy.shared = true;
        StoreCursor cursor = copy.cursor;
        cursor.dataSet = source.dataSet;
        cursor.store.events = source.store.events;
        ((Cursor) cursor).columnInfo = JoinRef.describeColumns(source.getColumns());
        cursor.columns = source.getColumns();
        // Bits 1 and 2 are both set, so close later closes the cursor itself under the lock.
        cursor.stateFlags |= 3;
        cursor.first();
        return cursor;
    }

    /**
     * Builds the index by opening the data set with the new sort, then puts the earlier sort back
     * on it.
     */
    public static void createIndex(DataStoreConnection connection, StorageDataSet dataSet, SortDescriptor descriptor) {
        SortDescriptor previousSort = dataSet.getSort();
        dataSet.setSort(descriptor);
        dataSet.open();
        // On a unique index with duplicates, the new index is dropped and the earlier sort is
        // reopened before the duplicate-key error is thrown.
        if (descriptor.isUnique() && dataSet.getDuplicates() != null) {
            dataSet.close();
            dataSet.dropIndex();
            dataSet.setSort(previousSort);
            dataSet.open();
            DataStoreException.throwDuplicateKey();
        }

        dataSet.setSort(previousSort);
    }

    /**
     * Hands the current blob store to the cursor when the cursor has no store of its own, or
     * already uses that store, and the store holds rows. Otherwise the store goes back to the
     * pool.
     */
    public final void setBlobOwner(Cursor cursor) {
        if (cursor != null && (cursor.blobStore == null || cursor.blobStore == this.currentBlob)) {
            if (this.currentBlob != null && ((TableBlobStore) this.currentBlob).rows.getRowCount() > 0) {
                cursor.blobStore = this.currentBlob;
                cursor.ownsBlobStore = true;
                cursor.releaseBlobStore = true;
                // The cursor now owns and releases the store, so the next mkBlob takes another
                // one.
                this.currentBlob = null;
            } else {
                this.recycleBlobs();
            }
        } else {
            this.recycleBlobs();
        }

    }

    /**
     * Makes or reuses the current blob store and has the cursor use it without owning it.
     */
    public final void setBlobUser(Cursor cursor) {
        if (this.currentBlob == null) {
            this.mkBlob();
        }

        cursor.useBlobStore(this.currentBlob);
    }

    /**
     * Closes any open streams on the current blob store, releases its contents, and puts it in the
     * first free pool slot.
     */
    final void recycleBlobs() {
        if (this.currentBlob != null) {
            if (this.currentBlob.getOpenCount() > 0) {
                this.currentBlob.closeStreams();
            }
            // no stream reads its blobs now: the next user starts with an empty store
            this.currentBlob.release(false);

            // The pool starts with two slots.
            if (this.blobPool == null) {
                this.blobPool = new BlobHolder[2];
            }

            int slot;
            for (slot = 0; slot < this.blobPool.length && this.blobPool[slot] != null; ++slot) {
                ;
            }

            if (slot < this.blobPool.length) {
                this.blobPool[slot] = this.currentBlob;
                this.currentBlob = null;
            }

            // When every slot is full, the pool doubles in size, for example from 2 to 4, and the
            // store is placed again through a second call.
            if (this.currentBlob != null) {
                BlobHolder[] grown = new BlobHolder[this.blobPool.length * 2];
                System.arraycopy(this.blobPool, 0, grown, 0, this.blobPool.length);
                this.blobPool = grown;
                this.recycleBlobs();
            }

        }
    }

    /**
     * Copies the stream into a blob store and returns a stream that reads the stored copy back.
     */
    public final InputStream storeInBlob(InputStream stream) {
        this.mkBlob();
        try {
            // Reset errors are ignored, so a stream that cannot be reset is copied from its
            // current position.
            stream.reset();
        } catch (Exception ignored) {
        }

        // writeStream fills this 14-byte header, and Packer reads the blob's length and locator
        // from it.
        byte[] header = new byte[14];
        this.currentBlob.writeStream(header, 0, stream);
        BlobStream blobStream = this.currentBlob.createStream((BlobStream) null);
        int length = Packer.getBlobLength(header, 0);
        blobStream.open(this.currentBlob, Packer.unpackBlobLong(header, 0), -1, length);
        return blobStream;
    }

    /**
     * Keeps the current blob store if there is one. Otherwise it takes the first pooled store, and
     * only then creates a new store in the internal store under a temp name.
     */
    public final void mkBlob() {
        if (this.currentBlob == null && this.blobPool != null) {
            for (int i = 0; i < this.blobPool.length; ++i) {
                if (this.blobPool[i] != null) {
                    this.currentBlob = this.blobPool[i];
                    this.blobPool[i] = null;
                    break;
                }
            }
        }

        if (this.currentBlob == null) {
            DataStoreConnection store = this.connection.getStoreManagerInternal();
            this.currentBlob = store.storageManager.createBlobStore(store, nextTempName(), null);
        }

    }

    /**
     * Advances the shared name like an odometer. The first character goes up by one, and past Z it
     * wraps to A and carries into the next character. For example, ZAA…$@$_tmp becomes
     * ABA…$@$_tmp.
     */
    private static synchronized String nextTempName() {
        int i = 0;

        while (i < tempNameSeed.length) {
            ++tempNameSeed[i];
            if (tempNameSeed[i] > 90) {
                tempNameSeed[i] = 65;
                ++i;
            } else {
                return new String(tempNameSeed);
            }
        }

        // Reached only when every character has wrapped, leaving the name as all A's.
        return new String(tempNameSeed);
    }

    /**
     * On any access change, each pooled blob store is released and the pool is dropped. The
     * current store is left as it is.
     */
    public void accessChange(AccessEvent event) {
        if (this.blobPool != null) {
            try {
                for (int i = 0; i < this.blobPool.length; ++i) {
                    if (this.blobPool[i] != null) {
                        this.blobPool[i].release(true);
                    }
                }

                // The pool is cleared only when every release succeeds. An exception leaves the
                // pool in place.
                this.blobPool = null;
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Present only when the connection had a diagnostic writer at construction. Temp-table and
     * sort steps are timed through it.
     */
    public SqlExecLog execLog;
    /**
     * Used by compareCursor to find ranges, and never handed to callers.
     */
    private SqlIndexCursor cachedIndexCursor;
    /**
     * Blob stores that were emptied and can be reused. It grows by doubling and is dropped on an
     * access change.
     */
    private BlobHolder[] blobPool;
    /**
     * The blob store in use right now. It becomes null when it is handed to a cursor or placed in
     * the pool.
     */
    private BlobHolder currentBlob;
    private DataStoreConnection connection;
    private MethodRegistry methodRegistry;
    /**
     * Set and cleared by setTableBusy. append uses it when the target cursor has no data set.
     */
    private StorageDataSet busyTable;
    /**
     * The counter behind every temp name, shared by all instances and changed only inside the
     * synchronized nextTempName.
     */
    private static char[] tempNameSeed = new char[]{'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', '$', '@', '$', '_', 't', 'm', 'p'};
}
