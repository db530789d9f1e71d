/*
 * Supplies two German message patterns, each with a {0} argument slot, by pointing the inherited
 * strings field of Res.Table at a fixed array in the constructor.
 */
package com.borland.jbcl.control.applet;

public class ResTable_de extends Res.Table {
  private static final String[] theseStrings = {
  /* 00 */    "\u00dcberpr\u00fcfung: {0}",
  /* 01 */    "{0} kann nicht gefunden werden"
  };
  public ResTable_de() {
    super.strings = theseStrings;
  }
  public static String getId(){return "package com.borland.jbcl.control.applet;"+" de res";}

  public static long getCRC32(){return 903102646L;}

  public static final String signature = "";
}
