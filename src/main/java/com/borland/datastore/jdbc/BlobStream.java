/*
 * Reads a blob as an InputStream by fetching blocks over a shared Stream channel. loadBlock must
 * run first: it creates streamBuf, copies the blob descriptor into a 14-byte buffer and reads the
 * blob's total length from it. fetchBlock sends request 20 with the blob id, adds the offset and
 * descriptor on the first fetch after opening, and adds each reply's byte count to consumed. close
 * sends request 21. Channel writes are synchronized on the channel.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Packer;
import com.borland.datastore.StringDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class BlobStream extends InputStream {
  private final Stream channel;
  private StreamBuf streamBuf;

  private boolean closed;
  private int blobId, position, offset;
  private int blockLength, consumed;

  private boolean opened;
  private byte[] buffer;

  /**
   * Drains every remaining block into the decoder, fetching as it goes, then decodes the last one;
   * the finally block resets the decoder even after an I/O error.
   */
  final String decodeString(StringDecoder d) throws IOException {
    try {
      while (consumed < blockLength) {
        streamBuf.decode(d);
        fetchBlock();
      }
      streamBuf.decode(d);

      return d.getDecodedString();
    }
    finally {
      d.initDecoder();
    }
  }

  /**
   * An SQLException from the channel becomes an IOException; a reply with request code 66 carries
   * an error message, which is thrown.
   */
  private final void readReply() throws IOException {
     try {
       channel.request(streamBuf);
     } catch (SQLException ex) {
       throw new IOException(ex.getMessage());
     }

     if (streamBuf.request == 66) {
       try {
         throw new IOException(streamBuf.readString());
       } catch (SQLException ex) {
         throw new IOException(ex.getMessage());
       }
     }
  }

  private final void fetchBlock() throws IOException {
    synchronized (channel) {
      channel.writeReq((byte) 20);
      channel.writeInt(blobId);
      channel.writeInt(position);
      channel.writeBoolean(opened);
      if (!opened) {
        channel.writeInt(offset);
        channel.write(buffer, 0, buffer.length);
      }
      channel.send(streamBuf);
    }

    readReply();
    opened = true;
    consumed += streamBuf.remaining();
  }

  public void close() {
    synchronized (channel) {
      if (opened) {
        channel.writeReq((byte) 21);
        channel.writeInt(blobId);
        channel.send();
        opened = false;
        closed = true;
      }
    }
  }

  public int available() throws IOException {
    // Bytes not yet fetched plus bytes still buffered.
    return (blockLength - consumed) + streamBuf.remaining();
  }

  /**
   * With 10 bytes buffered and 30 unfetched, skip(100) drops the 10, finds 90 is more than the 30
   * left, marks everything consumed and returns 40 without fetching.
   */
  public long skip(long n) throws IOException {
    if (closed)
      throw new IOException(Res.bundle.getString(0));

    long count = n;
    int bytes = streamBuf.remaining();
    while (count > 0 && count >= bytes) {
      count -= bytes;

      streamBuf.skipBytes(bytes);
      bytes = blockLength - consumed;
      if (count > bytes) {
        count -= bytes;
        consumed = blockLength;

        return n - count;
      }

      // the buffer is drained, so the next block is needed to go on
      if (count > 0)
        fetchBlock();

      bytes = streamBuf.remaining();
    }

    if (count > 0)
      streamBuf.skipBytes((int) count);

    return n;
  }

  /**
   * With 3 bytes buffered and length 10, the loop copies 3 and fetches a block, the final read
   * copies 7, and 10 is returned.
   */
  public int read(byte data[], int offset, int length) throws IOException {
    if (closed)
      throw new IOException(Res.bundle.getString(0));

    // in no case read more bytes than availible
    if (length > available()) {
      length = available();

      // return at once if no bytes are to be returned
      if (length == 0)
       return -1;
    }
    if (length == 0) return 0;
    int remain = offset, end = offset + length;

    // read from buffer as many bytes as possible
    while (streamBuf.remaining() < end - offset) {
      offset += streamBuf.read(data, offset, streamBuf.remaining());
      fetchBlock();
    }

    if (offset < end)
      offset += streamBuf.read(data, offset, end - offset);
    return length - (end - offset);
  }

  public int read() throws IOException {
    if (closed)
      throw new IOException(Res.bundle.getString(0));

    if (streamBuf.remaining() == 0) {
      if (available() == 0) return -1;
      fetchBlock();
    }

    // mask off sign-extended bits
    return streamBuf.read() & 0xff;
  }

  /**
   * Closing makes the next fetch send the new offset, which goes out only while opened is false.
   */
  final void setOffset(int offset) {
    if (opened)
      close();

    this.offset = offset;
  }

  /**
   * length must not exceed 14, or arraycopy throws.
   */
  final void loadBlock(byte[] data, int offset, int length) {
    if (streamBuf == null) {
      buffer = new byte[14];
      streamBuf = new StreamBuf(channel);
    }
    if (opened)
      close();

    System.arraycopy(data, offset, buffer, 0, length);
    // drops what is left of the previous blob's block
    streamBuf.pos = streamBuf.base + streamBuf.end;
    blockLength = Packer.getBlobLength(buffer, 0);
    consumed = 0;
    position = 0;
    closed = false;
  }

  BlobStream(Stream ch, int sId) {
    channel = ch;
    blobId = sId;
  }
}
