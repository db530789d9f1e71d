/*
 * German error messages for connection pooling and XA transactions, kept in one static array that
 * the constructor assigns to the inherited strings field.
 */
package com.borland.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de
    extends StringArrayResourceBundle {
  public ResTable_de() {
    strings = theseStrings;
  }

  /**
   * All five entries are fixed text with no placeholders; removing one would shift the index of
   * every later entry.
   */
  private static final String[] theseStrings = { // de
      "XA-Transaktion, die mit dieser Verbindung begonnen wurde, muss mit Commit oder Rollback abgeschlossen werden", // 0
      "Es kann keine Pooled-Verbindung erstellt werden", // 1
      "Bei globalen Transaktionen muss XAResource für Commit/Rollback verwendet werden", // 2
      "Zu viele Verbindungen geöffnet", // 3
      "Eigenschaft Factory wurde nicht gesetzt" // 4
  };

  public static String getId() {
    return "package com.borland.javax.sql; de res";
  }

  public static long getCRC32() {
    return 1857031510L;
  }

  public static final String signature = "";
}
