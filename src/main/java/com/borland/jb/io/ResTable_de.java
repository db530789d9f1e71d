package com.borland.jb.io;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
  private static final String[] theseStrings = {
    /* 00 */ "Siehe Fehlercode {0}: BASE+{1}",
    /* 01 */ "Exception-Kette:",
    /* 02 */ "Es ist eine Kette von 2 oder mehr Exceptions aufgetreten",
    /* 03 */ "Auf ung\u00fcltige Markierung zur\u00fccksetzen"
  };

  public ResTable_de() {
    strings = theseStrings;
  }

  /**
   * Returns the package signature of this class.
   *
   * @return the package signature of this class.
   */
  public static String getId() {
    return "package com.borland.jb.io;"+" de res";
  }

  /**
   * Returns the CRC checksum of this class.
   *
   * @return the CRC checksum of this class.
   */
  public static long getCRC32() {
    return 2705952493L;
  }

  public static final String signature =
    "";
}
