package com.borland.datastore;

/**
 * Encodes strings two bytes a character, high byte first. An encoding that fits the room given
 * is written in place; a longer one is kept and handed out in pieces by _read.
 */
public class StringEncoder {
  private int available;
  private byte[] pending;
  private int readPos;

  /**
   * Encodes s into dest from off, in at most max bytes. Returns false when it was written there,
   * true when it did not fit and is kept for _read. _available() gives its length either way.
   * flag is a mode the callers leave false.
   */
  public boolean encode(String s, byte[] dest, int off, int max, boolean flag) {
    int count = s.length();
    // available is the byte length, always two bytes per character: "ab" gives 4.
    available = 2 * count;
    byte[] b = dest;
    int pos = off;
    // The encoding is written in place only if it fits both max and the room left in dest after
    // off.
    boolean kept = available > Math.min(max, dest.length - off);
    if (kept) {
      b = pending = new byte[available];
      pos = 0;
      readPos = 0;
    }
    else
      pending = null;
    for (int i = 0; i < count; i++) {
      char c = s.charAt(i);
      b[pos++] = (byte) (c >> 8);
      b[pos++] = (byte) c;
    }
    return kept;
  }

  public int _available() {
    return available;
  }

  /**
   * Copies up to len bytes of a kept encoding into b; returns how many, 0 at its end.
   */
  public int _read(byte[] b, int off, int len) {
    if (pending == null)
      return 0;
    // n becomes 0 once the kept bytes are all handed out.
    int n = Math.min(len, pending.length - readPos);
    System.arraycopy(pending, readPos, b, off, n);
    readPos += n;
    return n;
  }
}
