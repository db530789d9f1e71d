/*
 * Supplies the German text for the JDBC explorer's menus, usage line and messages as one fixed
 * string array. A StringArrayResourceBundle subclass installs that array when it is constructed.
 * The static getId and getCRC32 methods only return constants, and no state changes after
 * construction.
 */
package com.borland.dbtools.jdbcx;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
  /**
   * Entries carry no keys, so only their position tells them apart; inserting or removing one
   * shifts every later entry.
   */
  private static final String[] theseStrings = {
      "L\u00f6schen...",
      "",
      "Damit das Datenmengen-Tutorium funktioniert, muss eine entsprechende ODBC-Quelle angelegt werden. Dies sollte der ODBC-Administrator tun. Sie k\u00f6nnen auch neue Datenbank-URLs mit Datei|Neu definieren.",
      "",
      "\u00dcbernehmen",
      "Alarm",
      "",
      "Symbolleiste",
      "",
      "",
      "",
      "",
      "",
      "JDBC-Explorer",
      "",
      "",
      "",
      "",
      "Abbrechen",
      "Datei",
      "Schlie\u00dfen",
      "Statusleiste",
      "Optionen...",
      "",
      "",
      "",
      "",
      "",
      "Ansicht",
      "Blob-Explorer",
      "Hilfe",
      "Es sind keine Datenbank-URLs definiert. W\u00e4hlen Sie Datei|Neu, um eine neue Datenbank-URL anzulegen.",
      "Aktualisieren",
      "Syntax: JdbcExplorer [-h=hilfeverzeichnis] [-ui=windows|motif|metal] [-?]",
      "",
      "Beenden",
      "Inhalt",
      "Info \u00fcber JDBC-Explorer",
      "",
      "Speichern",
      "\u00d6ffnen...",
      "\u00c4nderungen speichern?",
      "Tabelle erzeugen...",
      "",
      "Info..."
  };

  public ResTable_de() {
    // Each instance points the inherited strings field at this same static array, not at a copy.
    strings = theseStrings;
  }

  public static String getId() {
    return "package com.borland.dbtools.jdbcx; de res";
  }

  public static long getCRC32() {
    return 2861202673L;
  }

  public final static String signature
      = "";
}
