/*
 * Frames requests to a database server and reads its replies over one socket connection. Outgoing
 * values go into a growable byte buffer, where each request starts with a 5-byte header (marker
 * byte and total length), a request code and the connection handle. Typed writers append values
 * there, and send flushes the buffer. Callers waiting for replies queue their StreamBuf objects in
 * send order. Whichever thread holds the input stream reads packets one by one and hands each to
 * the oldest queued buffer, carrying any bytes read past a packet into the next one.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.DateTimeUtil;
import com.borland.datastore.Packer;
import com.borland.datastore.ReadAheadInputStream;
import com.borland.datastore.StringEncoder;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class Stream
{
  /**
   * Handle the server assigns in the handshake; writeReq puts it after the code of every request.
   */
  public int conHandle;
  /**
   * Guards the headBuf/tailBuf queue, which both senders and the reading thread change.
   */
  private Object lock = new Object();
  /**
   * Bytes read past the end of one packet: their count, their start in the pending array, and that
   * array. readPacket consumes them first.
   */
  private int pendingCount;
  private int pendingOffset;
  private byte[] pending;
  /**
   * Tail and head of a doubly linked queue of buffers waiting for replies, oldest at the head.
   */
  private StreamBuf tailBuf;
  private StreamBuf headBuf;
  /**
   * Passed to DateTimeUtil when dates, times and timestamps are turned into longs;
   * setServerVersion sets it to 1, 2 or 3.
   */
  int level;
  boolean legacyProtocol;
  boolean shortStringTerminator;
  /**
   * Set to the starting buffer size and not changed anywhere in this class.
   */
  int capacity;
  int serverVersion;
  private StringEncoder encoder;
  /**
   * Offset in outBuf of the header of the request being written; finishSignature fills that header
   * in later.
   */
  private int sigPos;
  /**
   * Next free byte in outBuf, which also counts the unsent bytes.
   */
  private int writePos;
  private byte[] outBuf;
  private OutputStream out;
  private InputStream in;
  private Socket socket;
  // Signature the server sends at the start of a connection
  static final byte[] MAGIC =
  {
    -77, -40, 15, -15
  };

  /**
   * Equals the 5 header bytes, 1 request code and up to 5 bytes of handle that writeReq reserves.
   */
  private static final int RESERVE_BYTES = 11;

  /**
   * Reads the server's first packet and checks the signature and protocol version 5. On any
   * mismatch or I/O error it closes the connection before throwing.
   */
  final void handshake(StreamBuf buf)
    throws SQLException
  {
    try
    {
      append(buf);

      // With buf queued first, the packet is read into buf when no other buffer is waiting. The
      // boolean result is not checked here.
      hasPacket();

      byte[] signature = new byte[MAGIC.length];
      buf.read(signature, 0, signature.length);

      // Any byte differing from MAGIC closes the socket and ends in a protocol error.
      for (int i = 0; i < MAGIC.length; i++)
      {
        if (MAGIC[i] != signature[i])
        {
          close();
          SqlState.throwProtocolError();
        }
      }

      int version = buf.readFixedInt();
      if (version != 5)
      {
        close();
        SqlState.throwVersionMismatch(version, 5);
      }
      // Kept for writeReq, which sends it with every later request.
      this.conHandle = buf.readFixedInt();
    }
    catch (IOException e)
    {
      close();
      SqlState.throwIoError(e);
    }
  }

  /**
   * Blocks until the reply for buf has arrived, rethrowing any SQLException the server sent with
   * it.
   */
  public final void request(StreamBuf buf)
    throws SQLException
  {
    // A buffer filled earlier by another thread's read skips the lock entirely.
    if (buf.waiting)
    {
      // Only one thread reads the socket at a time. That thread may fill other threads' buffers on
      // the way, because readNext delivers each packet to the queue head, not necessarily to buf.
      synchronized (this.in)
      {
        try
        {
          // A stream that ends before buf's reply arrives counts as a protocol error.
          while (buf.waiting) {
            if (!readNext())
              SqlState.throwProtocolError();
          }
          // The error is cleared before it is thrown so that a reused buffer does not report it
          // again.
          SQLException error = buf.error;
          if (error != null)
          {
            buf.error = null;
            throw error;
          }
        }
        catch (IOException e)
        {
          SqlState.throwIoError(e);
        }
      }
    }
  }

  /**
   * Waits for the next packet into buf: the server's read loop.
   */
  final void receive(StreamBuf buf)
    throws SQLException
  {
    append(buf);
    request(buf);
  }

  /**
   * Sends all pending output, then queues buf for the reply. Replies are matched by queue
   * position, so buffers must be queued in the order their requests go out.
   */
  public final void send(StreamBuf buf)
  {
    send();
    append(buf);
  }

  /**
   * Removes and returns the oldest waiting buffer; the caller must ensure the queue is not empty.
   */
  private StreamBuf takeHead()
  {
    synchronized (this.lock)
    {
      StreamBuf head = this.headBuf;
      if (this.headBuf.next != null)
      {
        this.headBuf = this.headBuf.next;
        this.headBuf.prev = null;
      }
      else
      {
        // Taking the last buffer empties the queue at both ends.
        this.tailBuf = (this.headBuf = null);
      }

      head.next = null;
      return head;
    }
  }

  /**
   * Queues buf at the tail and marks it as waiting until readPacket fills it.
   */
  final void append(StreamBuf buf)
  {
    synchronized (this.lock)
    {
      buf.prev = this.tailBuf;
      if (this.tailBuf != null)
        this.tailBuf.next = buf;
      else
        this.headBuf = buf;
      this.tailBuf = buf;
      buf.waiting = true;
    }
  }

  /**
   * Reads one complete packet into the head buffer and returns it, or returns null at end of
   * stream. The packet starts with byte -73 and a 4-byte length that includes these 5 header
   * bytes.
   */
  final StreamBuf readPacket()
    throws IOException, SQLException
  {
    StreamBuf buf = takeHead();
    int i = 0;
    int j;
    byte[] data = buf.buf;
    buf.pos = 0;

    // Bytes of the next packet that were read along with the previous one
    if (this.pending != null)
    {
      // When the leftover bytes already sit in this same array and hold a whole packet, it is
      // parsed in place. For example, 20 leftover bytes whose header gives length 18 need no copy
      // and no socket read.
      if ((this.pending == data) && (this.pendingCount > 5) && (Packer.unpackInt(this.pending, this.pendingOffset + 1) <= this.pendingCount))
      {
        buf.pos = this.pendingOffset;
      }
      else
      {
        // Otherwise the leftover bytes are copied to the start of the buffer, calling growBuffer
        // first if they exceed its size.
        if (this.pendingCount > data.length)
          data = buf.growBuffer(this.pendingCount);
        System.arraycopy(this.pending, this.pendingOffset, data, 0, this.pendingCount);
      }

      i = this.pendingCount;
      this.pending = null;
    }

    // Reads until at least the 5 header bytes are present; more may arrive.
    while (i < 5)
    {
      j = fill(data, i, data.length - i);
      if (j < 0)
        return null;
      i += j;
    }

    buf.start = buf.pos;
    // -73 is the same marker finishSignature writes on outgoing requests.
    if (data[(buf.pos++)] != -73)
      throw new IOException(Res.bundle.getString(29));

    j = buf.readFixedInt();
    if (j < 5)
      throw new IOException(Res.bundle.getString(29));
    // buf.pos is set to the count of bytes read so far around the growBuffer call and then to 5,
    // just past the header.
    if (j > data.length)
    {
      buf.pos = i;
      data = buf.growBuffer(j - data.length);
      buf.pos = 5;
    }

    while (i < j)
    {
      int k = fill(data, i, data.length - i);
      if (k < 0)
        return null;
      i += k;
    }

    // Extra bytes belong to the next packet. For example, 120 bytes read for a 100-byte packet
    // leave 20 pending, starting 100 bytes after the packet's start.
    if (i > j)
    {
      this.pending = data;
      this.pendingOffset = (buf.pos - 5 + j);
      this.pendingCount = (i - j);
    }

    buf.length = j;
    buf.begin();
    buf.waiting = false;

    return buf;
  }

  /**
   * Returns the result of one read, which is the byte count or a non-positive end result.
   */
  final int fill(byte[] data, int offset, int length)
    throws IOException
  {
    int i = 0;
    while (true)
    {
      try
      {
        int j = this.in.read(data, offset, length);
        if (j > 0)
          i += j;
        else if (i == 0)
          i = j;
      }
      catch (InterruptedIOException e)
      {
        // A read interrupted by a timeout is retried instead of failing, while at least one byte
        // of length remains.
        if (e.bytesTransferred < 0)
          continue;
        length -= e.bytesTransferred;
        if (length >= 1)
          continue;
      }

      return i;
    }
  }

  /**
   * Reads the next packet for the queue head and decodes its error, or else its request code and
   * pending count. Returns false only at end of stream.
   */
  final boolean readNext()
    throws IOException, SQLException
  {
    StreamBuf buf = readPacket();
    if (buf != null)
    {
      buf.readSQLException();
      if (buf.error == null)
      {
        buf.request = buf.read();
        buf.pending = buf.readInt();
      }
      return true;
    }

    return false;
  }

  final boolean hasPacket()
    throws IOException, SQLException
  {
    return readPacket() != null;
  }

  /**
   * Writes a Variant by its type code, using the matching typed writer. Codes 8 and 9, and codes
   * not listed, write nothing.
   */
  final void writeVariant(StreamBuf buf, Variant variant)
    throws SQLException
  {
    switch (variant.getType())
    {
    // Both null codes are written as the single byte 128, unlike writeNull, which writes -64.
    case 0:
    case 1:
      write(128);
      break;
    case 2:
      writeByte(variant.getByte());
      break;
    case 3:
      writeShort(variant.getShort());
      break;
    case 4:
      writeInt(variant.getInt());
      break;
    case 5:
      writeLong(variant.getLong());
      break;
    case 6:
      writeFloat(variant.getFloat());
      break;
    case 7:
      writeDouble(variant.getDouble());
      break;
    case 10:
      writeBigDecimal(variant.getBigDecimal());
      break;
    case 11:
      writeBoolean(variant.getBoolean());
      break;
    case 12:
    case 18:
      writeInputStream(buf, variant.getInputStream());
      break;
    case 13:
      writeDate(variant.getDate(), null);
      break;
    case 14:
      writeTime(variant.getTime(), null);
      break;
    case 15:
      writeTimestamp(variant.getTimestamp(), null);
      break;
    case 16:
      writeString(buf, variant.getString(), true);
      break;
    case 17:
      writeObject(buf, variant.getObject());
      break;
    case 8:
    case 9:
    }
  }

  /**
   * Serializes value with Java object serialization and sends the bytes as a binary stream value,
   * so large objects may be sent in chunks.
   */
  final void writeObject(StreamBuf buf, Object value)
    throws SQLException
  {
    try
    {
      // The byte array starts at the buffer's free space, a size guess only; ByteArrayOutputStream
      // grows past it.
      int i = this.outBuf.length - this.writePos;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(i);
      ObjectOutputStream objectOut = new ObjectOutputStream(bytes);
      objectOut.writeObject(value);
      objectOut.close();
      writeInputStream(buf, new ByteArrayInputStream(bytes.toByteArray()));
    }
    catch (IOException e)
    {
      SqlState.throwIoError(e);
    }
  }

  /**
   * Writes a tag byte, the timestamp as a long, and the nanoseconds when they are nonzero. The tag
   * is 32 plus the byte count that follows.
   */
  final void writeTimestamp(Timestamp timestamp, Calendar calendar)
  {
    if (timestamp == null)
    {
      writeNull();
    }
    else
    {
      // 14 = 1 tag + up to 9 for the long + 4 for nanos. Reserving all of it up front keeps
      // writeLong from calling makeRoom, which could shift the buffer and make the saved tag
      // offset i point at the wrong byte.
      if (this.writePos + 14 > this.outBuf.length)
        makeRoom(14);
      int i = this.writePos++;
      long l = DateTimeUtil.getTimestampAsLong(timestamp, this.level, calendar);
      int j = timestamp.getNanos();

      writeLong(l);

      if (j != 0)
      {
        Packer.packInt(this.outBuf, this.writePos, j);
        this.writePos += 4;
      }
      // For example, a long packed in 9 bytes plus 4 nanosecond bytes gives tag 32 + 13 = 45.
      this.outBuf[i] = (byte)(32 + (this.writePos - i - 1));
    }
  }

  final void writeTime(Time time, Calendar calendar)
  {
    if (time == null)
      writeNull();
    else
      writeLong(DateTimeUtil.getTimeAsLong(time, this.level, calendar));
  }

  final void writeDate(Date date, Calendar calendar)
  {
    if (date == null)
      writeNull();
    else
      writeLong(DateTimeUtil.getDateAsLong(date, this.level, calendar));
  }

  /**
   * Writes a binary stream whole with a length header when it fits in the free space. Otherwise it
   * is sent as request-22 chunks.
   */
  public final void writeInputStream(StreamBuf buf, InputStream stream)
    throws SQLException
  {
    try
    {
      // Rewinds streams that support it so a value written before is sent from its start; a stream
      // that cannot reset is read from where it is.
      stream.reset();
    }
    catch (IOException e)
    {
    }

    try
    {
      int j = this.outBuf.length - this.writePos;
      ReadAheadInputStream ahead = new ReadAheadInputStream(j);
      int i = ahead.setInputStream(stream);
      // Data plus a 3-byte header would not fit: byte 72 opens a chunk sequence. Each chunk is a
      // header byte, 0 for data or -1 for the end, followed by as many bytes as fill the buffer.
      if (j < i + 3)
      {
        // Too large for the buffer: send in chunks, each prefixed by a marker byte
        this.outBuf[(this.writePos++)] = 72;

        int k = 0;
        do
        {
          int m = this.writePos;
          int n = this.outBuf.length - ++this.writePos;

          // Fills the rest of the buffer, stopping early only at end of stream.
          while (n > 0)
          {
            k = ahead.read(this.outBuf, this.writePos, n);
            if (k < 0)
              break;
            this.writePos += k;
            n -= k;
          }

          // the last chunk is empty, as for strings, so values may follow it
          if (k < 0 && this.writePos == m + 1)
          {
            this.outBuf[m] = -1;
            return;
          }

          // A full chunk is sent at once, and writeReq starts a new request 22 to carry the next
          // chunk.
          this.outBuf[m] = 0;
          send();
          writeReq((byte)22);
        }
        while (true);
      }

      if (i < 0)
        i = 0;
      // Up to 31 bytes use one header byte, 32 + length. Longer data uses 16 and a 2-byte
      // big-endian length, so 200 bytes give 16, 0, 200.
      if (31 >= i)
        this.outBuf[(this.writePos++)] = (byte)(32 + i);
      else
      {
        this.outBuf[(this.writePos++)] = 16;
        this.outBuf[(this.writePos++)] = (byte)(i >> 8 & 0xFF);
        this.outBuf[(this.writePos++)] = (byte)(i & 0xFF);
      }
      ahead.read(this.outBuf, this.writePos, i);
      this.writePos += i;
    }
    catch (IOException e)
    {
      SqlState.throwIoError(e);
    }
  }

  /**
   * Reads from stream once into the free buffer space, which may leave it partly filled. An
   * end-of-stream result adds nothing.
   */
  final void readFromStream(InputStream stream)
    throws IOException
  {
    int i = this.outBuf.length - this.writePos;
    i = stream.read(this.outBuf, this.writePos, i);
    if (i > 0)
      this.writePos += i;
  }

  /**
   * Writes a string with the same length headers as writeInputStream. Strings that do not fit are
   * either rejected or, with allowChunks, sent in chunks.
   */
  final void writeString(StreamBuf buf, String value, boolean allowChunks)
    throws SQLException
  {
    if (value == null)
    {
      writeNull();
    }
    else
    {
      int k;
      int i = this.outBuf.length - this.writePos;
      // Guesses the header size from the character count before encoding. Encoded bytes are placed
      // after that gap.
      int j = value.length() > 31 ? 3 : 1;
      boolean encoded = this.encoder.encode(value, this.outBuf, this.writePos + j, i - j, false);
      k = this.encoder._available();
      // A false result from encode is taken to mean the bytes are already in outBuf. A true result
      // leaves them in the encoder to be copied with _read.
      if (i < k + j)
      {
        if (!allowChunks)
          SqlState.throwStringTooLong(value);
        this.outBuf[(this.writePos++)] = 72;
        int n = 0;
        do
        {
          int m = this.writePos;
          int i1 = this.outBuf.length - ++this.writePos;
          int i2;
          if (i1 > 0)
          {
            i2 = 0;
            while (i1 > 0)
            {
              n = this.encoder._read(this.outBuf, this.writePos, i1);
              if (n < 1)
                break;
              i2 += n;
              i1 -= n;
              this.writePos += n;
            }

            if (i2 == 0)
            {
              this.outBuf[m] = -1;
              return;
            }
          }
          this.outBuf[m] = 0;
          // Unlike writeInputStream, each chunk waits for the server's reply on buf before the
          // next request 22 starts.
          send(buf);
          request(buf);
          writeReq((byte)22);
        }
        while (true);
      }

      if (31 >= k)
        this.outBuf[(this.writePos++)] = (byte)(32 + k);
      else
      {
        // Bytes written in place after a 1-byte gap are moved 2 bytes right when their length
        // needs the 3-byte header.
        if ((!encoded) && (j == 1))
          System.arraycopy(this.outBuf, this.writePos + j, this.outBuf, this.writePos + 3, k);

        this.outBuf[(this.writePos++)] = 16;
        this.outBuf[(this.writePos++)] = (byte)(k >> 8 & 0xFF);
        this.outBuf[(this.writePos++)] = (byte)(k & 0xFF);
      }

      if (encoded)
        this.encoder._read(this.outBuf, this.writePos, k);
      this.writePos += k;
    }
  }

  /**
   * Null marker -64, also used by writeBigDecimal.
   */
  private final void writeNull()
  {
    if (this.writePos >= this.outBuf.length)
      makeRoom(1);
    this.outBuf[(this.writePos++)] = -64;
  }

  final void writeString(StreamBuf buf, String value)
    throws SQLException
  {
    writeString(buf, value, false);
  }

  public final void writeStringNoEx(StreamBuf buf, String value)
  {
    try
    {
      writeString(buf, value, false);
    }
    catch (SQLException e)
    {
    }
  }

  public final void writeBoolean(boolean value)
  {
    if (this.writePos >= this.outBuf.length)
      makeRoom(1);
    // false is written as 32 and true as 96.
    this.outBuf[(this.writePos++)] = (byte)(32 + (value ? 64 : 0));
  }

  final void writeDouble(double value)
  {
    if (this.writePos + 9 > this.outBuf.length)
      makeRoom(9);
    this.writePos += Packer.packDouble(this.outBuf, this.writePos, value, false);
  }

  final void writeFloat(float value)
  {
    if (this.writePos + 5 > this.outBuf.length)
      makeRoom(5);
    this.writePos += Packer.packFloat(this.outBuf, this.writePos, value, false);
  }

  /**
   * Reserves 32 bytes up front for the packed decimal or the null marker.
   */
  final void writeBigDecimal(BigDecimal value)
    throws SQLException
  {
    if (this.writePos + 32 > this.outBuf.length)
      makeRoom(32);
    if (value == null) {
      this.outBuf[(this.writePos++)] = -64;
    }
    else {
      this.writePos += Packer.packBigDecimal(this.outBuf, this.writePos, value, 128, 128, value.scale(), true);
    }
  }

  final void writeLong(long value)
  {
    if (this.writePos + 9 > this.outBuf.length)
      makeRoom(9);
    this.writePos += Packer.packAsciiLong(this.outBuf, this.writePos, value, true);
  }

  final void writeShort(short value)
  {
    if (this.writePos + 3 > this.outBuf.length)
      makeRoom(3);
    this.writePos += Packer.packAsciiShort(this.outBuf, this.writePos, value, true);
  }

  /**
   * Reads up to length bytes of a server-side value into data, fetching packets as needed. Returns
   * the count copied, which is less than length when a fetched packet brings no data.
   */
  final int read(StreamBuf buf, int handle, byte[] data, int offset, int length, boolean continued)
    throws IOException
  {
    int i = offset;
    int j = length;
    while (j > 0)
    {
      if ((!continued) || (buf.remaining() == 0))
      {
        if (!continued)
        {
          // Locking on this keeps threads sharing the Stream from interleaving their request bytes
          // in outBuf.
          synchronized (this)
          {
            writeReq((byte)78);
            writeInt(handle);
            send(buf);
          }
        }
        else {
          // In a continued read the server sends more packets without a new request, so buf is
          // just queued again.
          append(buf);
        }

        try
        {
          request(buf);
        }
        catch (SQLException e)
        {
          throw new IOException(e.getMessage());
        }
      }

      continued = true;
      int k = buf.remaining();
      if (k > j)
        k = j;
      j -= k;

      // An empty reply packet ends the read.
      if (k <= 0)
        break;

      System.arraycopy(buf.buf, buf.pos, data, offset, k);
      buf.pos += k;
      offset += k;
    }

    return offset - i;
  }

  /**
   * Sends a stream as a series of request-29 packets, each holding one read's bytes, and flushes
   * when the stream ends.
   */
  final void writeStream(InputStream stream)
    throws SQLException
  {
    while (true)
    {
      // Flushes when fewer than 32 bytes are free so each request has room for data.
      if (this.writePos > this.outBuf.length - 32)
        send();
      // When the stream ends, this last request is sent with no data bytes.
      writeReq((byte)29);
      int i = this.outBuf.length - this.writePos;
      try
      {
        i = stream.read(this.outBuf, this.writePos, i);
        if (i >= 1)
        {
          this.writePos += i;
          continue;
        }
      }
      catch (IOException e)
      {
        SqlState.throwIoError(e);
        continue;
      }

      send();
      return;
    }
  }

  final void writeByte(byte value)
  {
    writeShort((short)value);
  }

  public final void writeInt(int value)
  {
    if (this.writePos + 5 > this.outBuf.length)
      makeRoom(5);
    this.writePos += Packer.packAsciiInt(this.outBuf, this.writePos, value, true);
  }

  final void writeFixedInt(int value)
  {
    if (this.writePos + 4 > this.outBuf.length)
      makeRoom(4);
    Packer.packInt(this.outBuf, this.writePos, value);
    this.writePos += 4;
  }

  /**
   * Copies data in pieces as large as the free space, making room each time the buffer fills.
   */
  public final void write(byte[] data, int offset, int length)
  {
    while (length > 0)
    {
      int i = this.outBuf.length - this.writePos;
      int j = length;
      if (j > i)
        j = i;
      length -= j;
      System.arraycopy(data, offset, this.outBuf, this.writePos, j);
      offset += j;
      this.writePos += j;
      if (this.writePos >= this.outBuf.length)
        makeRoom(length);
    }
  }

  public final void write(int value)
  {
    if (this.writePos >= this.outBuf.length)
      makeRoom(1);
    this.outBuf[(this.writePos++)] = (byte)value;
  }

  /**
   * Frees space by flushing completed requests before sigPos, growing only if that is not enough.
   * This moves the current request's bytes, so buffer offsets saved before the call become stale.
   */
  private final void makeRoom(int needed)
  {
    if (this.sigPos > 0)
    {
      // Flush the completed requests and move the current one to the front
      int i = this.sigPos; int j = this.writePos;
      this.writePos = this.sigPos;
      // For example, with sigPos 6000 and writePos 8000, 6000 bytes go out and the last 2000 move
      // to offset 0, leaving writePos at 2000.
      writeOut(this.sigPos);

      System.arraycopy(this.outBuf, i, this.outBuf, 0, j - i);

      this.sigPos = 0;
      this.writePos = (j - i);
      if (this.writePos + needed > this.outBuf.length)
        grow(needed);
    }
    else
    {
      grow(needed);
    }
  }

  /**
   * I/O failures surface as unchecked RuntimeExceptions carrying only the message.
   */
  private final void writeOut(int length)
  {
    try
    {
      this.out.write(this.outBuf, 0, length);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Completes the current request's header and writes the whole buffer; sigPos is left unchanged.
   */
  public final void send()
  {
    finishSignature();
    writeOut(this.writePos);
    this.writePos = 0;
  }

  /**
   * Writes marker -73 and the request length, header included, at sigPos; readPacket expects this
   * layout on incoming packets.
   */
  private final void finishSignature()
  {
    this.outBuf[this.sigPos] = -73;
    Packer.packInt(this.outBuf, this.sigPos + 1, this.writePos - this.sigPos);
  }

  /**
   * Writes 2 bytes with no room check; the caller must have made room.
   */
  final void writeRawShort(short value)
  {
    Packer.packShort(this.outBuf, this.writePos, value);
    this.writePos += 2;
  }

  final void putShort(short value, int position)
  {
    Packer.packShort(this.outBuf, position, value);
  }

  /**
   * Stores at position the byte count from position to writePos, which includes the 2 length
   * bytes.
   */
  final void putLength(int position)
  {
    Packer.packShort(this.outBuf, position, this.writePos - position);
  }

  /**
   * Skips length bytes for later filling and returns their offset. The offset stays valid only
   * until the next makeRoom.
   */
  final int reserve(int length)
  {
    int i = this.writePos;
    this.writePos += length;
    return i;
  }

  /**
   * Starts a new request with code request. The previous one is completed first, or everything is
   * sent when fewer than 11 bytes are left.
   */
  public final void writeReq(byte request)
  {
    if (this.writePos + 5 + 1 + 5 >= this.outBuf.length)
    {
      send();
    }
    else if (this.writePos != 0)
    {
      finishSignature();
    }
    this.sigPos = this.writePos;
    this.writePos += 5;
    this.outBuf[(this.writePos++)] = request;
    this.writePos += Packer.packAsciiInt(this.outBuf, this.writePos, this.conHandle, true);
  }

  public final void writeSignature()
  {
    this.sigPos = this.writePos;
    this.writePos += 5;
  }

  /**
   * Grows the buffer without flushing, so saved offsets stay valid. It leaves 11 extra bytes for a
   * following request header.
   */
  final void ensureCapacity(int length)
  {
    if (this.writePos + length + 11 > this.outBuf.length)
      grow(this.writePos + length + 11 - this.outBuf.length);
  }

  /**
   * Doubles the buffer, adding needed on top when it exceeds the current size. For example, size
   * 8192 and needed 10000 give 26384. Only the first writePos bytes are copied.
   */
  private final void grow(int needed)
  {
    int i = this.outBuf.length + this.outBuf.length;
    if (needed > this.outBuf.length)
      i += needed;

    byte[] larger = new byte[i];
    System.arraycopy(this.outBuf, 0, larger, 0, this.writePos);
    this.outBuf = larger;
  }

  final int advance(int length)
  {
    this.writePos += length;
    return length;
  }

  final int position()
  {
    return this.writePos;
  }

  final byte[] buffer()
  {
    return this.outBuf;
  }

  public int getPort()
  {
    return this.socket.getPort();
  }

  final InetAddress remoteAddress()
  {
    return this.socket.getInetAddress();
  }

  final String remoteHost()
  {
    return this.socket.getInetAddress().getHostName();
  }

  /**
   * close sets outBuf to null, so this is true only after close.
   */
  final boolean isClosed()
  {
    return this.outBuf == null;
  }

  final void close()
  {
    if (this.out != null)
    {
      try {
        this.out.close();
      } catch (Exception e) {
      }
    }
    if (this.in != null)
    {
      try {
        this.in.close();
      } catch (Exception e) {
      }
    }
    if (this.socket != null)
    {
      try {
        this.socket.close();
      } catch (Exception e) {
      }
    }
    this.socket = null;
    this.in = null;
    this.out = null;
    this.outBuf = null;
    this.encoder = null;
  }

  /**
   * Versions below 14 select the legacy protocol. Level is 3 from 655360 up, 2 from 327680 up,
   * else 1, so 400000 gives level 2.
   */
  void setServerVersion(int version)
  {
    this.serverVersion = version;
    this.legacyProtocol = (version < 14);
    this.level = (version >= 655360 ? 3 : version >= 327680 ? 2 : 1);
  }

  /**
   * Disables Nagle's algorithm so small requests leave at once, and starts with an 8192-byte
   * output buffer.
   */
  Stream(Socket socket)
    throws IOException
  {
    this.socket = socket;
    socket.setTcpNoDelay(true);
    this.in = socket.getInputStream();
    this.out = socket.getOutputStream();
    this.outBuf = new byte[8192];
    this.capacity = 8192;
    this.encoder = new StringEncoder();
  }
}
