/*
 * Provides English messages for this package's look-and-feel and ColorWheel code, which the
 * constructor installs into the inherited strings field.
 */
package com.borland.jbcl.util;

public class ResTable extends Res.Table {
  /**
   * Entry 3 ends in a colon and space, so other text can be appended directly after it.
   */
  private static final String[] theseStrings =  {
  /* 00 */    "Current Look & Feel",
  /* 01 */    "Root component",
  /* 02 */    "ColorWheel increment must be in range (1-255)",
  /* 03 */    "Invalid ColorWheel cycle: "
  };

  public ResTable() {
    strings = theseStrings;
  }
  public static String getId() {
    return "package com.borland.jbcl.util; "+" res";
  }
  public static long getCRC32() {
    return 1201579124L;
  }
  public static final String signature = "";
}
