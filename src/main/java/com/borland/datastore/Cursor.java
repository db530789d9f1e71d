package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * Base of the cursors over encoded rows. A row is a sequence of fields, each encoded by the key
 * element of its column. This part writes rows into buffer and reads them from a reader's bytes.
 */
public class Cursor {
  KeyElement[] keyElements;
  RowVariant[] rowVariants;
  byte[] buffer;
  int bufferPos;
  int rowSize;
  StringEncoder encoder;
  StringDecoder decoder;
  NodePosition node;
  byte[] keyBuffer;
  boolean seekLast;
  int lastColumn;
  Column[] columns;
  int dataOrdinal;
  RowData rowData;
  RowData storage;
  int stateFlags;
  private DataBlock dataBlock = new DataBlock();

  DataBlock getDataBlock() {
    return dataBlock;
  }

  /**
   * Room for a row of rowSize bytes, and as much again for writers that reserve less than they
   * write (no block image is larger than a row).
   */
  void allocateBuffer() {
    // For example, a rowSize of 100 gives a buffer of 264 bytes.
    buffer = new byte[2 * rowSize + 64];
  }

  /**
   * Rows are read from the reader's bytes, from offset 0.
   */
  void setReader(BlockInput reader) {
    dataBlock.bytes = reader.bytes;
    dataBlock.base = 0;
    dataBlock.offset = 0;
    // Every key element is attached again to this cursor after the bytes change.
    for (int i = 0; i < keyElements.length; i++)
      keyElements[i].attach(this);
  }

  /**
   * Encodes values[from..to) into buffer at bufferPos. A row written from column 0 starts at 0.
   */
  void writeRow(RowVariant[] values, int from, int to) {
    // A write from a later column continues at the bufferPos the previous call left. storeValue
    // returns the bytes it wrote.
    if (from == 0)
      bufferPos = 0;
    for (int i = from; i < to; i++)
      bufferPos += keyElements[i].storeValue(bufferPos, values[i]);
  }

  /**
   * Sets the offset of each of the first count fields of the row in the reader's bytes.
   */
  protected void getRowOffsets(int count) {
    byte[] bytes = dataBlock.bytes;
    int pos = dataBlock.base;
    for (int i = 0; i < count; i++) {
      KeyElement e = keyElements[i];
      // Offsets are kept relative to the row start: base 40 and a field at 52 give offset 12.
      e.offset = pos - dataBlock.base;
      pos += e.getEncodedLength(bytes, pos);
    }
  }

  public boolean next() {
    // From -1 the first move goes to row 0. A failed move leaves position unchanged.
    int row = position + 1;
    if (!findPosition(row))
      return false;
    position = row;
    return true;
  }

  public boolean prior() {
    int row = position - 1;
    // At row 0 this fails without asking findPosition.
    if (row < 0 || !findPosition(row))
      return false;
    position = row;
    return true;
  }

  public void close() {
  }

  /** The SQL filter rejected the row read last. */
  public void rejectRow() {
  }

  // SQL cursor part: QUERY
  // The SQL engine reads rows column by column through getValue. A cursor over stored rows moves
  // with findPosition; the key elements decode the fields of the row its data block points at.
  // Cursors that compute or combine rows override first/next/getValue.

  /** Ordinal of the current row; -1 before the first. */
  int position = -1;
  /** Counts the moves of the cursor (newGen). */
  int segGen;
  /** The cursor this one was made from, for cursors kept between executions. */
  public Cursor original;
  byte[] rowBuffer;
  byte[] rowBytes;
  int keyLength;
  BlobHolder blobStore;
  boolean ownsBlobStore, releaseBlobStore;
  Object columnInfo;
  private int estimatedRowCount = -1;
  private boolean cached;

  protected void init(KeyElement[] elements, RowVariant[] values) {
    keyElements = elements;
    rowVariants = values;
  }

  public boolean first() {
    if (!findPosition(0))
      return false;
    position = 0;
    return true;
  }

  /**
   * Moves to the row with this ordinal (from 0); a cursor that can't position answers false.
   */
  public boolean findPosition(int row) {
    return false;
  }

  public int getCurrentPosition() {
    return position;
  }

  /**
   * The row under the cursor changed: the row data is taken again from the storage's row.
   */
  public void newGen() {
    // segGen counts the move even when there is no row data to take again.
    segGen++;
    if (storage != null && storage.bytes != null)
      getDataBlock().setRow(storage.bytes, storage.offset);
  }

  /**
   * Sets the offsets of all fields of the current row.
   */
  public void getRowOffsets() {
    getRowOffsets(keyElements.length);
  }

  /**
   * Makes the bytes of the current row available; rows of this cursor are always at hand.
   */
  public void provideFieldBytes(int pos, int length) {
  }

  /**
   * The value of column col (from 0, after the leading key fields) of the current row. A field
   * set to null by setNull reads as null.
   */
  public Variant getValue(int col) {
    // col is counted after the key fields: with dataOrdinal 2, col 0 reads element 2.
    KeyElement e = keyElements[dataOrdinal + col];
    RowVariant v = getRowVariant(col);
    // The same variant is handed out on every call for a column, so the next getValue of that
    // column overwrites it.
    if (e.nulled) {
      v.setUnassignedNull();
      return v;
    }
    // The offsets of all fields are worked out again on every call.
    getRowOffsets();
    e.readValue(e.offset, v);
    return v;
  }

  public Column[] getColumns() {
    return columns;
  }

  public int getColumnCount() {
    return keyElements.length - dataOrdinal;
  }

  public KeyElement getKeyElement(int col) {
    return keyElements[dataOrdinal + col];
  }

  /**
   * The variant of column col; the variants are made on first use, one per field.
   */
  public RowVariant getRowVariant(int col) {
    // Variants given to init are kept; they are only made here when none were given.
    if (rowVariants == null) {
      rowVariants = new RowVariant[keyElements.length];
      for (int i = 0; i < rowVariants.length; i++) {
        // Key fields before dataOrdinal, and fields beyond the columns, get UNASSIGNED_NULL
        // variants.
        int c = i - dataOrdinal;
        rowVariants[i] = new RowVariant(columns != null && c >= 0 && c < columns.length
                                        ? columns[c].getDataType() : Variant.UNASSIGNED_NULL);
      }
    }
    return rowVariants[dataOrdinal + col];
  }

  /**
   * Counts the rows by reading them; the cursor is left after the last row.
   */
  public int getRowCount() {
    // The count moves the cursor. A cursor that can't position counts 0 rows.
    int n = 0;
    if (first()) {
      do
        n++;
      while (next());
    }
    return n;
  }

  public int getEstimatedRowCount() {
    // A negative estimate means none was set, and the rows are then counted by reading, which
    // moves the cursor.
    return estimatedRowCount >= 0 ? estimatedRowCount : getRowCount();
  }

  public void setEstimatedRowCount(int count) {
    estimatedRowCount = count;
  }

  /**
   * The largest encoded size of a row.
   */
  public int getEstimatedRowSize() {
    int size = 0;
    // Key fields before dataOrdinal are not counted.
    for (int i = dataOrdinal; i < keyElements.length; i++)
      size += keyElements[i].getValueSize();
    return size;
  }

  /**
   * The size of every row when rows have one size, else 0.
   */
  public int getFixedRowSize() {
    return 0;
  }

  /**
   * The number of fields of a row.
   */
  int getSegmentCount() {
    // -1 when the key elements are not set yet.
    return keyElements == null ? -1 : keyElements.length;
  }

  /**
   * The internal row number of the row under the cursor, -1 for rows not stored in a table.
   */
  public long getThisInternalRow(int storageIndex) {
    return -1;
  }

  /**
   * True when the rows are those of a stored table.
   */
  public boolean isTable() {
    return storage instanceof IndexStorage;
  }

  /**
   * True for a table the engine made for a result or an intermediate step.
   */
  public boolean isTemp() {
    // Flag 4 marks the engine's own tables.
    return isTable() && (stateFlags & 4) != 0;
  }

  /**
   * True for a sorted cursor that merges runs and so can't move back.
   */
  public boolean isMergeCursor() {
    return false;
  }

  public boolean hasDuplicates() {
    return true;
  }

  /**
   * Gives back memory the cursor no longer needs; returns the bytes freed.
   */
  public int compact() {
    return 0;
  }

  public String name() {
    return getClass().getName();
  }

  public void dump() {
    System.out.println(name() + ": " + getColumnCount() + " columns");
  }

  public void cache() {
    cached = true;
  }

  /**
   * A cursor closed while cached (flag 16) is closed for good when let go.
   */
  public void uncache() {
    cached = false;
    // Flag 16 means the cursor was closed while it was cached.
    if ((stateFlags & 16) != 0)
      close();
  }

  public boolean isCached() {
    return cached;
  }

  /**
   * A cached cursor can serve another execution of the statement once its reader closed it.
   */
  public boolean canReuse() {
    // Only a cursor that is both cached and already closed by its reader is handed out again.
    return cached && (stateFlags & 16) != 0;
  }

  /**
   * Lets go of the blobs of the rows read so far.
   */
  public void emptyBlob() {
    // A holder given through useBlobStore is not owned, so it stays.
    if (ownsBlobStore) {
      blobStore = null;
      ownsBlobStore = false;
    }
  }

  public void useBlobStore(BlobHolder holder) {
    blobStore = holder;
  }

  /**
   * The table cursor under this cursor, or null.
   */
  public StoreCursor getStoreCursor() {
    return this instanceof StoreCursor ? (StoreCursor) this : null;
  }

  /**
   * The columns of the rows; with blobsAsStreams, binary columns stay streams.
   */
  public Column[] getResultColumns(boolean blobsAsStreams) {
    return getColumns();
  }

  /**
   * Indexes of the columns in the given order: the first count columns, or all when count < 0.
   */
  public int[] getOrdinals(boolean all, int count) {
    // With count 3 (and all not set) the ordinals are {0, 1, 2}.
    int n = all || count < 0 ? getColumnCount() : count;
    int[] ordinals = new int[n];
    for (int i = 0; i < n; i++)
      ordinals[i] = i;
    return ordinals;
  }

  /**
   * The key columns of the index this cursor reads in order, or null.
   */
  public String[] getIndexKeys() {
    return null;
  }

  /**
   * The offset of a field in the current row, from the row's start.
   */
  int fieldOffset(int field) {
    getRowOffsets();
    return keyElements[field].offset;
  }

  /**
   * The row data holding the field of this element state: the current row.
   */
  Object locate(int state) {
    return storage;
  }

  /**
   * Copies the values of the current row at ordinals into the first columns of target.
   */
  void copyTo(int[] ordinals, Cursor target, byte[] buffer, int offset, byte mode) {
    // buffer, offset and mode are not used. Values go to target's columns 0, 1, … in the order of
    // ordinals.
    for (int i = 0; i < ordinals.length; i++)
      target.getRowVariant(i).setVariant(getValue(ordinals[i]));
  }

  /**
   * Stores the values of the row variants as a new row of the table this cursor reads.
   */
  public void add() {
    IndexStorage s = (IndexStorage) storage;
    // makes the variants of all fields, also for a row with no columns
    getRowVariant(-dataOrdinal);
    s.insertRow(rowVariants, (short) 0);
    s.commitRow(s.cursor);
  }

  /**
   * Makes the encoding buffer for rows of size bytes.
   */
  void initKeyElements(int size, int count, KeyElement[] elements, int dataOrdinal, Object sortBuffer,
                       int keyLength, Object unused, StringEncoder encoder, StringDecoder decoder,
                       int blockSize, int flags) {
    keyElements = elements;
    this.keyLength = keyLength;
    this.encoder = encoder;
    this.decoder = decoder;
    // At least 1 byte, so a row of size 0 still gets a buffer of 66 bytes.
    rowSize = Math.max(size, 1);
    for (int i = 0; i < elements.length; i++)
      elements[i].attach(this);
  }

  void initRow() {
    allocateBuffer();
    // rowBytes is the same array as buffer, not a copy.
    rowBytes = buffer;
  }

  byte[] getKeyData() {
    return rowBytes;
  }

  /**
   * Writes the values of the current row into buf at off the way the remote driver reads rows
   * (jdbc.StreamBuf): 0x80 for null, packed numbers, 0x20|length or 0x10 and a two-byte length
   * before strings and bytes, dates and times in date format 3 (the format of the stores made
   * here). Values are written as their column's type. Returns the bytes written, or -1 when the
   * row needs more than room bytes.
   */
  public int copyRow(byte[] buf, int off, int room) {
    int pos = off;
    int end = off + room;
    int count = getColumnCount();
    for (int i = 0; i < count; i++) {
      Variant v = getValue(i);
      int type = columns != null && i < columns.length ? columns[i].getDataType() : v.getType();
      // At least 32 bytes must be free before each value, so the fixed-size encodings need no
      // check of their own. On -1, buf may hold the bytes of the columns written so far.
      if (end - pos < 32)
        return -1;
      if (v.isNull()) {
        // A null takes a single byte.
        buf[pos++] = (byte) 0x80;
        continue;
      }
      DataBlock b = getDataBlock();
      // The offset is current because getValue has just worked out the offsets; a nulled field
      // already left the loop as null.
      int at = b.base + keyElements[dataOrdinal + i].offset;
      // Only for table cursors: a blob of up to 0xffff bytes is written whole, and a longer one as
      // its header only.
      if (getStoreCursor() != null && BlobKeyElement.isBlob(b.bytes, at) && Packer.getBlobLength(b.bytes, at) > 0xffff) {
        // too long for a row: the stored blob's header, read back through SqlHelp.getBlob
        System.arraycopy(b.bytes, at, buf, pos, Packer.getBlobHeaderLength(b.bytes, at));
        pos += Packer.getBlobHeaderLength(b.bytes, at);
        continue;
      }
      switch (type) {
        case Variant.BYTE:
        case Variant.SHORT:
          pos += Packer.packAsciiShort(buf, pos, (short) v.getAsInt(), true);
          break;
        case Variant.INT:
          pos += Packer.packAsciiInt(buf, pos, v.getAsInt(), true);
          break;
        case Variant.LONG:
          pos += Packer.packAsciiLong(buf, pos, v.getAsLong(), true);
          break;
        case Variant.FLOAT:
          pos += Packer.packFloat(buf, pos, v.getAsFloat(), false);
          break;
        case Variant.DOUBLE:
          pos += Packer.packDouble(buf, pos, v.getAsDouble(), false);
          break;
        case Variant.BIGDECIMAL:
          java.math.BigDecimal d = v.getAsBigDecimal();
          pos += Packer.packBigDecimal(buf, pos, d, 128, 128, d.scale(), true);
          break;
        case Variant.BOOLEAN:
          // True is written as 0x60, false as 0x20.
          buf[pos++] = (byte) (0x20 | (v.getAsBoolean() ? 0x40 : 0));
          break;
        case Variant.DATE:
          pos += Packer.packAsciiLong(buf, pos, DateTimeUtil.getDateAsLong(v, 3), true);
          break;
        case Variant.TIME:
          pos += Packer.packAsciiLong(buf, pos, DateTimeUtil.getTimeAsLong(v, 3), true);
          break;
        case Variant.TIMESTAMP:
          java.sql.Timestamp t = v.getTimestamp();
          // One length byte is kept free here and filled in once the value is written.
          int start = pos++;
          pos += Packer.packAsciiLong(buf, pos, DateTimeUtil.getTimestampAsLong(t, 3, null), true);
          // The nanoseconds follow as four bytes only when they are not 0.
          if (t.getNanos() != 0) {
            Packer.packInt(buf, pos, t.getNanos());
            pos += 4;
          }
          // The length counts the bytes after the length byte: 6 bytes of millis and 4 of nanos
          // give 0x20|10 = 0x2a.
          buf[start] = (byte) (0x20 | (pos - start - 1));
          break;
        case Variant.STRING:
          // A value of another type in a string column is written as its String.valueOf text.
          String s = v.getType() == Variant.STRING ? v.getString() : String.valueOf(v.getObject());
          // Two bytes per char, high byte first: "ab" gives a length of 4.
          int n = 2 * s.length();
          pos = putLength(buf, pos, end, n);
          if (pos < 0)
            return -1;
          for (int c = 0; c < s.length(); c++) {
            buf[pos++] = (byte) (s.charAt(c) >> 8);
            buf[pos++] = (byte) s.charAt(c);
          }
          break;
        default:
          byte[] bytes = getBytes(v);
          pos = putLength(buf, pos, end, bytes.length);
          if (pos < 0)
            return -1;
          System.arraycopy(bytes, 0, buf, pos, bytes.length);
          pos += bytes.length;
          break;
      }
    }
    return pos - off;
  }

  /**
   * Writes the length header of a string or bytes value; -1 when the value does not fit.
   */
  private static int putLength(byte[] buf, int pos, int end, int length) {
    // Room for the value and 3 header bytes is asked for even when the header takes only 1.
    if (length > 0xffff || end - pos < length + 3)
      return -1;
    // Up to 31 bytes the length fits in one byte: 10 gives 0x2a. A length of 300 gives 0x10, 0x01,
    // 0x2c.
    if (length <= 31) {
      buf[pos++] = (byte) (0x20 | length);
    }
    else {
      buf[pos++] = 0x10;
      buf[pos++] = (byte) (length >> 8);
      buf[pos++] = (byte) length;
    }
    return pos;
  }

  /**
   * The bytes of a binary, stream or object value; an object is written serialized.
   */
  private static byte[] getBytes(Variant v) {
    try {
      switch (v.getType()) {
        case Variant.BINARY:
          // Only the first getArrayLength bytes are taken; the array may be longer.
          return java.util.Arrays.copyOf(v.getByteArray(), v.getArrayLength());
        case Variant.INPUTSTREAM:
          java.io.InputStream in = v.getInputStream();
          try {
            // A stream that can't be reset is read from where it stands.
            in.reset();
          }
          catch (java.io.IOException e) {
          }
          return in.readAllBytes();
        default:
          java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
          java.io.ObjectOutputStream objects = new java.io.ObjectOutputStream(out);
          objects.writeObject(v.getObject());
          objects.close();
          return out.toByteArray();
      }
    }
    catch (java.io.IOException e) {
      com.borland.dx.dataset.DataSetException.IOException(e);
      return null;
    }
  }
}
