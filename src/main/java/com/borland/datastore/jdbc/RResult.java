/*
 * Implements a scrollable JDBC result set whose rows come from a remote cursor over a shared
 * Stream, one block at a time. The constructor decodes the open reply (row count and column types)
 * and loads the first block. next, previous and absolute move a 1-based row number. They either
 * step within the buffered block or call fetchBlock, whose reply loadBlock decodes. Column getters
 * read the current buffered row into the single reused Variant currentValue2, which wasNull then
 * inspects. Row changes go out as separate requests carrying the statement id; block fetches and
 * name lookups hold the stream's lock so each request stays paired with its reply.
 */
package com.borland.datastore.jdbc;

import com.borland.dx.dataset.Variant;
import com.borland.sql.SQLAdapter;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class RResult extends BResult implements SQLAdapter {
  private boolean ownsCursor;
  private RStatement rStatement;
  private String[] columnNames;
  /**
   * blockStart is the row number at buffer index 0. A forward block covers blockStart up to
   * blockStart + blockSize - 1, and a reverse block covers blockStart down to blockStart -
   * blockSize + 1.
   */
  private int blockStart, row, rowCount, bufferPos, blockSize;
  /**
   * hasCurrent is true only while row is inside 1..rowCount. atStart and atEnd mark the
   * before-first and after-last positions, where getRow reports 0.
   */
  private boolean reverse, hasCurrent, suspended;
  private Variant[] pendingValues;
  private Variant currentValue2;
  private int cursorId;
  private StreamBuf requestBuf, buffer;
  private Stream stream;
  
  private boolean prepared, atEnd, atStart;

  /**
   * Only meaningful for updatable results, which carry the extra column columnCount + 1. Reading
   * it reuses currentValue2, so a later wasNull reports on the bookmark and not on the last
   * getter.
   */
  long getRowBookmark() throws SQLException {
  	if (buffer == null) {
  		SqlState.throwResultSetClosed();
  	}
    // the bookmark is stored in the hidden column after the visible ones
    buffer.getValue(buffer.columnCount + 1, -1, currentValue2, null);
    return currentValue2.getLong();
  }
  
  int getColumnCount() throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    return buffer.columnCount;
  }
  
  /**
   * Drops the cursor id and both buffers but keeps stream. Because cursorId becomes -1, a later
   * close skips the close request.
   */
  final void reset() {
    cursorId = -1;
    buffer = requestBuf = null;
    currentValue2 = null;
  }

  /**
   * Reads the reply into requestBuf, which findColumn and the row-change methods then read from;
   * sendRequest must come first.
   */
  private final void receiveResponse() throws SQLException {
  	stream.request(requestBuf);
  }

  private final void sendRequest() {
    stream.send(requestBuf);
  }

  /**
   * Resolves a label to a 1-based column number by a case-insensitive comparison against a cached
   * name array; with duplicate names the first match wins. The array is either taken from the
   * statement's parameterNames when the statement is not keepOpen, or fetched once and stored back
   * there for later results of the same statement.
   */
  public int findColumn(String columnLabel) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    if (columnNames == null) {
      if (rStatement != null && !rStatement.keepOpen && rStatement.parameterNames != null) {
	      columnNames = rStatement.parameterNames;
      }
      else {
	      // Writing the request and reading its reply both happen under the stream lock, so no
	      // other exchange synchronized on the same stream runs between them.
	      synchronized (stream) {
	      	stream.writeReq((byte) 11);
	        stream.writeInt(cursorId);
	        stream.writeString(requestBuf, columnLabel);
	        sendRequest();
	        receiveResponse();
	      }
	      // Reply layout: a name count followed by that many strings.
	      columnNames = new String[requestBuf.readInt()];
	      for (int index = 0; index < columnNames.length; index++) {
	        columnNames[index] = requestBuf.readString();
	      }
	      if (rStatement != null) {
	      	rStatement.parameterNames = columnNames;
	      }
      }
    }
    for (int index = 0; index < columnNames.length; index++) {
      if (columnLabel.equalsIgnoreCase(columnNames[index])) {
        return index + 1;
      }
    }
    SqlState.throwUnknownColumn();
    return 0;
  }

  /**
   * Writes a count, then for each value its type code followed by the value encoded through
   * requestBuf.
   */
  private void writeVariants(Variant[] variants) throws SQLException {
    stream.writeInt(variants.length);
    for (int index = 0; index < variants.length; index++) {
      stream.write(variants[index].getType());
      stream.writeVariant(requestBuf, variants[index]);
    }
  }

  /**
   * Pending edits are cancelled before the base class deletes. The request then carries the
   * statement id and the current row's bookmark, and the method waits for the reply.
   */
  public void deleteRow() throws SQLException {
    cancelRowUpdates();
    super.deleteRow();
    stream.writeReq((byte) 42);
    stream.writeInt(rStatement.getStatementId());
    stream.writeLong(getRowBookmark());
    sendRequest();
    receiveResponse();
  }
  
  /**
   * The base class checks first; the values from getRowValues are then sent. cancelRowUpdates runs
   * only after the reply arrives, so it is skipped when the request throws.
   */
  public void insertRow() throws SQLException {
    super.insertRow();
    Variant[] variants = getRowValues();
    stream.writeReq((byte) 40);
    stream.writeInt(rStatement.getStatementId());
    writeVariants(variants);
    sendRequest();
    receiveResponse();
    cancelRowUpdates();
  }

  /**
   * Sends nothing when getRowValues yields null, but still calls cancelRowUpdates in that case.
   */
  public void updateRow() throws SQLException {
    super.updateRow();
    Variant[] variants = getRowValues();
    if (variants != null) {
      stream.writeReq((byte) 41);
      stream.writeInt(rStatement.getStatementId());
      writeVariants(variants);
      sendRequest();
      receiveResponse();
    }
    cancelRowUpdates();
  }
  
  /**
   * Moving back from after-last starts at rowCount; otherwise the row number drops by one.
   * Reaching 0 sets atStart. A row outside the buffered block triggers a backward fetch.
   */
  public boolean previous() throws SQLException {
    if (super.resultType == ResultSet.TYPE_FORWARD_ONLY) {
      SqlState.throwForwardOnly();
    }
    if (stream == null || cursorId < 0) {
      return false;
    }
    rowsLoaded = false;
    synchronized (stream) {
      if (!hasCurrent) {
        if (atStart) {
          return false;
        }
        atEnd = false;
        row = rowCount;
      }
      else {
        row--;
      }
      hasCurrent = row >= 1;
      if (hasCurrent) {
	      int index = toBufferIndex(row);
	      if (index >= 0) {
	        seekBuffer(index);
	      }
	      else {
	        // The fetch sends -1 instead of a position only when the buffered block is already
	        // reverse and row is the row just below it. For example, blockStart 20 and blockSize 5
	        // cover rows 20 to 16, so row 15 continues; any other row is requested by its absolute
	        // position.
	        fetchBlock(!reverse || blockStart - blockSize != row, true);
	      }
      }
      else {
      	atStart = true;
      }
      return hasCurrent;
    }
  }

  /**
   * Returns false without moving when there is no current row, and true without moving for a delta
   * of 0. Otherwise it leaves bounds handling to absolute; for example, row 3 with delta 2 becomes
   * absolute(5).
   */
  public boolean relative(int delta) throws SQLException {
    if (super.resultType == ResultSet.TYPE_FORWARD_ONLY) {
      SqlState.throwForwardOnly();
    }
    int currentRow = getRow();
    if (currentRow == 0) {
      return false;
    }
    if (delta == 0) {
      return true;
    }
    return absolute(currentRow + delta);
  }

  /**
   * Negative numbers count from the end: with rowCount 10, -1 becomes 10 and -11 becomes 0, which
   * lands before the first row.
   */
  public boolean absolute(int absoluteRow) throws SQLException {
    if (super.resultType == ResultSet.TYPE_FORWARD_ONLY) {
      SqlState.throwForwardOnly();
    }
    if (stream == null || cursorId < 0) {
      return false;
    }
    rowsLoaded = false;
  	if (absoluteRow < 0) {
  		absoluteRow = rowCount + 1 + absoluteRow;
  	}
  	if (absoluteRow <= 0) {
      beforeFirst();
      return false;
    }
    else if (absoluteRow > rowCount) {
      afterLast();
      return false;
    }
    int index = toBufferIndex(absoluteRow);
    if (index >= 0) {
      seekBuffer(index);
      row = absoluteRow;
    }
    // row not in the current block: fetch a new block starting at it
    if (row != absoluteRow) {
      row = absoluteRow;
      // The fetch direction follows fetchDirection, so FETCH_REVERSE loads the block running
      // downward from the target row.
      fetchBlock(true, super.fetchDirection == ResultSet.FETCH_REVERSE);
    }
    atStart = atEnd = false;
    hasCurrent = true;
    return true;
  }

  /**
   * Moving backward jumps with moveTo; moving forward steps nextRow one row at a time from
   * bufferPos.
   */
  private final void seekBuffer(int index) {
    if (index < bufferPos) {
      buffer.moveTo(index);
      bufferPos = index;
    }
    else {
      while (index > bufferPos) {
        buffer.nextRow();
        bufferPos++;
      }
    }
  }

  /**
   * Maps a row number to its offset in the buffered block, or -1 when the row is outside it. For
   * example, a forward block at 11 of size 5 maps row 13 to 2, and a reverse block at 20 of size 5
   * maps row 18 to 2.
   */
  private final int toBufferIndex(int currentRow) {
    if (reverse) {
      if (currentRow > blockStart - blockSize && currentRow <= blockStart) {
        return blockStart - currentRow;
      }
    }
    else if (currentRow >= blockStart && currentRow < blockStart + blockSize) {
      return currentRow - blockStart;
    }
    return -1;
  }

  public int getRow() {
    return !atStart && !atEnd ? row : 0;
  }

  /**
   * Moves after the last row so that previous starts from rowCount.
   */
  public boolean last() throws SQLException {
    afterLast();
    return previous();
  }

  public boolean first() throws SQLException {
    beforeFirst();
    return next();
  }

  public void afterLast() throws SQLException {
    if (super.resultType == ResultSet.TYPE_FORWARD_ONLY) {
      SqlState.throwForwardOnly();
    }
    atStart = false;
    atEnd = true;
    hasCurrent = false;
    rowsLoaded = false;
  }

  public void beforeFirst() throws SQLException {
    if (super.resultType == ResultSet.TYPE_FORWARD_ONLY) {
      SqlState.throwForwardOnly();
    }
    atStart = true;
    atEnd = false;
    hasCurrent = false;
    rowsLoaded = false;
  }

  /**
   * Compares with rowCount, which stays Integer.MAX_VALUE for a result opened without a count
   * until the final block is seen.
   */
  public boolean isLast() {
    return !atStart && !atEnd && row == rowCount;
  }

  public boolean isFirst() {
    return !atStart && !atEnd && row == 1;
  }

  public boolean isAfterLast() {
    return atEnd;
  }

  public boolean isBeforeFirst() {
    return atStart;
  }

  /**
   * The number passed to getValue selects the type buffer.getValue converts to. The value lands in
   * currentValue2 for wasNull, and the object-returning getters turn SQL NULL into null.
   */
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    Variant variant = buffer.getValue(columnIndex, 15, currentValue2, cal);
    return variant.isNull() ? null : variant.getTimestamp();
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    Variant variant = buffer.getValue(columnIndex, 14, currentValue2, cal);
    return variant.isNull() ? null : variant.getTime();
  }

  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    Variant variant = buffer.getValue(columnIndex, 13, currentValue2, cal);
    return variant.isNull() ? null : variant.getDate();
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 10, currentValue2, null);
    return currentValue2.isNull() ? null : currentValue2.getBigDecimal();
  }

  public Object getObject(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 17, currentValue2, null);
    return currentValue2.isNull() ? null : currentValue2.getObject();
  }

  /**
   * Each call builds a new metadata object with its own server round trip. Updatable results pass
   * true so the bookmark column is left out.
   */
  public ResultSetMetaData getMetaData() throws SQLException {
    if (stream == null || cursorId < 0) {
      SqlState.throwResultSetClosed();
    }
    return new RResultMetaData(stream, cursorId, super.concurrency == ResultSet.CONCUR_UPDATABLE);
  }

  /**
   * Unlike the object getters, the stream getters return getInputStream without checking isNull.
   */
  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 12, currentValue2, null);
    return currentValue2.getInputStream();
  }

  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 512, currentValue2, null);
    return currentValue2.getInputStream();
  }

  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 256, currentValue2, null);
    return currentValue2.getInputStream();
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    return getTimestamp(columnIndex, null);
  }

  public Time getTime(int columnIndex) throws SQLException {
    return getTime(columnIndex, null);
  }

  public Date getDate(int columnIndex) throws SQLException {
    return getDate(columnIndex, null);
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 18, currentValue2, null);
    return currentValue2.isNull() ? null : currentValue2.getByteArray();
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 10, currentValue2, null);
    return getScaledDecimal(currentValue2, scale);
  }

  /**
   * Primitive getters return the Variant's value even for SQL NULL; callers tell the difference
   * with wasNull.
   */
  public double getDouble(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 7, currentValue2, null);
    return currentValue2.getDouble();
  }

  public float getFloat(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 6, currentValue2, null);
    return currentValue2.getFloat();
  }

  public long getLong(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 5, currentValue2, null);
    return currentValue2.getLong();
  }

  public int getInt(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 4, currentValue2, null);
    return currentValue2.getInt();
  }

  public short getShort(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 3, currentValue2, null);
    return currentValue2.getShort();
  }

  public byte getByte(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 2, currentValue2, null);
    return currentValue2.getByte();
  }

  public boolean getBoolean(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 11, currentValue2, null);
    return currentValue2.getBoolean();
  }

  public String getString(int columnIndex) throws SQLException {
    if (buffer == null) {
      SqlState.throwResultSetClosed();
    }
    buffer.getValue(columnIndex, 16, currentValue2, null);
    return currentValue2.isNull() ? null : currentValue2.getString();
  }

  /**
   * Reports on whichever getter last filled currentValue2, and returns false once the result is
   * closed or reset.
   */
  public boolean wasNull() {
    return currentValue2 != null ? currentValue2.isNull() : false;
  }

  /**
   * Sends a close request only for a cursor this result owns, with a valid id and an open stream,
   * and does not wait for a reply. The finally block clears the state even if writing fails; after
   * that, next and absolute return false and the getters throw.
   */
  public void close() throws SQLException {
    Stream localStream = stream;
    if (localStream != null) {
      synchronized (localStream) {
        if (localStream != null) {
          try {
            if (ownsCursor && cursorId >= 0 && !stream.isClosed()) {
              stream.writeReq((byte) 10);
              stream.writeInt(cursorId);
              stream.send();
            }
          }
          finally {
            row = 0;
            stream = null;
            cursorId = -1;
            buffer = requestBuf = null;
            currentValue2 = null;
          }
        }
      }
    }
  }

  /**
   * From before-first the row restarts at 1; otherwise it advances by one. Running past rowCount
   * sets atEnd, and a forward-only result closes itself at that point.
   */
  public boolean next() throws SQLException {
    if (stream == null || cursorId < 0) {
      return false;
    }
    rowsLoaded = false;
    synchronized (stream) {
      if (!hasCurrent) {
        if (atEnd) {
          return false;
        }
        atStart = false;
        row = 1;
      }
      else {
        row++;
      }
      hasCurrent = row <= rowCount;
      if (hasCurrent) {
	      int index = toBufferIndex(row);
	      if (index >= 0) {
	        seekBuffer(index);
	      }
	      else {
	        // Only a forward continuation from the block's end, where row equals blockStart +
	        // blockSize, sends -1. After a reverse block or a jump, the absolute position is
	        // requested.
	        fetchBlock(reverse || blockStart + blockSize != row, false);
	      }
      }
      // fetchBlock can clear hasCurrent when the reply is an empty last block, so this test
      // follows the fetch.
      if (!hasCurrent) {
        atEnd = true;
        if (super.resultType == ResultSet.TYPE_FORWARD_ONLY) {
          close();
        }
      }
      return hasCurrent;
    }
  }

  /**
   * Decodes the block header of a reply already in buffer and makes row the block's first entry.
   */
  private final void loadBlock(boolean backward) {
    blockSize = buffer.readBlockSize();
    // a non-positive size marks the last block, which fixes the row count
    if (blockSize <= 0) {
      blockSize = -blockSize;
      // For example, row 11 with a final size of -5 gives rowCount 15. A final size of 0 gives
      // rowCount 10, below row, so no row is current.
      rowCount = row + blockSize - 1;
      if (rowCount < row) {
        hasCurrent = false;
      }
    }
    buffer.setBlockStart(true);
    blockStart = row;
    bufferPos = 0;
    reverse = backward;
  }

  private void fetchBlock(boolean absolute, boolean backward) throws SQLException {
    synchronized (stream) {
      stream.writeReq((byte) 9);
      stream.writeInt(cursorId);
      // An absolute fetch sends row - 1, the 0-based position; otherwise it sends -1.
      stream.writeInt(absolute ? row - 1 : -1);
      // Requests fetchSize rows when it is from 1 to 126, otherwise 127.
      stream.write(super.fetchSize > 0 && super.fetchSize < 127 ? super.fetchSize : 127);
      stream.writeBoolean(backward);
      stream.send(buffer);
      stream.request(buffer);
    }
    loadBlock(backward);
  }
  
  /**
   * Undoes only part 2 of adapt by clearing the suspended state; other parts are ignored.
   */
  public void revert(int part) throws SQLException {
  	if (part == 2) {
  		suspended = false;
  		buffer.setSuspended(false);
  	}
  }
  
  /**
   * Accepts part 1 without action and part 2 by suspending the buffer. With no buffer, only the
   * flag is kept. Any other part returns false.
   */
  public boolean adapt(int part, Object parameter) throws SQLException {
  	switch (part) {
  	case 1:
  		return true;
  	case 2:
  		suspended = true;
  		if (buffer != null) {
  			buffer.setSuspended(true);
  		}
  		return true;
  	default:
  		return false;
  	}
  }

  /**
   * Parses the open reply in requestBuf: the row count, a skipped int, a type count and one type
   * per column. The remainder is moved into buffer and decoded by loadBlock as the block starting
   * at row 1.
   */
  RResult(RStatement statement, Stream stream, StreamBuf requestBuf, int cursorId, int resultType, int concurrency, int fetchDirection, int fetchSize, boolean ownsCursor) {
    super(statement, resultType, concurrency, fetchDirection, fetchSize);
    this.rStatement = statement;
    this.stream = stream;
    this.requestBuf = requestBuf;
    buffer = new StreamBuf(stream);
    this.cursorId = cursorId;
    atStart = true;
    blockStart = Integer.MAX_VALUE;
    this.ownsCursor = ownsCursor;
    rowCount = requestBuf.readInt();
    requestBuf.readInt();
    int typeCount = requestBuf.readInt();
    currentValue2 = new Variant();
    int types[] = new int[typeCount];
    for (int index = 0; index < typeCount; index++) {
      types[index] = requestBuf.read();
    }
    buffer.columnTypes = types;
    // updatable results carry an extra hidden bookmark column
    buffer.columnCount = types.length - (concurrency == ResultSet.CONCUR_UPDATABLE ? 1 : 0);
    buffer.blobStream = new BlobStream(stream, cursorId);
    if (suspended) {
    	buffer.setSuspended(true);
    }
    requestBuf.transferTo(buffer);
    // A negative count makes the result forward-only. The count stays Integer.MAX_VALUE until
    // loadBlock sees the final block.
    if (rowCount < 0) {
      super.resultType = ResultSet.TYPE_FORWARD_ONLY;
      rowCount = Integer.MAX_VALUE;
    }
    row = 1;
    loadBlock(false);
  }
}
