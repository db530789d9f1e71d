package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;

/**
 * Merge join of two cursors ordered on their key bytes. Right columns come first, then left
 * columns.
 */
public class SqlMergeJoinCursor extends Cursor {

    private Cursor leftCursor, rightCursor;
    private boolean leftOuter, rightOuter;
    private int markedLeftRow;

    private int leftRow, rightRow, firstKeyCount;
    private int leftOffset, rightOffset, keyCount, compareResult;
    private int spareRow, spareOffset;
    private Column columns[];

    public  void close()
    {
        rightCursor.close();
        leftCursor.close();
    }

    protected void getRowOffsets(int row)
    {
        if (row <= firstKeyCount)
            rightCursor.getRowOffsets(row);
        else {
            rightCursor.getRowOffsets(firstKeyCount);
            rightCursor.getRowOffsets(row - firstKeyCount);
        }
    }

    /**
     * The same field request goes to both cursors.
     */
    public void provideFieldBytes(int pos, int len)
    {
        rightCursor.provideFieldBytes(pos, len);
        leftCursor.provideFieldBytes(pos, len);
    }

    public com.borland.dx.dataset.Column[] getColumns()
    {
        return columns;
    }



    /**
     * Repositions the left cursor to a row read earlier. The key offset is the row base plus the
     * offset of field dataOrdinal when that is positive.
     */
    private final void seekLeft(int row)
    {
        leftCursor.findPosition(row);
        leftRow = row;
        leftCursor.provideFieldBytes(0, 0);
        leftOffset = ((RowData)leftCursor.storage).offset;
        if (leftCursor.dataOrdinal > 0)
            leftOffset += leftCursor.fieldOffset(leftCursor.dataOrdinal);
    } 

    private final boolean advanceLeft() 
    {
        // leftRow below 0 means nothing has been read yet, so first() is used. leftRow counts rows
        // read so seekLeft can come back.
        if ((leftRow < 0 ? !leftCursor.first() : !leftCursor.next())) 
            return false;
        leftRow++;
        leftCursor.provideFieldBytes(0, 0);
        leftOffset = ((RowData)leftCursor.storage).offset;
        if (leftCursor.dataOrdinal > 0)
            leftOffset += leftCursor.fieldOffset(leftCursor.dataOrdinal);
        return true;
    }

    private final boolean advanceRight()
    {
        do { 
            if (rightRow < 0 ? !rightCursor.first() : !rightCursor.next())
                return false;
            rightRow++;
            rightCursor.provideFieldBytes(0, 0);
            rightOffset = ((RowData)rightCursor.storage).offset;
            if (rightCursor.dataOrdinal > 0)
                rightOffset += rightCursor.fieldOffset(rightCursor.dataOrdinal);
            compareResult = compareKeyBytes(rightCursor.keyElements, ((RowData)rightCursor.storage).bytes, rightOffset, rightCursor.dataOrdinal, keyCount);
        } while (compareResult == 0);
        return compareResult > 0;
    }

    // Byte length of the key fields starting at sbase; -1 if the first field is flagged null, 0 if a later one is.
    private final int compareKeyBytes(KeyElement scs[], byte sbs[], int sbase, int off, int count)
    {
        int pos = sbase;
        for (int i = rightCursor.dataOrdinal, end = off + count; i < end; i++) {
            // Bit 0x80 at a field's first byte flags it null.
            if ((sbs[pos] & 0x80) != 0)
                return i == off ? -1 : 0;
            pos += scs[i].fieldLength(sbs, pos);
        }
        return pos - sbase;
    }

    // Compares count key bytes of the current right row with those of the current left row.
    private final int compareKeys(int count)
    {
        int r,l;
        int rc,lc,ret=0;
        r = rightOffset - 1;
        l = leftOffset - 1;
        byte rbs[] = ((RowData)rightCursor.storage).bytes;
        byte lbs[] = ((RowData)leftCursor.storage).bytes;
        ++count;
        // Bytes compare unsigned, so 0x80 against 0x7f gives 1. The result is 0 when all count
        // bytes match or count is 0.
        while (--count > 0) {
            rc = rbs[++r] & 0xff;
            lc = lbs[++l] & 0xff;

            ret = rc - lc;
            
            if (ret != 0) {
                break;
            }
        }
        return ret;
    }
    
    /**
     * Advances left while the right key is greater and right while it is smaller, until they are
     * equal. Then it marks the left row that starts the matching group.
     */
    private final boolean advanceToMatch(int cr)
    {
        do 
            if (cr != 0 ? !(cr > 0 ? advanceLeft() : advanceRight()): false)
                return false;
        while ((cr = compareKeys(compareResult)) != 0);

        markedLeftRow = leftRow;
        return true;
    }

    public boolean next()
    {
        // With left exhausted, a new right row with the same key rewinds left to the marked group.
        // This pairs every equal left row with it.
        if (!advanceLeft()) {
            if (rightOuter)
                return false;
            if (!advanceRight())
                return false;
            if (compareKeys(compareResult) != 0)
                return false;
            seekLeft(markedLeftRow);
            return true;
        }
        // Without leftOuter, a left row still equal to the current right row is returned directly.
        if (!leftOuter && compareKeys(compareResult) == 0)
            return true;
        if (!advanceRight())
            return false;

        int cr = compareKeys(compareResult);
        // The right key fell below the left row. Step left back one; if that row matches, restart
        // at the marked group.
        if (cr < 0 && !rightOuter) {
            seekLeft(--leftRow);
            if (compareKeys(compareResult) == 0) {
                seekLeft(markedLeftRow);
                return true;
            }
            advanceLeft();
            cr = -1;
        }
        return advanceToMatch(cr);
    }

    public boolean first()
    {
        // Negative rows make advanceLeft and advanceRight start with first().
        leftRow = rightRow = -1;
        markedLeftRow = 0;
        if (!advanceRight() || !advanceLeft()) 
            return false;
        return advanceToMatch(compareKeys(compareResult));
    }

    private final int mergeColumns(int ordinal, Cursor cursor, int ordinals[])
    {
        int offset = cursor.dataOrdinal;
        Column srcCols[] = cursor.getColumns();
        KeyElement scs[]= cursor.keyElements;
        RowVariant rvs[] = cursor.rowVariants;
        // When dataOrdinal is positive, columns are taken by source ordinal. Otherwise they are
        // taken by position in ordinals.
        int reqsz = offset > 0 ? 1 : 0;
        for (int i = 0; i < ordinals.length; i++, ordinal++) {
            int index = ordinals[i];
            this.keyElements[ordinal] = scs[offset + index];
            rowVariants[ordinal] = rvs[index];
            columns[ordinal] = srcCols[reqsz != 0 ? index : i];
        }

        // Returns the next free output ordinal.
        return ordinal;
    }

    SqlMergeJoinCursor(Cursor rcursor, Cursor lcursor, int keyCount, boolean rightOuter, boolean leftOuter, int returnOrdinals[], int filterOrdinals[])
    {
        int ordinal = 0;

        this.keyElements = new KeyElement[returnOrdinals.length + filterOrdinals.length];
        this.rowVariants = new RowVariant[returnOrdinals.length + filterOrdinals.length];
        columns = new Column[returnOrdinals.length + filterOrdinals.length];
        ordinal = mergeColumns(ordinal, rcursor, returnOrdinals);
        ordinal = mergeColumns(ordinal, lcursor, filterOrdinals);
        init(this.keyElements, this.rowVariants);
        rightCursor = rcursor;
        leftCursor = lcursor;
        this.keyCount = keyCount;
        this.rightOuter = rightOuter;
        this.leftOuter = leftOuter;
        // firstKeyCount is the number of right columns in the output.
        firstKeyCount = returnOrdinals.length;
    }
}
