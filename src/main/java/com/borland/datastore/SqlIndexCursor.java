/*
 * Walks a slice of an index cursor's rows and exposes the matching rows of a data cursor, which
 * may be the same cursor as the index. open() wires in both cursors and a first range.
 * setRange/findRange, findRowRange or findKeyRange then narrow the half-open range [rangeStart,
 * rangeEnd) of index ordinals. first() and next() step position through that range, move the data
 * cursor to the row's internal row number, and notify the storage's row listener. Column metadata,
 * field bytes and row offsets are forwarded to the data cursor.
 */
package com.borland.datastore;

import com.borland.datastore.query.Expr;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public class SqlIndexCursor extends SqlNavCursor {

    public int compareCount, matchCount;
    public Expr equis[];
    public StoreCursor indexCursor;
    private DataStoreConnection connection;
    public Object extraExprs;
    /**
     * Internal row number of the current data row, recorded by first() and next();
     * getThisInternalRow returns it when the index and data cursors differ.
     */
    private long currentRow;
    boolean reversed;
    /**
     * position is the index ordinal of the current row; the live range is [rangeStart, rangeEnd),
     * so rangeEnd <= rangeStart means no rows.
     */
    private int position, rangeStart, rangeEnd;
    /**
     * Outputs of findRange, findRowRange and findKeyRange; they only take effect once copied into
     * the live range.
     */
    int startPos, endPos;
    boolean lowInclusive, highInclusive;
    StoreCursor dataCursor;
    /**
     * Set by findKeyRange so that first() fetches the internal row at rangeStart without moving
     * the index storage.
     */
    private boolean rangeSet;

    private String columnNames[];
    private ChangeNotifier listener;

    /**
     * Hands the data cursor's key elements and row variants to init, so column reads on this
     * cursor see the row the data cursor is on.
     */
    void open(DataStoreConnection conn,
                    StoreCursor dcursor, StoreCursor icursor,
                    boolean lowInclusive, int startPos, boolean highInclusive, int endPos, boolean reversed)
    {
        dataCursor = dcursor;
        indexCursor = icursor;
        this.lowInclusive = lowInclusive;
        this.highInclusive = highInclusive;
        this.reversed = reversed;
        this.position = startPos;
        rangeStart = startPos;
        rangeEnd = endPos;
        // A non-null notifier is one of the two conditions that turn on row-change notifications
        // in first() and next().
        listener = ((DataStoreViewInfo)dcursor.storage).notifier;
        connection = conn;
        int count;
        KeyElement scs[] = new KeyElement[count = dcursor.getColumnCount()];
        RowVariant rvs[] = new RowVariant[count];
        for (int i = 0; i < count; i++) {
            rvs[i] = dcursor.getRowVariant(i);
            scs[i] = dcursor.getKeyElement(i);
        }
        init(scs, rvs);
    }

    public SqlIndexCursor sqlIndexCursor()
    {
        // Returns null when the data storage carries no SQL state.
        return dataCursor.storage.sqlState == null ? null : this;
    }

    public boolean isInited()
    {
        return indexCursor != null;
    }

    public void provideFieldBytes(int pos, int len)
    {
        dataCursor.provideFieldBytes(pos, len);
    }

    protected void getRowOffsets(int row)
    {
        dataCursor.getRowOffsets(dataCursor.dataOrdinal + row);
    }

    public long getThisInternalRow(int index)
    {
        // With a separate index cursor, the value recorded during navigation is returned and index
        // is ignored; otherwise the index cursor is the data cursor and reports its own row.
        return indexCursor != dataCursor ? currentRow : indexCursor.getThisInternalRow(0);
    }

    public final void setRange(Variant values[], int keyOff, int keyCount)
    { 
        // findRange writes startPos and endPos, which are then copied into the live range and
        // position.
        findRange(indexCursor, values, keyOff, keyCount, lowInclusive, highInclusive, reversed);
        // Position restarts at the new range start.
        position = rangeStart = startPos;
        rangeEnd = endPos;
    }

    /*
    sets up startPos & endPos as row ordinals in the index cursor, starting at 0.
    endPos is the row count when the high key has no usable value.
    */
    final void findRange(StoreCursor icursor, Variant values[], int off, int count,
                                       boolean lowInclusive, boolean highInclusive, boolean isReversed)
    { 
        // keyOffLow and keyOffHigh select where the low and high bound keys sit in values; for a
        // forward index the low key is at 0 and the high key at off.
        int n, keyOffLow = 0, keyOffHigh = off;
        n = icursor.getRowCount();
        IndexStorage cdx = icursor.storage;
        IndexBlock leaf; 
        int N_BLK, FLAGS_BLK, U_BLK, H_BLK, B_BLK, I_BLK;
        // On a reversed index the low end is reached through the high key, so the inclusiveness
        // flags and key offsets trade places.
        if (isReversed) {
            boolean tmp = lowInclusive;
            lowInclusive = highInclusive;
            highInclusive = tmp;

            keyOffHigh = 0;
            keyOffLow = off;
        }

        icursor.setLocateMode(32, -1);

        // No usable low key means the range starts at index ordinal 0.
        if (!hasNonNullKey(icursor, values, keyOffLow, count, false, isReversed)) {
            startPos = 0;
        } else {
            // The inclusive flag is inverted for the low bound; status bit 2, or bit 0x200 with an
            // exclusive low bound, moves startPos one row past the found key position.
            icursor.buildKey(null, null, values, keyOffLow, count, !lowInclusive);
            int status = cdx.findKey(!lowInclusive);
            startPos = cdx.keyPos;

            if ((status & 2) != 0 || (!lowInclusive && (status & 0x200) != 0))
                startPos++;
        }

        // Without a usable high key the range runs to the index row count n.
        if (!hasNonNullKey(icursor, values, keyOffHigh, count, true, isReversed)) {
            endPos = n;
        } else {
            // Saves the leaf block state and key position left by the low-bound search before the
            // second search overwrites them.
            leaf = cdx.leaf;
            N_BLK = leaf.entryCount;
            FLAGS_BLK = ((RowData)leaf).flags;
            U_BLK = leaf.usedSize();
            H_BLK = leaf.height;
            B_BLK = leaf.base;
            I_BLK = leaf.blockIndex;
            int compress_pos0 = cdx.keyPos;
            int compress_m0 = cdx.keyMark;

            icursor.buildKey(null, null, values, keyOffHigh, count, highInclusive);
            int status = cdx.findKey(highInclusive);
            endPos = cdx.keyPos;

            // Status bit 2, or bit 0x200 with an inclusive high bound, makes endPos one past the
            // found key position, so that row is inside the half-open range.
            if ((status & 2) != 0 || (highInclusive && (status & 0x200) != 0))
                endPos++;

            // restore the saved search state if the search stayed in the same block
            if (leaf.blockIndex != I_BLK) {
                cdx.resetPosition();
            } else {
                leaf.restore(I_BLK, U_BLK, N_BLK, FLAGS_BLK, H_BLK, B_BLK);
                cdx.keyPos = compress_pos0;
                cdx.keyMark= compress_m0;
            } 
            
        }
    }



    /**
     * Returns true at the first non-null key column. For a null column, when usePreviousNonNull
     * differs from isReversed, a column not marked required also counts. Example: two null keys on
     * a forward index give false for the low bound, so startPos is 0. For the high bound the
     * result is true if column 0 is not required.
     */
    private final boolean hasNonNullKey(StoreCursor icursor, Variant key[], int off, int count, boolean usePreviousNonNull, boolean isReversed)
    {
        for (int i = 0; i < count; i++) {
            if (!key[off+i].isNull())
                return true;
            else if (usePreviousNonNull ^ isReversed) {
                if (!icursor.getColumns()[i].isRequired())
                    return true;
            }
        }
        return false;
    }


    // Limits the range to the one row whose internal row number is the first value, if it exists.
    final void findRowRange(StoreCursor icursor, Variant jdbcValues[])
    {
        // The index storage's key cursor finds the row by its internal number, and its keyPos
        // gives the index ordinal.
        StoreCursor kcursor = icursor.storage.keyCursor;     
        if (kcursor.findInternalRow(jdbcValues[0].getAsLong())) {
            startPos = kcursor.storage.keyPos;
            endPos = startPos+1;
        } else {
            // Not found: the empty range 0..0.
            startPos = endPos = 0;
        }
    }

    /**
     * Range is the one found key when status has bit 0x200, otherwise empty. rangeSet makes first()
     * read that index row. A cursor on the internal row (an autoincrement key) finds it by number.
     */
    final void findKeyRange(StoreCursor icursor, Variant jdbcValues[], int instanceCount)
    {
        if (isIR) {
            findRowRange(icursor, jdbcValues);
            return;
        }
        StoreCursor kcursor = icursor.storage.keyCursor;     
        // rangeSet is set even when nothing matches; first() still returns false because the range
        // is then empty.
        rangeSet = true;
        kcursor.setLocateMode(32, -1);
        kcursor.buildKey(null, null, jdbcValues, 0, instanceCount, false);
        int status = kcursor.storage.findStatus(kcursor);
        if ((status & 0x200) == 512)  {
            startPos = kcursor.storage.keyPos;
            endPos = startPos + 1;
        } else {
            startPos = endPos = 0;
        }
    }



    public com.borland.dx.dataset.Column[] getColumns()
    {
        return dataCursor.getColumns();
    }

    /**
     * Width of the live range, for example rangeStart 3 and rangeEnd 7 give 4.
     */
    public int getEstimatedRowCount()
    {
        return rangeEnd - rangeStart;
    }

    public int getRowCount()
    {
        return rangeEnd - rangeStart;
    }

    String[] getColumnNames()
    {
        // For isIR the names are an empty array; otherwise they are cached from the index columns,
        // leaving out the last one.
        if (isIR) {
            if (columnNames == null)
                columnNames = new String[0];
        } else if (columnNames == null) {
            Column cols[] = indexCursor.getColumns();
            columnNames = new String[cols.length-1];
            for (int i = 0; i < columnNames.length; i++)
                columnNames[i] = cols[i].getColumnName();
        }
        return columnNames;
    }

    public  void close()
    {
        // Does nothing unless bit 8 of stateFlags is set; then both this cursor and the data
        // cursor are closed.
        if ((stateFlags & 8) != 0) {
            super.close();
            dataCursor.close();
        }
    }


    public boolean next()
    {
        // position is incremented even past rangeEnd, so once next() has returned false, first()
        // must be called before navigating again.
        if (++position >= rangeEnd)
            return false;
        // The index storage moves to the ordinal; when the cursors differ, the data storage
        // follows through the internal row number.
        indexCursor.storage.moveTo(position);
        if (indexCursor != dataCursor) {
            currentRow = indexCursor.storage.internalRow;
            dataCursor.storage.moveToInternalRow(currentRow);
        } else { 
            currentRow = dataCursor.storage.internalRow;
        }
        // newGen is called before the listener is notified.
        dataCursor.newGen();

        // Notifies only when the storage has both a notifier and a row listener.
        if (listener != null
            && dataCursor.storage.events.rowListener != null)
            dataCursor.storage.events.rowListener.rowChanged(currentRow, share, false);

        return true;
    }

    public boolean first()
    {
        // An empty range returns false without moving either cursor.
        if (rangeEnd <= rangeStart)
            return false;
        if (rangeSet) {
            currentRow = indexCursor.internalRowAt(rangeStart);
            dataCursor.storage.moveToInternalRow(currentRow);
        } else {
            indexCursor.storage.moveTo(rangeStart);
            if (indexCursor != dataCursor) {
                currentRow = indexCursor.internalRowAt(rangeStart);
                dataCursor.storage.moveToInternalRow(currentRow);
            } else { 
                currentRow = dataCursor.storage.internalRow;
            }
        }
        dataCursor.newGen();
        if (listener != null
            && dataCursor.storage.events.rowListener != null)
            dataCursor.storage.events.rowListener.rowChanged(currentRow, share, false);
        // position is set last, so the next call to next() reads rangeStart + 1.
        position = rangeStart;
        return true;
    }


    final int getDataRowIndex()
    {
        return dataCursor.getDataRowIndex();
    }

    /**
     * Sets the range from ordinals directly, with no key search.
     */
    final void setRange(int startPos, int endPos)
    {
        position = rangeStart = startPos;
        rangeEnd = endPos;
    }
}
