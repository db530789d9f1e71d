/*
 * Prints an optional title, then the len bytes from off as two-digit hex, sixteen to a line, each
 * line led by its offset; the second dump sends this to standard output.
 */
package com.borland.datastore;

import java.io.PrintStream;

/**
 * Prints bytes of a block or log record in hex, 16 to a line.
 */
class BlockLog {

  static void dump(PrintStream out, String title, byte[] b, int off, int len) {
    if (title != null)
      out.println(title);
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < len; i++) {
      if (i % 16 == 0) {
        if (line.length() > 0)
          out.println(line);
        line.setLength(0);
        String o = Integer.toHexString(i);
        // Pads the hex offset to four digits: at i = 16, o is "10", so "0000".substring(2) adds
        // "00", giving "0010".
        line.append("    ").append("0000".substring(Math.min(4, o.length()))).append(o).append(':');
      }
      String h = Integer.toHexString(b[off + i] & 0xff);
      line.append(h.length() == 1 ? " 0" : " ").append(h);
    }
    if (line.length() > 0)
      out.println(line);
  }

  static void dump(String title, byte[] b, int off, int len) {
    dump(System.out, title, b, off, len);
  }
}
