package com.borland.datastore.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A character value as a stream: type 256 is an ASCII stream (one byte a character), 512 a
 * Unicode stream (two bytes a character, high byte first).
 */
class ConvStream extends InputStream {
  private int type;
  private InputStream in;

  /**
   * The whole value is encoded into bytes at once; the third argument is not used.
   */
  ConvStream(int type, String value, Object unused) {
    this.type = type;
    in = new ByteArrayInputStream(value.getBytes(charset(type)));
  }

  ConvStream(int type, InputStream in) {
    this.type = type;
    this.in = in;
  }

  /**
   * Type 512 uses UTF-16BE, two bytes a character. Any other type uses ISO-8859-1, where
   * characters above 255 become '?'.
   */
  private static Charset charset(int type) {
    return type == 512 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1;
  }

  /**
   * Reads the rest of the stream as characters of this stream's type.
   */
  String convertToString() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    int n;
    while ((n = in.read(chunk, 0, chunk.length)) > 0)
      bytes.write(chunk, 0, n);
    // Decoding once at the end keeps a two-byte character intact when a chunk boundary splits it.
    return new String(bytes.toByteArray(), charset(type));
  }

  public int read() throws IOException {
    return in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
  }

  public int available() throws IOException {
    return in.available();
  }

  public void close() throws IOException {
    in.close();
  }
}
