package com.borland.datastore;

import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.SortDescriptor;

/**
 * The order of a sort of a store table, kept as an index tree. An entry is the key columns of a
 * row as the table stores them, followed by the row's internal row number; so entries are unique
 * and a row's place is found from the row alone. The descending keys of a sort that also has
 * ascending ones are inverted; a sort that descends as a whole is kept ascending and read from
 * the end.
 */
class IndexedDirectIndex extends DirectIndex
{
  /**
   * The index tree; when it is the table's own tree, findInternalRow reads positions from it
   * directly.
   */
  IndexStorage storage; // the index tree
  StoreCursor indexCursor; // its cursor; its key elements are those of the key columns
  StoreCursor table; // cursor of the table the rows are in
  /** key columns, as ordinals of the table's columns; null for the table tree itself */
  int[] ordinals;
  private boolean unique;
  /**
   * Scratch space for one entry, shared by every setEntry call; it grows but never shrinks.
   */
  private byte[] entry = new byte[64];

  IndexedDirectIndex(SortDescriptor sort, IndexStorage storage, StoreCursor table,
                     int[] ordinals)
  {
    super(sort);
    this.storage = storage;
    this.indexCursor = storage.cursor;
    this.table = table;
    this.ordinals = ordinals;
    // Without a sort nothing is unique, so checkUnique then refuses no row.
    this.unique = sort != null && sort.isUnique();
  }

  public int getRowCount()
  {
    return storage.size();
  }

  // A sort that descends as a whole keeps its keys ascending: positions count from the end.
  private final int position(int ordinal)
  {
    // Example: with 10 entries, position 0 is tree slot 9 and position 9 is slot 0.
    return isInverted() ? storage.size() - 1 - ordinal : ordinal;
  }

  public long internalRowAt(int position)
  {
    return storage.moveTo(position(position)) ? storage.internalRow : -1;
  }

  public int findInternalRow(long internalRow)
  {
    IndexStorage rows = table.storage;
    // The index is the table tree itself, so the row's key position is its place.
    if (storage == rows)
      return rows.moveToInternalRow(internalRow) ? rows.keyPos : -1;
    if (!rows.moveToInternalRow(internalRow))
      return -1;
    StoreCursor sc = storage.keyCursor;
    // The full entry, row number included, so only this row's entry can match.
    setEntry(sc, rows.bytes, rows.offset, internalRow, true);
    return storage.findStatus(sc) == 513 ? position(storage.keyPos) : -1;
  }

  /**
   * Puts the entry of the row at row[off..] into the key of sc; without the internal row number
   * the key holds only the key columns.
   */
  final void setEntry(StoreCursor sc, byte[] row, int off, long internalRow,
                      boolean withRow)
  {
    KeyElement[] columns = table.keyElements;
    KeyElement[] keys = indexCursor.keyElements;
    int pos = 0;
    for (int k = 0; k < ordinals.length; k++)
    {
      // ordinals count from the table's data columns; dataOrdinal shifts them onto its key
      // elements.
      int column = table.dataOrdinal + ordinals[k];
      int at = off;
      // Fields vary in length, so each key field's offset is found by stepping over every earlier
      // field.
      for (int i = 0; i < column; i++)
        at += columns[i].getEncodedLength(row, at);
      int len = columns[column].getEncodedLength(row, at);
      // Slack for the row number and for growth of the field. Example: pos 60, len 10 and value
      // size 5 give room 91, and a 64-byte entry becomes 182 bytes.
      int room = pos + len + keys[k].getValueSize() + 16;
      if (entry.length < room)
      {
        byte[] larger = new byte[room * 2];
        // Only the first pos bytes hold key data yet.
        System.arraycopy(entry, 0, larger, 0, pos);
        entry = larger;
      }
      System.arraycopy(row, at, entry, pos, len);
      // Case is folded in the copy; the row bytes stay as stored.
      if ((keys[k].flags & KeyElement.FLAG_CASE) != 0)
        ((StringElement)keys[k]).foldCase(entry, pos);
      // Inverting may change the field's length, so pos advances by the length it returns.
      if ((keys[k].flags & 3) == 3)
        len = StoreCursor.invert(keys[k], entry, pos, len);
      pos += len;
    }
    if (withRow)
      pos += Packer.packAsciiLongTrailing(entry, pos, internalRow);
    sc.setKey(entry, pos);
    sc.keyComplete = withRow;
    ((Cursor)sc).lastColumn = withRow ? ordinals.length : ordinals.length - 1;
    ((Cursor)sc).seekLast = false;
    sc.resetCompare();
  }

  /**
   * Refuses the row at row[off..] if this is a unique index and another row has its key.
   */
  final void checkUnique(byte[] row, int off, long internalRow)
  {
    if (!unique)
      return;
    StoreCursor sc = storage.keyCursor;
    // Without the row number, any row with equal key columns matches; finding the row itself is no
    // duplicate.
    setEntry(sc, row, off, internalRow, false);
    // Any status with bit 0x200 set counts here, 513 among them.
    if ((storage.findStatus(sc) & 0x200) != 0 &&
        storage.internalRow != internalRow)
      DataStoreException.throwDuplicateKey();
  }

  /** Adds the entry of a row the table gained. */
  final void add(byte[] row, int off, long internalRow)
  {
    StoreCursor sc = storage.keyCursor;
    setEntry(sc, row, off, internalRow, true);
    storage.insert(sc, false);
  }

  /** Removes the entry of a row the table lost. */
  final void remove(byte[] row, int off, long internalRow)
  {
    StoreCursor sc = storage.keyCursor;
    // The row bytes must hold the values the entry was added with, or the entry is not found.
    setEntry(sc, row, off, internalRow, true);
    storage.delete(sc);
  }
}
