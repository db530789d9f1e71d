/*
 * Provides a blank entry and German open and close labels as one static array that the constructor
 * assigns to the inherited strings field.
 */
package com.borland.dbtools.jdbcx.dbpopups;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
  private static final String[] theseStrings = {
      "",
      "\u00d6ffnen",
      "Schlie\u00dfen",
      };

  public ResTable_de() {
    strings = theseStrings;
  }

  public static String getId() {
    return "package com.borland.dbtools.jdbcx.dbpopups; de res";
  }

  public static long getCRC32() {
    return 2902343495L;
  }

  public final static String signature
      = "";
}
