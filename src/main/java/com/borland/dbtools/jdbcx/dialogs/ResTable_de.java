/*
 * Holds German text for connection and setup dialogs, such as driver definitions, URL building,
 * host and port fields, load options, login and SQL editing prompts. The constructor assigns one
 * static array to the inherited strings field. The getId and getCRC32 methods return constants
 * without touching instance state.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
  /**
   * Entries are told apart only by their position. The array mixes labels, short options and long
   * explanatory paragraphs, and some strings such as "Treiber:" appear more than once as separate
   * slots.
   */
  private static final String[] theseStrings = {
      "Beispiel-URL:",
      "Aktualisierbare Abfragen anfordern",
      "Oracle-Setup",
      "URL f\u00fcr Oracle erzeugen",
      "Hilfe",
      "Thin-Treiber",
      "Alarm",
      "Beim Speichern Transaktionen verwenden",
      "",
      "",
      "InterBase (*.gdb)",
      "Bearbeiten...",
      "",
      "",
      "",
      "EditDriver",
      "",
      "URL:",
      "",
      "Treiberklasse:",
      "Anzeige",
      "DataStore-Typ",
      "Abbrechen",
      "",
      "Oracle-Treibertyp",
      "Nicht gepuffert",
      "",
      "",
      "",
      "Alle benutzerdefinierten Typen eines Schemas anzeigen",
      "",
      "Automatisch Katalog in Abfragen generieren",
      "Tnsnames (tnsnames.ora)",
      "Sie k\u00f6nnen die Treiber definieren, die bei der Definition einer neuen Datenbank-URL in der Auswahlliste erscheinen, eine Beispiel-URL f\u00fcr jeden Treiber und das Tool, das aufgerufen wird, um die URL zu definieren. Sie m\u00fcssen sicherstellen, dass sich die Treiber im Klassenpfad befinden, wenn Sie die Treiber zu benutzen versuchen.",
      "Anzeige und Sortierung nach Schema",
      "Abfrage",
      "Ladeoption",
      "Entfernen",
      "Hinzuf\u00fcgen...",
      "Externe DataStore-Datenbank",
      "Alle",
      "Wie ben\u00f6tigt",
      "",
      "",
      "Tool:",
      "",
      "",
      "acomputer.mycompany.com",
      "Port:",
      "",
      "Neuen Treiber angeben",
      "OCI-Treiber",
      "URL f\u00fcr DataStore erzeugen",
      "",
      "Wenn Sie die SQL-Abfrage manuell bearbeiten, k\u00f6nnen Sie die Tabellenspalten nicht mehr visuell definieren und editieren. M\u00f6chten Sie fortfahren?",
      "Verzeichnis von tnsnames.ora angeben",
      "ITS verwenden",
      "SQL:",
      "Treiber:",
      "ODBC-Quellen",
      "SQL bearbeiten",
      "",
      "Treiber:",
      "Lokale DataStore-Datenbank",
      "Anmeldung",
      "Passwort speichern",
      "Verzeichnis von tnsnames.ora:",
      "Treiber",
      "Host-Computer:",
      "Tabelle erzeugen",
      "Optionen",
      "",
      "",
      };

  public ResTable_de() {
    // Because the shared array is assigned rather than copied, every instance reads exactly the
    // same entries.
    strings = theseStrings;
  }

  public static String getId() {
    // Returns a constant made of this class's package name followed by "de res".
    return "package com.borland.dbtools.jdbcx.dialogs; de res";
  }

  public static long getCRC32() {
    return 2775848036L;
  }

  public final static String signature
      = "";
}
