/*
 * Provides German driver and server messages for the JDBC layer as a string-array resource bundle.
 * A static initializer fills a 44-entry array by position, and the constructor hands that same
 * array to the inherited strings field. getId and getCRC32 return constants.
 */
package com.borland.datastore.jdbc;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle
{

  /**
   * Shares the static array, which is already filled because class initialization runs before any
   * constructor.
   */
  public ResTable_de() { strings = theseStrings; }

  public static String getId()
  {
    return ("package com.borland.datastore.jdbc; de res");
  }
  public static long getCRC32()
  {
    return (3597206779L);
  }
  /**
   * Length 44 equals the count of assignments at indexes 0 to 43, so one more entry needs a larger
   * length or class initialization fails.
   */
  private static final String theseStrings[] =new String[44];
  public static final String signature="";
  static 
  {
// The default branch of a switch on 0 is always taken, so all assignments run once at class load.
switch (0)
{
  default:
    // Entries are identified by index alone, so an edit must keep each text at its position.
    theseStrings[0]="InputStream war dauernd geschlossen";
    theseStrings[1]="Implizite Verbindung kann von einer gespeicherten Prozedur nicht beendet werden";
    theseStrings[2]="Unbekannter Spaltenname";
    theseStrings[3]="Funktion wird nicht unterst\u00FCtzt";
    theseStrings[4]="ResultSet wird vor der ersten Datenzeile eingef\u00FCgt";
    theseStrings[5]="Ung\u00FCltige Fetch-Richtung angegeben";
    theseStrings[6]="F\u00FCr die Abfrage wurde keine Ergebnismenge zur\u00FCckgeliefert";
    theseStrings[7]="Verbindung beenden";
    theseStrings[8]="Interner Treiberfehler";
    // Placeholders follow the {n} form of java.text.MessageFormat, and here {1} comes before {0},
    // so the German word order differs from the argument order; any rewording must keep both
    // numbers.
    theseStrings[9]="Es wurde versucht, {1} als {0} abzurufen";
    theseStrings[10]="Nicht \u00FCbereinstimmende Version: Server ist {0}, Client ist {1}";
    theseStrings[11]="Der Spaltenindex befindet sich au\u00DFerhalb des g\u00FCltigen Bereichs";
    theseStrings[12]="Server-Fehler";
    theseStrings[13]="Auf dem Rechner {0} an Port {1} wurde kein JDataStore-JDBC-Server gefunden";
    theseStrings[14]="Diese Operation kann nicht abgeschlossen werden, da das ResultSet vom Typ TYPE_FORWARD_ONLY ist";
    theseStrings[15]="Verbinden";
    theseStrings[16]="UnicodeStream";
    theseStrings[17]="Fetch-Gr\u00F6\u00DFe darf nicht negativ und nicht gr\u00F6\u00DFer als die maximale Anzahl Zeilen der Anweisung sein";
    theseStrings[18]="Syntaxfehler: {0}";
    theseStrings[19]="Allgemeiner Fehler";
    theseStrings[20]="Anweisung wurde geschlossen";
    theseStrings[21]="Die Operation kann nicht abgeschlossen werden, da das ResultSet auf der Einf\u00FCgezeile positioniert ist";
    theseStrings[22]="Das ResultSet wird nach der letzten Datenzeile eingef\u00FCgt";
    theseStrings[23]="Ung\u00FCltige URL-Syntax";
    theseStrings[24]="Verbindungsfehler";
    theseStrings[25]="Exception-Kette:";
    theseStrings[26]="Fehler bei der Verbindung";
    theseStrings[27]="AsciiStream";
    theseStrings[28]="Der Datastore ist nicht transaktionsf\u00E4hig. Versuchen Sie, ihn mit der Nur-Lesen-Treibereigenschaft zu \u00F6ffnen";
    theseStrings[29]="Protokollfehler";
    theseStrings[30]="Die Operation kann nicht abgeschlossen werden, da das ResultSet nicht auf der Einf\u00FCgezeile positioniert ist";
    theseStrings[31]="\u00DCbertragungsfehler";
    theseStrings[32]="Die Skalierung darf nicht negativ sein";
    theseStrings[33]="ResultSet wurde geschlossen";
    theseStrings[34]="Kein derartiger Parameter";
    theseStrings[35]="Diese Anweisung kann nicht aktualisiert werden";
    // The escaped quotes put literal double quotes around {0} in the resulting text.
    theseStrings[36]="\u00DCbertragungsfehler. String ist zu lang: \"{0}\"";
    theseStrings[37]="Die Feldgr\u00F6\u00DFe darf nicht negativ sein";
    theseStrings[38]="Verwenden Sie executeQuery f\u00FCr Anweisungen, die ein resultSet erzeugen";
    theseStrings[39]="JDataStore kann nicht schreibgesch\u00FCtzt ge\u00F6ffnet werden. JDataStore wird zurzeit verwendet, aber nicht im Nur-Lesen-Modus.";
    theseStrings[40]="Die Verbindung wurde beendet.";
    theseStrings[41]="";
    theseStrings[42]="Die maximale Anzahl Zeilen darf nicht negativ sein";
    theseStrings[43]="Die Datenbank wird zurzeit im Nur-Lesen-Modus verwendet. Setzen Sie die erweiterte Eigenschaft 'readonly', um eine Verbindung zu \u00F6ffnen";
  }
}
}
