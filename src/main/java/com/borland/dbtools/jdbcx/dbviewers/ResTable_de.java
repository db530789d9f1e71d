/*
 * Supplies German labels for database viewers as one static array that the constructor installs.
 * The labels cover columns, keys, drivers and database versions, along with a message about
 * missing required values. The static getId and getCRC32 methods return constants.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle {
  /**
   * Labels such as "Name" and "Erweiterte Eigenschaften" occur twice at different positions.
   * Because the array has no keys, each copy is a separate entry, and dropping either one would
   * shift all the entries after it.
   */
  private static final String[] theseStrings = {
          "Ergebnistyp",
          "Text",
          "Erweiterte Eigenschaften",
          "Name",
          "Hilfe",
          "Parametertyp",
          "Alarm",
          "Eindeutig",
          "<Nicht verf\u00fcgbar>",
          "Zeile hinzuf\u00fcgen",
          "",
          "",
          "Daten",
          "Katalog",
          "",
          "Benutzername",
          "Nein",
          "Abbrechen",
          "Null",
          "Spalten",
          "L\u00e4nge",
          "Schema",
          "Nativer Typ",
          "Erforderlich",
          "Erweiterte Eigenschaften",
          "Datenbankprodukt",
          "Definition",
          "Fremdschl\u00fcsselfelder",
          "Erweiterte Eigenschaften verwenden",
          "Genauigkeit",
          "Datentyp",
          "Nachkommastellen",
          "URL",
          "",
          "Treiberversion",
          "Regel l\u00f6schen",
          "",
          "Aktualisierungsregel",
          "Vorgabe verwenden",
          "Fremdschl\u00fcsselfeld",
          "Name",
          "",
          "",
          "Bemerkungen",
          "",
          "Zusammenfassung",
          "Mindestens einer der erforderlichen Werte wurde nicht eingegeben. Die \u00c4nderungen k\u00f6nnen nicht gespeichert werden.",
          "Treiber",
          "Wert",
          "Datenbankversion",
          "",
          "Zeile entfernen",
          "Referenztabelle",
      };

  public ResTable_de() {
    // Every instance shares this one static array, so writing into it would change the text that
    // all instances see.
    strings = theseStrings;
  }

  public static String getId() {
    return "package com.borland.dbtools.jdbcx.dbviewers; de res";
  }

  public static long getCRC32() {
    return 3422148004L;
  }

  public final static String signature
      = "";
}
