/*
 * Holds two German entries, a blank one and a column label with a {0} slot, which the constructor
 * installs into the inherited strings field.
 */
package com.borland.dbtools.jdbcx.blobviewer;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
  private static final String[] theseStrings = {
      "",
      "Spalte: {0}",
      };

  public ResTable_de() {
    strings = theseStrings;
  }

  public static String getId() {
    return "package com.borland.dbtools.jdbcx.blobviewer; de res";
  }

  public static long getCRC32() {
    return 2894063419L;
  }

  public final static String signature
      = "";
}
