/*
 * Provides English labels for the JDBC monitor dialog, which the constructor installs into the
 * inherited strings field.
 */
package com.borland.jbcl.sql.monitor;

public class ResTable extends Res.Table {
  /**
   * Lookups are by position, so removing the empty entries 1, 3 and 5 would shift every later
   * index.
   */
  private static final String[] theseStrings =  {
    /* 00 */    "Enable log output",
    /* 01 */    "",
    /* 02 */    "Save to File",
    /* 03 */    "",
    /* 04 */    "Clear log",
    /* 05 */    "",
    /* 06 */    "Save output to file",
    /* 07 */    "JDBC Monitor Dialog"
  };

  public ResTable() {
    strings = theseStrings;
  }
  public static String getId() {
    return "package com.borland.jbcl.sql.monitor; "+" res";
  }
  public static long getCRC32(){return 2466225959L;}
  public static final String signature = "";
}
