package com.borland.jb.util;

/**
 * The hexadecimal digits, indexed by their value.
 */
public class Hex {
  /**
   * Indices run 0 to 15; chars[10] is 'A' and chars[15] is 'F'.
   */
  public static final char[] chars = "0123456789ABCDEF".toCharArray();
}
