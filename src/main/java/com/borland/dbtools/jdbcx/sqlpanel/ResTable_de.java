/*
 * German labels and messages for the SQL panel, kept in a positional string array that the
 * constructor assigns to the inherited strings field.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
  /**
   * Every slot keeps its position, the empty ones included, so each entry stays at the index shown
   * in its comment.
   */
  private static final String[] theseStrings = {
    "Zurück",         // 0
    "Weiter",         // 1
    "",         // 2
    "",         // 3
    "{0} wurde erfolgreich ausgeführt",         // 4
    "",         // 5
    "Alarm",         // 6
    "",         // 7
    "SQL-Dateien (*.sql)",         // 8
    "SQL-Anweisung:",         // 9
    "Laden",         // 10
    "SQL laden...",         // 11
    "",         // 12
    "SQL-Anweisung",         // 13
    "SQL",         // 14
    "Ausführen",         // 15
    "",         // 16
    "...",         // 17
  };

  /**
   * All instances share this same static array.
   */
  public ResTable_de() { strings = theseStrings; }

  public static String getId() { return "package com.borland.dbtools.jdbcx.sqlpanel; de res"; }
  /**
   * Returns a literal constant rather than a value computed from the entries.
   */
  public static long   getCRC32() { return 3131288586l; }
  public static final String signature = "";
}
