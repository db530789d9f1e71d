package com.borland.datastore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads up to its capacity ahead from another stream, so a writer knows whether the whole
 * stream fits in the room it has before it writes any of it.
 */
public class ReadAheadInputStream extends InputStream {
  private byte[] ahead;
  private int pos;
  private int count;
  private InputStream in;

  public ReadAheadInputStream(int capacity) {
    // A negative capacity counts as zero: nothing is read ahead and every read goes to the stream.
    ahead = new byte[capacity < 0 ? 0 : capacity];
  }

  /**
   * Reads ahead from in; returns the number of bytes read ahead, which is the capacity when
   * the stream holds that many or more.
   */
  public int setInputStream(InputStream in) throws IOException {
    this.in = in;
    pos = 0;
    count = 0;
    while (count < ahead.length) {
      // read may return fewer bytes than asked for, so the loop goes on until the buffer is full
      // or the stream ends.
      int n = in.read(ahead, count, ahead.length - count);
      if (n < 0)
        break;
      count += n;
    }
    // Less than the capacity means the whole stream is now held ahead.
    return count;
  }

  public int read() throws IOException {
    if (pos < count)
      return ahead[pos++] & 0xff;
    // Once the bytes held ahead are used up, reads go straight to the stream.
    return in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    // Returns 0 for a non-positive len without touching the stream.
    if (len <= 0)
      return 0;
    if (pos < count) {
      // A read never spans the bytes held ahead and the stream; it returns only the bytes held
      // ahead.
      int n = Math.min(len, count - pos);
      System.arraycopy(ahead, pos, b, off, n);
      pos += n;
      return n;
    }
    return in.read(b, off, len);
  }

  public void close() throws IOException {
    in.close();
  }
}
