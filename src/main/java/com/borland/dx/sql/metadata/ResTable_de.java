/*
 * German message strings for this package; the constructor points the inherited strings field at
 * one shared static array.
 */
package com.borland.dx.sql.metadata;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de
    extends StringArrayResourceBundle {
  public ResTable_de() {
    strings = theseStrings;
  }

  /**
   * Each entry's array position is its index, as the trailing numbers show; entry 1 holds
   * placeholders {0} and {1}.
   */
  private static final String[] theseStrings = { // de
      "Ungültiger Typ Fieldlist: Muss int[], Object[] oder Enumeration sein.", // 0
      "Spaltentyp {0} wird von Datenbank {1} nicht unterstützt.", // 1
      "Für den aktuellen Datenbankdialekt ist das Erstellen von Tabellen nicht implementiert." // 2
  };

  public static String getId() {
    return "package com.borland.dx.sql.metadata; de res";
  }

  public static long getCRC32() {
    return 3449816711L;
  }

  public static final String signature = "";
}
