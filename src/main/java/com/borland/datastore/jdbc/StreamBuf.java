package com.borland.datastore.jdbc;

import com.borland.datastore.DateTimeUtil;
import com.borland.datastore.Packer;
import com.borland.datastore.StringDecoder;
import com.borland.datastore.query.PData;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Input buffer for reading packed values received through a <code>Stream</code>.
 */
public class StreamBuf
{
// ---------------------------------------------------------------------------
//
// DATA MEMBERS
//
// ---------------------------------------------------------------------------

  /* package */    boolean eof;

  /* package */    int pending;

  /**
   * Public unlike the other fields, so it can be set from outside the package.
   */
  public           int request;

  /* package */    Stream stream;

// ---------------------------------------------------------------------------
//
// ENCODING DATA MEMBERS
//
// ---------------------------------------------------------------------------

  /**
   * Data types of the result columns.
   */
  /* package */    int[] columnTypes;

  /* package */    StreamBuf chainedBuf;

  /**
   * Number of columns in a row.
   */
  /* package */    int columnCount;

  /* package */    StreamBuf spareBuf;

  /**
   * Receives blob values read from the buffer.
   */
  /* package */    BlobStream blobStream;

  /**
   * The input bytes.
   */
  /* package */    byte[] buf;

  /* package */    SQLException error;

  // Positional buffer offsets
  int base, pos, end;

  /**
   * Packet start in buf and packet length (with its 5 header bytes), set by Stream.readPacket.
   */
  int start, length;

  /**
   * True while the buffer waits in its Stream's queue for the packet it is to receive.
   */
  boolean waiting;

  StreamBuf next, prev;

  /**
   * Offset of the first row of the row block in buf.
   */
  private int blockStart;

  private int mark; // offset at which to restart column processing

  /**
   * The number of the column to be read next.
   */
  private int colIndex;

  private StringDecoder decoder;

  /**
   * When true, date, time and timestamp columns are read into the pooled variants instead of the
   * caller's Variant.
   */
  private boolean typed;
  /**
   * One entry per column. Only temporal columns get a Variant. Null when pooling is off or the
   * result has no temporal column.
   */
  private Variant[] variants;

// ---------------------------------------------------------------------------
//
// PACKED DATA READERS
//
// ---------------------------------------------------------------------------

  PData readParameterData() throws SQLException
  {
    // A count of zero returns null rather than an empty PData. Per parameter the fields are read
    // as type, mode, precision, scale and type name, and the sender must write them in that order.
    final int count = readInt();
    if (count == 0)
    {
      return null;
    }
    PData data = new PData(count);
    for (int i = 0; i < count; i++)
    {
      data.types[i] = read();
      data.modes[i] = read();
      data.precision[i] = readInt();
      data.scales[i] = readInt();
      data.objectTypenames[i] = readString();
    }
    return data;
  }

  /**
   * Moves the unread bytes [pos, end) to offset 0 of the target and resets its pos and end. A
   * target that is too small grows by the remaining count, not to it.
   */
  final void transferTo(StreamBuf to)
  {
    final int remaining = remaining();
    if (remaining > to.buf.length)
    {
      to.growBuffer(remaining);
    }
    System.arraycopy(buf, pos, to.buf, 0, remaining);
    to.pos = 0;
    to.end  = remaining;
  }

  final void readTimestamp(Variant v, Calendar calendar)
  {
    // This local shadows the row-restart field, so the column mark is not disturbed.
    final int mark = pos;
    // number of bytes after the type code, as for the other packed values
    final int packedSize = buf[pos++] & 0x1f;
    final long cal = readLong();
    int nsec = 0;
    // If pos does not reach mark of current datatype, nanos were sent
    if (mark + 1 + packedSize > pos)
    {
      nsec = Packer.unpackInt(buf, pos);
      pos += 4;
    }
    if (!typed)
    {
      // without the variant pool, clear the value first
      v.setTimestamp(null);
    }
    DateTimeUtil.setAsTimestamp(v, cal, nsec, stream.level, calendar);
  }

  final void readTime(Variant v, Calendar calendar)
  {
    final long cal = readLong();
    if (!typed)
    {
      // without the variant pool, clear the value first
      v.setTime(null);
    }
    DateTimeUtil.setAsTime(v, cal, stream.level, calendar);
  }

  final void readDate(Variant v, Calendar calendar)
  {
    final long date = readLong();
    if (!typed)
    {
      // without the variant pool, clear the value first
      v.setDate(null);
    }
    DateTimeUtil.setAsDate(v, date, stream.level, calendar);
  }

  final void readValue(int fromType, Variant v, Calendar calendar) throws SQLException
  {
    // The high bit of the current byte marks a null, and only that byte is consumed. A type code
    // not listed below consumes nothing and leaves v untouched.
    if ((buf[pos] & 0x80) != 0)
    {
      v.setAssignedNull();
      pos++;
    }
    else switch (fromType)
    {
    case 4:
      v.setInt(readInt());
      break;
    case 7:
      v.setDouble(readDouble());
      break;
    case 6:
      v.setFloat(readFloat());
      break;
    case 11:
      v.setBoolean(readBoolean());
      break;
    case 16:
      v.setString(readString());
      break;
    case 3:
      v.setShort(readShort());
      break;
    case 10:
      v.setBigDecimal(readBigDecimal());
      break;
    case 17:
      readBytes(v);
      break;
    case 15:
      readTimestamp(v, calendar);
      break;
    case 13:
      readDate(v, calendar);
      break;
    case 14:
      readTime(v, calendar);
      break;
    case 12:
    case 18:
      readInputStream(v, fromType, false);
      break;
    case 2:
      v.setByte(readByte());
      break;
    case 5:
      v.setLong(readLong());
      break;
    default:
      break;
    }
  }

  final Variant getValue(int readIndex, int convToType, Variant dstVariant, Calendar calendar)
    throws SQLException
  {
    Variant varFrom = dstVariant;
    // readIndex arrives 1-based and is 0-based from here on, for the blob offset as well.
    blobStream.setOffset(--readIndex);

    // A negative target type means type 5, and the index range check is then skipped.
    if (convToType < 0)
      convToType = 5;
    else if (readIndex < 0 || readIndex >= columnCount)
      SqlState.throwBadColumnIndex();

    // Values can only be read forward, so an earlier column rewinds to the row mark and skips
    // again from column 0.
    if (readIndex < colIndex)
      setMark(false);

    // skip to the requested column
    while (readIndex > colIndex)
      skipValue();

    final int convFromType = columnTypes[readIndex];
    
    // when typed, date, time and timestamp values are read into
    // a pooled Variant per column
    if (typed && (13 == convFromType || 14 == convFromType || 15 == convFromType))
    {
      // The pooled Variant is filled and returned. The caller's Variant only gets a null or int 1
      // as a marker.
      dstVariant = variants[readIndex];
    }

    readValue(convFromType, dstVariant, calendar);
    
    // report null or not-null of the pooled value through varFrom
    if (typed && (13 == convFromType || 14 == convFromType || 15 == convFromType))
    {
      if (dstVariant.isNull())
      {
        varFrom.setAssignedNull();
      }
      else
      {
        varFrom.setInt(1);
      }
    }
    
    if (convToType != convFromType)
    {
      // A type-12 value is turned into a byte-array object before it is converted to type 17.
      if (convToType == 17 && convFromType == 12 &&
          !dstVariant.isNull())
        dstVariant.setObject(dstVariant.getByteArray());
      BResult.convertValue(dstVariant, convToType, -1);
    }
    // The next call for the following column then needs no skip.
    colIndex++;

    return dstVariant;
  }

  /**
   * true records pos as the row start and false rewinds to it. Either way the column counter
   * restarts at 0.
   */
  final void setMark(boolean fmark)
  {
    colIndex = 0;
    if (fmark) mark = pos;
    else pos = mark;
  }

  /**
   * Starts at the first row of the block and skips count whole rows. Each nextRow call consumes
   * one row and re-marks.
   */
  final void moveTo(int count)
  {
    pos = blockStart;
    colIndex = 0;
    for (int i = 0; i < count; ++i)
      nextRow();
    setMark(true);
  }

  /**
   * Records pos as the first row of the row block just read.
   */
  final void setBlockStart(boolean fmark)
  {
    blockStart = pos;
    setMark(fmark);
  }

  /**
   * Makes the packet just read the readable range: base at its start, end its length.
   */
  final void begin()
  {
    base = start;
    end = length;
  }

  final void nextRow()
  {
    while (columnTypes.length > colIndex)
      skipValue();
    setMark(true);
  }

  // move pos forward for the current column
  private final void skipValue()
  {
    // Flags are tested in priority order: 0x80 null, 0x20 length in the low five bits, 0x10
    // two-byte big-endian length, 0x08 blob header, 0 terminated string. Example: 0x25 skips 6
    // bytes, and 0x10 0x01 0x02 skips 258 + 3 = 261. Any other byte skips nothing but still counts
    // as a column.
    final byte b = buf[pos];

    int skipBytes = 0;
    if ((b & 0x80) != 0)
    { // null value: type byte only
      ++skipBytes;
    }
    else if ((b & 0x20) == 0x20)
    { // length packed in the type byte
      skipBytes = (b & 0x1f) + 1;
    }
    else if ((b & 0x10) == 0x10)
    { // if < 64K direct packed
      skipBytes = ((((buf[pos + 1] & 0xff) << 8) |
                   (buf[pos + 2] & 0xff)) + 3);
    }
    else if ((b & 0x08) == 0x08)
    { // blob segment or stream
      skipBytes = Packer.getBlobHeaderLength(buf, pos);
    }
    else if (b == 0)
    { // zero-terminated string
      skipBytes = skipStringBytes();
    }
    pos += skipBytes;
    colIndex++;
  }

  /**
   * Counts from the type byte through the end of the zero terminator. shortStringTerminator
   * selects the shorter terminator scan.
   */
  private final int skipStringBytes()
  {
    int i = pos;
    if (stream.shortStringTerminator)
    {
      while (0 != buf[++i] || 0 != buf[++i]) ;
    }
    else
    {
      while (0 != buf[++i] || 0 != buf[++i] || 0 != buf[++i]) ;
    }
    ++i;
    return i - pos;
  }

  /**
   * Reads the current value with data type 17.
   */
  final void readBytes(Variant varFrom) throws SQLException
  {
    readInputStream(varFrom, 17, false);
    // the bytes are the object serialized (Stream.writeObject, Cursor.copyRow)
    if (!varFrom.isNull())
    {
      try
      {
        varFrom.setObject(new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(varFrom.getByteArray(), 0, varFrom.getArrayLength())).readObject());
      }
      catch (IOException | ClassNotFoundException e)
      {
        SqlState.runtimeError(e);
      }
    }
  }

  final void decode(StringDecoder decoder)
  {
    // Here end is measured from base, not from 0.
    decoder.decode(buf, pos, end - (pos - base));
    pos = base + end;
  }

  final void endRecord(int from)
  {
    pos = from;
  }

  final int skipBytes(int byteCount)
  {
    pos += byteCount;
    return byteCount;
  }

  final void setEnd()
  {
    // latest end point
    end = pos;
  }

  final int remaining()
  {
    return end - (pos - base);
  }

// ---------------------------------------------------------------------------
//
// PACKED DATA READERS
//
// ---------------------------------------------------------------------------

  final double readDouble()
  {
    // The low five bits of the type byte give the payload length, so pos moves past 1 + length
    // bytes. Example: 0x04 advances 5. The readers below follow the same rule.
    final int approxLength = buf[pos] & 0x1f;
    final double v = Packer.unpackDouble(buf, pos);
    pos += 1 + approxLength;
    return v;
  }

  final float readFloat()
  {
    final int approxLength = buf[pos] & 0x1f;
    final float v = Packer.unpackFloat(buf, pos);
    pos += 1 + approxLength;
    return v;
  }

  final BigDecimal readBigDecimal()
  {
    final int approxLength = buf[pos] & 0x1f;
    final BigDecimal v = Packer.unpackBigDecimal(buf, pos);
    pos += 1 + approxLength;
    return v;
  }

  final long readLong()
  {
    final int approxLength = buf[pos] & 0x1f;
    final long v = Packer.unpackAsciiLong(buf, pos);
    pos += 1 + approxLength;
    return v;
  }

  final short readShort()
  {
    final int approxLength = buf[pos] & 0x1f;
    final short v = Packer.unpackAsciiShort(buf, pos);
    pos += 1 + approxLength;
    return v;
  }

  final byte readByte()
  {
    final int approxLength = buf[pos] & 0x1f;
    // Read as a short and narrowed to a byte.
    final byte v = (byte)Packer.unpackAsciiShort(buf, pos);
    pos += 1 + approxLength;
    return v;
  }

  final int readFixedInt()
  {
    final int v = Packer.unpackInt(buf, pos);
    pos += 4;
    return v;
  }

  final short readBlockSize()
  {
    final short v = Packer.unpackShort(buf, pos);
    pos += 2;
    return v;
  }

  final int beginRecord()
  {
    // unpack 2-byte relative offset, and return the position it points to
    final int v = pos + Packer.unpackShort(buf, pos);
    pos += 2;
    return v;
  }

  public final void readInputStream(Variant varFrom, int getAsytpe, boolean makeBlob) throws SQLException
  {
    final byte b = buf[pos++];

    int segLength;

    if ((b & 0x80) != 0)
    {
      if ((b & 0xc0) != 0)
        // assigned null
        varFrom.setAssignedNull();
      else
        varFrom.setUnassignedNull();
    }
    else if ((b & 0x20) != 0)
    { // length packed in the type byte
      segLength = b & 0x1f;
      // Copied out because buf is refilled by later requests.
      byte[] keeperBuffer = new byte[segLength];
      System.arraycopy(buf, pos, keeperBuffer, 0, segLength);
      varFrom.setByteArray(getAsytpe, keeperBuffer, segLength);
      pos += segLength;
    }
    else if ((b & 0x10) == 0x10)
    { // if < 64K direct packed
      segLength = (((int) buf[pos++] & 0xff) << 8) | ((int) buf[pos++] & 0xff);
      byte[] keeperBuffer = new byte[segLength];
      System.arraycopy(buf, pos, keeperBuffer, 0, segLength);
      varFrom.setByteArray(getAsytpe, keeperBuffer, segLength);
      pos += segLength;
    }
    else
    {
      // blob segment or stream
      if (b == 'H')
      {
        byte[] keeperBuffer = new byte[end - (pos - base)];
        segLength = 0;
        byte last;
        for (; ;)
        {
          last = buf[pos++]; // advance before send()
          if (last != 0) break; // the empty last chunk
          int count = end - (pos - base);
          while ((segLength + count) > keeperBuffer.length)
          {
            byte[] tmpBuffer = new byte[2 * keeperBuffer.length];
            System.arraycopy(keeperBuffer, 0, tmpBuffer, 0, segLength);
            keeperBuffer = tmpBuffer;
          }
          System.arraycopy(buf, pos, keeperBuffer, segLength, count);
          segLength += count;
          synchronized (stream)
          {
            stream.append(this);
          }
          stream.request(this);
        }
        varFrom.setByteArray(getAsytpe, keeperBuffer, segLength);
      }
      else
      {
        // Step back so the blob header is parsed from its type byte.
        pos--;
        segLength = Packer.getBlobHeaderLength(buf, pos);
        blobStream.loadBlock(buf, pos, segLength);
        pos += segLength;
        // The Variant gets the shared blobStream, whose contents the next loaded blob replaces.
        varFrom.setInputStream(blobStream);
      }
    }
  }

  // read the character segment at buffer position
  public final String readString() throws SQLException
  {
    final byte b = buf[pos++];
    int segLength;

    if ((b & 0x80) != 0)
    {
      // nil or null
      return null;
    }
    else if ((b & 0x20) != 0)
    { // length packed in the type byte
      segLength = b & 0x1f;
    }
    else if ((b & 0x10) == 0x10)
    { // if < 64K direct packed
      segLength = ((int) (buf[pos++] & 0xff) << 8) | ((int) buf[pos++] & 0xff);
    }
    else if (b == 0)
    { // zero-terminated string
      // Step back to the type byte for the scan. The length then drops the type byte and the
      // terminator bytes.
      --pos;
      segLength = skipStringBytes() - 1 - (stream.shortStringTerminator ? 2 : 3);
      ++pos;
    }
    else if (b == 'H')
    { // complete or head of text stream
      try
      {
        // A zero flag byte means more text follows: decode what is buffered, request with 'A' and
        // wait for the refill.
        while ((buf[pos++] == 0))
        {
          decode(decoder);
          stream.writeReq((byte) 'A');
          stream.send(this);
          stream.request(this);
        }
        return decoder.getDecodedString();
      }
      finally
      {
        // Reset even on failure so no partial text leaks into the next string.
        decoder.initDecoder();
      }
    }
    else
    {
      // blob segment
      --pos;
      segLength = Packer.getBlobHeaderLength(buf, pos);
      try
      {
        blobStream.loadBlock(buf, pos, segLength);
        pos += segLength;
        return blobStream.decodeString(decoder);
      }
      catch (IOException e)
      {
        // pos still moves past the segment before the error is raised.
        pos += segLength;
        SqlState.throwIoError(e);
      }
    }

    decoder.decode(buf, pos, segLength);
    if (b == 0)
    {
      // The terminator was excluded from decoding but must still be consumed.
      segLength += stream.shortStringTerminator ? 2 : 3;
    }

    pos += segLength;

    return decoder.getDecodedString();
  }

  final public int readInt()
  {
    final int approxLength = buf[pos] & 0x1f;
    final int v = Packer.unpackAsciiInt(buf, pos);
    pos += 1 + approxLength;
    return v;
  }

  final public boolean readBoolean()
  {
    // The value is bit 0x40 of a single byte.
    return ((buf[pos++] & 0x40) != 0);
  }

  final public int read(byte[] dst, int off, int nbytes)
  {
    System.arraycopy(buf, pos, dst, off, nbytes);
    pos += nbytes;
    return nbytes;
  }

  final public byte read()
  {
    return buf[pos++];
  }

// ---------------------------------------------------------------------------
//
// UTILITIES
//
// ---------------------------------------------------------------------------

  final void readSQLException() throws SQLException
  {
    // Nothing is consumed unless the current byte is 'B'. The error is stored, not thrown.
    if (buf[pos] != 'B') return;
    pos++;
    // error code, not used
    int value = readInt();
    String reason = readString();
    String sqlState = readString();
    error = new SQLException(reason, sqlState);
  }

  final byte[] growBuffer(int onFailureIncreaseBy)
  {
    final int required = buf.length + onFailureIncreaseBy;
    // Zero or a negative increase returns the buffer unchanged. Only bytes before pos are kept.
    if (onFailureIncreaseBy > 0)
    {
      final byte[] bigger = new byte[buf.length + onFailureIncreaseBy];
      System.arraycopy(buf, 0, bigger, 0, pos);
      buf = bigger;
    }
    return buf;
  }

  void setSuspended(boolean use)
  {
    typed = use;
    
    // columnTypes must be set before enabling. variants may still stay null when no column is
    // temporal.
    if (typed)
    {
      allocVariants(columnTypes);
    }
    else
    {
      variants = null;
    }
  }
  
  private void allocVariants(int[] reallyColumnTypes)
  {
    /**
     * If there are dates/times/timestamps in the result set, the
     * Variants are used as a pool for those types.
     */
    boolean temporals = false;
    for (int i = 0; i < reallyColumnTypes.length && !temporals; i++)
    {
      int dataType = reallyColumnTypes[i];
      temporals = 13 == dataType || 14 == dataType || 15 == dataType;
    }
    if (!temporals)
    {
      // the pool is only allocated if there are
      // dates/times/timestamps in the result set.
      return;
    }

    // allocate one Variant per column
    variants = new Variant[reallyColumnTypes.length];
    for (int i = 0; i < reallyColumnTypes.length; i++)
    {
      int dataType = reallyColumnTypes[i];
      if (13 == dataType || 14 == dataType || 15 == dataType)
      {
        variants[i] = new Variant();
      }
    }
  }

// ---------------------------------------------------------------------------
//
// CONSTRUCTORS
//
// ---------------------------------------------------------------------------

  public StreamBuf(Stream stream)
  {
    // The buffer starts at the stream's configured size.
    buf = new byte[stream.capacity];
    this.stream = stream;
    decoder = new StringDecoder(false);
  }
};
