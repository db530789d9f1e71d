/*
 * German text for the JDBC metadata browser, held as a positional array of strings. The
 * constructor hands that array to the strings field inherited from StringArrayResourceBundle. The
 * static methods report a fixed identifier and a constant checksum for the table.
 */
package com.borland.dbtools.jdbcx.metadata;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
  /**
   * Entries are addressed by position, matching the trailing index comments, so inserting or
   * removing one shifts every later index. The {0} and {1} markers are positional placeholders in
   * message-format style.
   */
  private static final String[] theseStrings = {
    "Überprüfung",         // 0
    "Datenbank",         // 1
    "Absteigend",         // 2
    "{0} Einträge in URLs",         // 3
    "Spalten",         // 4
    "{0} löschen?",         // 5
    "Indizes",         // 6
    "Null setzen",         // 7
    "Prozeduren",         // 8
    "Systemtabellen",         // 9
    "Nein",         // 10
    "Vorgabe",         // 11
    "Verbinden...",         // 12
    "Abbrechen",         // 13
    "Überlappend",         // 14
    "Spalte, Rückgabe",         // 15
    "Laden...",         // 16
    "Unbekannt",         // 17
    "Beschränken",         // 18
    "Eindeutig",         // 19
    "Tabellen",         // 20
    "Nicht synchronisiert",         // 21
    "jdbc:subprotocol:database",         // 22
    "Alias",         // 23
    "Ergebnis unbekannt",         // 24
    "Fehler beim Öffnen der Datenbank",         // 25
    "Datenbank-URLs",         // 26
    "Neue URL",         // 27
    "Aufsteigend",         // 28
    "Vorgabe setzen",         // 29
    "Global temporär",         // 30
    "Synonyme",         // 31
    "Nicht Null",         // 32
    "Lokal temporär",         // 33
    "{0} Einträge in {1}",         // 34
    "Spalte, In",         // 35
    "Fremdschlüssel",         // 36
    "Kein Ergebnis",         // 37
    "Parameter",         // 38
    "Spalte, Out",         // 39
    "Primärschlüssel",         // 40
    "{0} öffnen",         // 41
    "Ansichten",         // 42
    "Spalte unbekannt",         // 43
    "Spalte, In/Out",         // 44
    "Ergebnis zurückgeben",         // 45
    "",         // 46
    "{0} Eintrag in {1}",         // 47
    "Bestätigen",         // 48
  };

  /**
   * Assigns the one shared static array rather than a copy, so every instance refers to the same
   * entries.
   */
  public ResTable_de() { strings = theseStrings; }

  /**
   * Returns a fixed identifier naming the package and the de locale.
   */
  public static String getId() { return "package com.borland.dbtools.jdbcx.metadata; de res"; }
  /**
   * The checksum is a literal constant, not computed at runtime from the array.
   */
  public static long   getCRC32() { return 3663635339l; }
  public static final String signature = "";
}
