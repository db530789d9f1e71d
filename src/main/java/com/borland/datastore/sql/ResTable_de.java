/*
 * Supplies German message texts for the datastore sql package as a resource bundle: the
 * constructor installs one static array of strings into the inherited strings field, and nothing
 * else is stored. The entries have no keys, so each message is identified only by its position;
 * order and count carry meaning, and the empty entries keep their slots. Markers such as {0}
 * through {3} and the quote-doubled ''{0}'' follow java.text.MessageFormat pattern syntax.
 */
package com.borland.datastore.sql;

public class ResTable_de extends com.borland.jb.util.StringArrayResourceBundle
{

  /**
   * Umlauts and ß appear as Unicode escapes, keeping the source ASCII-only. Any entry added or
   * removed shifts the position of every message after it.
   */
  private static final String[] theseStrings =
  {
    "Nicht abgeschlossenes Zeichenliteral",
    "Numerischer \u00dcberlauf",
    "Tabelle {0} kann nicht ge\u00f6ffnet werden: {1}",
    "Unbekannter Index \"{0}\" auf Tabelle \"{1}\"",
    "Division durch 0",
    "Joins d\u00fcrfen nicht mehr als eines der Schl\u00fcsselw\u00f6rter NATURAL, ON oder USING enthalten",
    "Tabelle \"{0}\" existiert bereits",
    "Unbekannter Spaltenname \"{0}\" in ORDER BY",
    "",
    "Typ {2} erwartet, aber Typ {2} in ELSE-Klausel gefunden",
    "Ende der Abfrage erwartet",
    "Die L\u00e4nge eines Substrings darf nicht negativ sein",
    "Parameterwert nicht gesetzt",
    "WHERE-Klausel muss in eine Bedingung evaluiert werden",
    "Ung\u00fcltige Extrahierungsoperation",
    "Ung\u00fcltiger Tabellenverweis",
    "Schemata und Kataloge werden nicht unterst\u00fctzt",
    "Interner Fehler bei der Analyse der Abfrage",
    "Verschachtelte Aggregatoren bei {0} gefunden",
    "Eine Spalte kann nur einmal in der INSERT-Liste aufgef\u00fchrt werden",
    "Ung\u00fcltiger Beginn eines Ausdrucks, gefunden bei {0}",
    "Unbekannter Tabellenname: \"{0}\"",
    "Falsche Ordinalzahl: \"{0}\" in ORDER BY",
    "Nicht abgeschlossener Kommentar",
    "Ung\u00fcltiges Suchmuster im LIKE-Ausdruck",
    "Unbekannter Spaltenname \"{0}\"",
    "Ung\u00fcltiges Escape-Zeichen",
    "{0} kann nicht aus Typ {1} extrahiert werden",
    "Typ {3} erwartet, aber Typ {2} in WHEN-Klausel, Nummer {0}, gefunden",
    "Ung\u00fcltiges Escape-Zeichen",
    "Spalte \"{0}\" ist in der Gruppe nicht eindeutig",
    "INTERNALROW kann in diesem Zusammenhang nicht verwendet werden",
    "Im aktuellen Kontext erscheinen wahrscheinlich keine Aggregatoren",
    "Ung\u00fcltiges Zeichen",
    "Ung\u00fcltiger Spaltenverweis",
    "Joins m\u00fcssen eines der Schl\u00fcsselw\u00f6rter NATURAL, ON oder USING enthalten",
    "Der Ausdruck \"{0}\" kann nicht in den Typ \"{1}\" umgewandelt werden",
    "Parametertypen nicht unterst\u00fctzt f\u00fcr {0}({1})",
    "Bezeichner \"{0}\" muss in Anf\u00fchrungszeichen eingeschlossen sein, aber die Datenbank unterst\u00fctzt keine Bezeichner in Anf\u00fchrungszeichen",
    "Verbindung zu JDataStore kann nicht hergestellt werden",
    "",
    "Nicht abgeschlossener begrenzter Bezeichner",
    "\"{1}\" kann nicht zu \"{0}\" zugewiesen werden",
    "Case-Ergebnisse d\u00fcrfen nicht alle NULL sein",
    "Eine Bin\u00e4rspalte darf keine Vorgabewert besitzen",
    "Es gibt keinen solchen Parameter",
    "Typ {3} erwartet, aber Typ {2} in THEN-Klausel, Nummer {0}, gefunden",
    "Ung\u00fcltiges Begrenzungszeichen",
    "Ung\u00fcltiges Bin\u00e4rzeichen",
    "Auf Spalte \"{0}\" kann kein Index erzeugt werden",
    "''{0}'' wurde erwartet, aber {1} gefunden",
    "Datentyp erwartet, aber {0} gefunden",
    "Die Spaltenanzahl entspricht nicht der Wertanzahl in der INSERT-Anweisung",
    "Numerischer Unterlauf",
    "F\u00fcr Tabelle \"{1}\" gibt es bereits einen Index \"{0}\""
  };

  /**
   * Returns a fixed label that names this package and the "de" locale.
   */
  public static String getId() {
    return "package com.borland.datastore.sql; de res";
  }
  /**
   * Returns a fixed checksum constant; this class never computes or checks it.
   */
  public static long getCRC32() {
    return 381010516L;
  }

  /**
   * Each instance shares the one static array rather than a copy, so edits made through any
   * instance would be visible to all of them.
   */
  public ResTable_de() { strings = theseStrings; }

  public static final String signature = "";

}
