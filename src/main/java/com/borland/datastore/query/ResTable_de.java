/*
 * Supplies German message texts for the datastore query package as a resource bundle: the class
 * hands one static array of strings to its StringArrayResourceBundle base through the constructor
 * and keeps no other state. The entries have no keys, so each message is identified only by its
 * place in the array. Their order and count carry meaning, and the two empty entries hold their
 * slots like any other. Many texts carry numbered markers such as {0} or {3}, and ''{0}'' doubles
 * its single quotes, as java.text.MessageFormat pattern syntax requires.
 */
package com.borland.datastore.query;

public class ResTable_de extends com.borland.jb.util.StringArrayResourceBundle
{

  private static final String[] theseStrings =
  {
    "Nicht abgeschlossenes Zeichenliteral",
    "Numerischer \u00dcberlauf",
    "Unbekannter Index \"{0}\" auf Tabelle \"{1}\"",
    "Doppeldeutiger Spaltenname: \"{0}\"",
    "Die Anweisung ALTER kann nicht den Spaltentyp \u00e4ndern",
    "AUTOINKREMENT kann in diesem Kontext nicht verwendet werden",
    "Division durch 0",
    "Joins d\u00fcrfen nicht mehr als eines der Schl\u00fcsselw\u00f6rter NATURAL, ON oder USING enthalten",
    "Ein Einzeilen-SELECT ergab mehr als eine Ergebniszeile",
    "\"Order by\" muss ein Ordinalwert oder ein Name einer Ausgabespalte sein",
    "Die Spalte {0} erscheint nicht in der rechten Tabellenreferenz",
    "Tabelle \"{0}\" existiert bereits",
    "Spalte {1} und {0}-Operator sind inkompatibel: {2} und {3}",
    "Unbekannte Escape-Sequenz",
    "",
    "Ende der Abfrage erwartet",
    "Parameterwert nicht gesetzt",
    "Die L\u00e4nge eines Substrings darf nicht negativ sein",
    "Funktion",
    "{0} {1} passt nicht zu Typ <{2}>",
    "Ung\u00fcltige Extrahierungsoperation",
    "Einer der java-Objektparameter stimmt nicht nicht mit der aufgerufenen Methoden \u00fcberein: {0}",
    "Die Spalte \"{0}\" ist schreibgesch\u00fctzt",
    "Die Spalte {0} erscheint nicht in der linken Tabellenreferenz",
    "Ung\u00fcltiger Datums- oder Zeitwert",
    "Ung\u00fcltiger Tabellenverweis",
    "Schemata und Kataloge werden nicht unterst\u00fctzt",
    "Interner Fehler bei der Analyse der Abfrage",
    "Verschachtelte Aggregatoren bei {0} gefunden",
    "Eine Spalte kann nur einmal in der INSERT-Liste aufgef\u00fchrt werden",
    "Diese Unterabfrage bzw. dieser Tabellenausdruck darf nur eine Spalte haben",
    "Ung\u00fcltiger Beginn eines Ausdrucks, gefunden bei {0}",
    "{0} {1} passt nicht zu den Typen <{2}> und <{3}>",
    "Unbekannter Tabellenname: \"{0}\"",
    "Falsche Ordinalzahl: \"{0}\" in ORDER BY",
    "Doppelter Spaltenname \"{0}\"",
    "Operator",
    "Nicht abgeschlossener Kommentar",
    "Ung\u00fcltiges Suchmuster im LIKE-Ausdruck",
    "Die Genauigkeit bei Flie\u00dfkommazahl darf 52 nicht \u00fcberschreiten",
    "Unbekannter Spaltenname \"{0}\"",
    "Ung\u00fcltiges Escape-Zeichen",
    "{0} {1} passt nicht zu den Typen <{2}> und <{3}> und <{4}>",
    "Dieser Parameter befindet sich in der Abfrage nicht an einer Ausgabeposition",
    "{0} {1} erwartet Typ <{2}>, aber es wurde Typ <{3}>",
    "Spalte \"{0}\" ist in der Gruppe nicht eindeutig",
    "Ung\u00fcltiges Escape-Zeichen",
    "INTERNALROW kann in diesem Zusammenhang nicht verwendet werden",
    "Bei Aggregatfunktionen d\u00fcrfen keine Spalten aus unterschiedlichen SELECT-Ausdr\u00fccken verwendet werden",
    "An eine gespeicherte Prozedur darf f\u00fcr einen primitiven Typ kein null-Wert \u00fcbergeben werden",
    "Im aktuellen Kontext erscheinen wahrscheinlich keine Aggregatoren",
    "Die Methode {0} wurde mit den aktuellen Parametern nicht gefunden. Befindet sich die Klasse im Klassenpfad des Servers?",
    "Die Spaltenanzahl {0} stimmt nicht mit der Parameteranzahl von {1} \u00fcberein",
    "Ung\u00fcltiges Zeichen",
    "Ung\u00fcltiger Spaltenverweis",
    "Die Wurzel aus einer negativen Zahl kann nicht berechnet werden",
    "Joins m\u00fcssen eines der Schl\u00fcsselw\u00f6rter NATURAL, ON oder USING enthalten",
    "Der Ausdruck \"{0}\" kann nicht in den Typ \"{1}\" umgewandelt werden",
    "F\u00fcr dieses Argument ist ein Ausgabeparameter erforderlich",
    "Die Argumente f\u00fcr diesen {0}-Operator haben eine unterschiedliche Spaltenanzahl",
    "Verbindung zu JDataStore kann nicht hergestellt werden",
    "",
    "Nicht abgeschlossener begrenzter Bezeichner",
    "\"{1}\" kann nicht zu \"{0}\" zugewiesen werden",
    "Es gibt keinen solchen Parameter",
    "Eine Bin\u00e4rspalte darf keine Vorgabewert besitzen",
    "Doppeldeutiger Typ von setObject",
    "Ung\u00fcltiges Begrenzungszeichen",
    "Ung\u00fcltiges Bin\u00e4rzeichen",
    "Eine skalare Unterabfrage ergab mehr als eine Ergebniszeile",
    "''{0}'' wurde erwartet, aber {1} gefunden",
    "Die Spaltenanzahl entspricht nicht der Wertanzahl in der INSERT-Anweisung",
    "Datentyp erwartet, aber {0} gefunden",
    "Numerischer Unterlauf",
    "F\u00fcr Tabelle \"{1}\" gibt es bereits einen Index \"{0}\"",
    "IN-Operator kann folgende Typen nicht vergleichen: {0} und {1}"
  };

  /**
   * Returns a fixed label that names a package and the "de" locale; the method is static, so it
   * can be called without an instance.
   */
  public static String getId() {
    return "package com.borland.datastore.q2; de res";
  }
  /**
   * Returns a fixed checksum constant. Nothing in this class computes it or compares it against
   * the array.
   */
  public static long getCRC32() {
    return 3806212072L;
  }

  /**
   * The inherited strings field is pointed at the shared static array, not at a copy. Every
   * instance therefore sees the same entries, and a change made through one instance is visible to
   * all of them.
   */
  public ResTable_de() { strings = theseStrings; }

  public static final String signature = "";

}
