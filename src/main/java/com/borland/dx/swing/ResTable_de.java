/*
 * German labels for this package's Swing code, installed by the constructor into the inherited
 * strings field.
 */
package com.borland.dx.swing;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de
    extends StringArrayResourceBundle {
  public ResTable_de() {
    strings = theseStrings;
  }

  /**
   * Entry 1 is empty but still holds its slot, so entries 2 and 3 keep their indexes.
   */
  private static final String[] theseStrings = { // de
      "Passwort", // 0
      "", // 1
      "Abbrechen", // 2
      "Benutzername" // 3
  };

  public static String getId() {
    return "package com.borland.dx.swing; de res";
  }

  public static long getCRC32() {
    return 4267104845L;
  }

  public static final String signature = "";
}
