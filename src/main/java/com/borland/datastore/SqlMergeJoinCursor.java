/*
 * Joins two cursors on their first keyCount key columns, emitting row pairs whose keys compare
 * equal. mergeColumns lays out the output with the right cursor's returned columns first and the
 * left cursor's filter columns after. first() resets both row counters and advances until the keys
 * match. next() steps the left side and, depending on the key comparison and the outer flags,
 * advances the right side or repositions the left cursor at markedLeftRow. leftRow and rightRow
 * count rows read, and -1 means neither cursor has been started.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public class SqlMergeJoinCursor extends Cursor {

    private Cursor leftCursor, rightCursor;
    private boolean leftOuter, rightOuter;
    /**
     * Left row recorded by advanceToMatch when a match is reached; next() seeks back to it.
     */
    private int markedLeftRow;

    private int leftRow, rightRow, firstKeyCount;
    private int leftOffset, rightOffset, keyCount, compareResult;
    private int spareRow, spareOffset;
    private Column columns[];
    private int rightOrdinals[], leftOrdinals[];

    public  void close()
    {
        rightCursor.close();
        leftCursor.close();
    }

    /**
     * Ordinals up to firstKeyCount go to the right cursor; higher ones load the right cursor's
     * offsets at firstKeyCount, then the left cursor's at row - firstKeyCount.
     */
    protected void getRowOffsets(int row)
    {
        if (row <= firstKeyCount)
            rightCursor.getRowOffsets(row);
        else {
            rightCursor.getRowOffsets(firstKeyCount);
            leftCursor.getRowOffsets(row - firstKeyCount);
        }
    }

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
     * Repositions the left cursor to a row read earlier.
     */
    private final void seekLeft(int row)
    {
        leftCursor.findPosition(row);
        leftRow = row;
    } 

    /**
     * Starts the left cursor with first() when leftRow is -1, otherwise calls next(); leftRow
     * stays equal to the left cursor's ordinal.
     */
    private final boolean advanceLeft() 
    {
        if ((leftRow < 0 ? !leftCursor.first() : !leftCursor.next())) 
            return false;
        leftRow++;
        return true;
    }

    /**
     * Skips right rows whose countKeys is 0; returns false at the end or when the first key is
     * null, and on success leaves compareResult equal to keyCount.
     */
    private final boolean advanceRight()
    {
        do { 
            if (rightRow < 0 ? !rightCursor.first() : !rightCursor.next())
                return false;
            rightRow++;
            compareResult = countKeys(rightCursor);
        } while (compareResult == 0);
        return compareResult > 0;
    }

    // keyCount when no key is null; -1 if the first key is null, 0 if a later one is. Nulls sort
    // last, so once the first key is null no row after it can match.
    private final int countKeys(Cursor cursor)
    {
        for (int i = 0; i < keyCount; i++) {
            if (SortedCursor.keyOf(cursor, i).isNull())
                return i == 0 ? -1 : 0;
        }
        return keyCount;
    }

    // Compares the keys of the current right row with those of the current left row.
    private final int compareKeys(int count)
    {
        // Compares keys in order and returns the first nonzero result, so positive means the right
        // row sorts after the left row.
        for (int i = 0; i < keyCount; i++) {
            int c = SortedCursor.compareValues(SortedCursor.keyOf(rightCursor, i),
                                               SortedCursor.keyOf(leftCursor, i));
            if (c != 0)
                return c;
        }
        return 0;
    }
    
    private final boolean advanceToMatch(int cr)
    {
        // A positive comparison advances the left side and a negative one the right side, until
        // the keys are equal or a side runs out.
        do 
            if (cr != 0 ? !(cr > 0 ? advanceLeft() : advanceRight()): false)
                return false;
        while ((cr = compareKeys(compareResult)) != 0);

        markedLeftRow = leftRow;
        return true;
    }

    public boolean next()
    {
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
        if (!leftOuter && compareKeys(compareResult) == 0)
            return true;
        if (!advanceRight())
            return false;

        int cr = compareKeys(compareResult);
        if (cr < 0 && !rightOuter) {
            // Steps the left cursor back one row to test whether the new right row matches it.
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
        leftRow = rightRow = -1;
        markedLeftRow = 0;
        // The right cursor is read before the left one, and both must yield a row.
        if (!advanceRight() || !advanceLeft()) 
            return false;
        return advanceToMatch(compareKeys(compareResult));
    }

    /**
     * Right columns come first, then left ones, each through its output ordinals.
     */
    public Variant getValue(int col)
    {
        if (col < firstKeyCount)
            return rightCursor.getValue(rightOrdinals[col]);
        return leftCursor.getValue(leftOrdinals[col - firstKeyCount]);
    }

    /**
     * Copies each source column's key element (shifted by dataOrdinal), row variant and column
     * into consecutive output ordinals and returns the next free ordinal. Example: returnOrdinals
     * {2,0} from a cursor with dataOrdinal 1 fill ordinal 0 from keyElements[3], rowVariants[2]
     * and columns[2].
     */
    private final int mergeColumns(int ordinal, Cursor cursor, int ordinals[])
    {
        int offset = cursor.dataOrdinal;
        Column srcCols[] = cursor.getColumns();
        KeyElement scs[]= cursor.keyElements;
        RowVariant rvs[] = cursor.rowVariants;
        int reqsz = offset > 0 ? 1 : 0;
        for (int i = 0; i < ordinals.length; i++, ordinal++) {
            int index = ordinals[i];
            this.keyElements[ordinal] = scs[offset + index];
            rowVariants[ordinal] = rvs[index];
            columns[ordinal] = srcCols[reqsz != 0 ? index : i];
        }

        return ordinal;
    }

    SqlMergeJoinCursor(Cursor rcursor, Cursor lcursor, int keyCount, boolean rightOuter, boolean leftOuter, int returnOrdinals[], int filterOrdinals[])
    {
        int ordinal = 0;

        // All three arrays hold the returned columns followed by the filter columns.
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
        firstKeyCount = returnOrdinals.length;
        rightOrdinals = returnOrdinals;
        leftOrdinals = filterOrdinals;
    }
}
