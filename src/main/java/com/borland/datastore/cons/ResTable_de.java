/*
 * Supplies German descriptions of datastore, import and sync settings as a string-array resource
 * bundle. A static initializer fills one shared array by position, and each constructed bundle
 * points the inherited strings field at that array. getId and getCRC32 return fixed values and
 * read no state. Class initialization finishes before any constructor runs, so a new instance
 * always sees the filled array.
 */
package com.borland.datastore.cons;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle
{

  /**
   * Assigns the shared static array rather than a copy, so every instance of this bundle reads the
   * same 34 entries.
   */
  public ResTable_de() { strings = theseStrings; }

  /**
   * Returns a constant label made of the package name plus the locale tag de.
   */
  public static String getId()
  {
    return ("package com.borland.datastore.cons; de res");
  }
  /**
   * Returns a fixed literal that is not computed from the table at run time, so editing entries
   * leaves this value unchanged.
   */
  public static long getCRC32()
  {
    return (1481623459L);
  }
  /**
   * Length 34 matches the assignments at indexes 0 through 33, so no slot stays null; adding a
   * text without raising the length throws ArrayIndexOutOfBoundsException during class
   * initialization, which surfaces as ExceptionInInitializerError.
   */
  private static final String theseStrings[] =new String[34];
  public static final String signature="";
  static 
  {
// A switch on the constant 0 with only a default label always takes that branch, so every
// assignment below runs exactly once when the class initializes.
switch (0)
{
  default:
    // Position is the only key for each text, so moving an entry to another index changes which
    // description that index yields.
    theseStrings[0]="Beim Import in JDataStore f\u00FCr alle Tabellenbezeichner Gro\u00DFschreibung erzwingen";
    theseStrings[1]="Verzeichnis f\u00FCr 'A'-Protokolldateien";
    theseStrings[2]="Mindestanzahl zuzuweisender Pufferbl\u00F6cke";
    theseStrings[3]="Indexdefinitionen f\u00FCr Tabellen in JDataStore importieren";
    theseStrings[4]="Beim Import in JDataStore f\u00FCr alle Spaltenbezeichner Gro\u00DFschreibung erzwingen";
    theseStrings[5]="Transaktionen f\u00FCr JDataStore aktivieren/deaktivieren";
    theseStrings[6]="JDataStore, in den die Tabellen importiert werden";
    theseStrings[7]="Schreibschutz f\u00FCr Transaktionen der Verbindung erzwingen, um die Leistung bei mehreren Anwendern zu erh\u00F6hen";
    theseStrings[8]="Beim Import in JDataStore f\u00FCr alle Indexbezeichner Gro\u00DFschreibung erzwingen";
    theseStrings[9]="JDataStore, der mit ein oder mehreren JDBC-Verbindungen synchronisiert werden soll";
    theseStrings[10]="Max. Byte in einer Protokolldateien vor dem Start einer neuen Protokolldatei";
    theseStrings[11]="Byte der Protokolldatei, die vor dem Erreichen eines Pr\u00FCfpunktes generiert werden";
    theseStrings[12]="Anwendername f\u00FCr die Verbindung";
    theseStrings[13]="Schreibgesch\u00FCtzter Zugriff auf JDataStore";
    theseStrings[14]="Dateiverzeichnis von JDataStore";
    theseStrings[15]="Standardeinstellung, die von der DataStoreSync-Komponente zum Aktualisieren von importierten Tabellen verwendet wird.";
    theseStrings[16]="Standardeinstellung, die von der DataStoreSync-Komponente zum Speichern von Tabellen\u00E4nderungen zur\u00FCck in databaseSource verwendet wird.";
    theseStrings[17]="Intervall im Millisekunden f\u00FCr die Speicherung von ge\u00E4nderten Cache-Bl\u00F6cken";
    theseStrings[18]="Schemamuster, das zur Auswahl von Tabellen verwendet wird, die aus databaseSource importiert werden";
    theseStrings[19]="L\u00E4nderkennung von JDataStore";
    theseStrings[20]="Blockgr\u00F6\u00DFe in Kilobyte f\u00FCr die JDataStore-Datei";
    theseStrings[21]="Verzeichnis f\u00FCr 'B'-Duplex-Protokolldateien";
    theseStrings[22]="Millisecond delay of read only transaction's view of the data";
    theseStrings[23]="Max. Zeit in Millisekunden f\u00FCr das Warten auf Sperre";
    theseStrings[24]="Max. Speichergr\u00F6\u00DFe f\u00FCr die Sortierung";
    theseStrings[25]="Verzeichnis f\u00FCr tempor\u00E4re Dateien";
    theseStrings[26]="Aktiviert die Transaktionsunterst\u00FCtzung f\u00FCr JDataStore";
    theseStrings[27]="Abfragen und Verbindungen aufzeichnen, die in /SYS/QUERIES und /SYS/CONNECTIONS f\u00FCr die Verwendung durch die DataStoreSync-Komponente gebraucht werden";
    theseStrings[28]="Datenbank aus der Tabellen importiert werden";
    theseStrings[29]="Max. Zahl von Protokolldateien, die gleichzeitig ge\u00F6ffnet sein k\u00F6nnen";
    theseStrings[30]="Statusinformationen in Statusprotokolldateien aufzeichnen";
    theseStrings[31]="Tabellenmuster f\u00FCr die Auswahl von Tabellen, die aus databaseSource importiert werden sollen";
    theseStrings[32]="Katalogmuster f\u00FCr die Auswahl von Tabellen, die aus databaseSource importiert werden sollen";
    theseStrings[33]="Commit-Operationen verz\u00F6gern";
  }
}
}
