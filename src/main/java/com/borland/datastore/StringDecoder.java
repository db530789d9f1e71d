package com.borland.datastore;

/**
 * Decodes what StringEncoder wrote. The bytes of several decode calls make one string, which
 * getDecodedString returns; the decoder then starts over.
 */
public class StringDecoder {
  private final boolean intern;
  private byte[] bytes = new byte[128];
  private int length;

  /**
   * intern makes the decoded strings canonical (String.intern).
   */
  public StringDecoder(boolean intern) {
    this.intern = intern;
  }

  public void decode(byte[] b, int off, int len) {
    if (length + len > bytes.length) {
      // The buffer at least doubles, or grows to exactly what is needed if that is more.
      byte[] grown = new byte[Math.max(2 * bytes.length, length + len)];
      System.arraycopy(bytes, 0, grown, 0, length);
      bytes = grown;
    }
    System.arraycopy(b, off, bytes, length, len);
    length += len;
  }

  public String getDecodedString() {
    // Two bytes make one character, high byte first; an odd trailing byte is dropped. 0x00 0x41
    // gives 'A'.
    char[] chars = new char[length / 2];
    for (int i = 0; i < chars.length; i++)
      chars[i] = (char) (((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff));
    // The buffer is reset before returning, so the next decode starts a new string.
    initDecoder();
    String s = new String(chars);
    return intern ? s.intern() : s;
  }

  public void initDecoder() {
    length = 0;
  }
}
