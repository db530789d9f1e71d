/*
 * German texts for the database server: window and menu labels, column headings for databases and
 * users, status messages, the about box and the command-line usage text. The class keeps them in
 * one static array, which the constructor puts into the inherited strings field, so all instances
 * share it. Two static methods return a fixed identifying text and a fixed checksum.
 */
package com.borland.dbtools.dsserver;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * String Resource Bundle
 *
 */
public class ResTable_de extends StringArrayResourceBundle
{
  /**
   * Usage lines start with two spaces and their follow-on lines with three, so option names and
   * the list of UI types line up when shown one after another. Six entries carry a {0}
   * placeholder, such as the unknown option, snapshot time, uptime and serial number. Some, like
   * the registration hint, embed \n line breaks.
   */
  private static final String [] theseStrings =
  {
    "",
    "Info",
    "",
    "Auswahl des tempor\u00e4ren Verzeichnisses f\u00fcr JDataStore-Server",
    "Der JDataStore-Server wurde heruntergefahren",
    "Schlie\u00dfen",
    "Syntax: java com.borland.dbtools.dsserver.Server [optionen]",
    "",
    "  -temp=<dirname> gibt das Verzeichnis f\u00fcr alle tempor\u00e4ren Dateien an.",
    "JDataStore-Server 4",
    "   wobei none \u00fcberhaupt keine UI bedeutet",
    "Datenbank",
    "Verbunden seit",
    "",
    "  -? -help        gibt diese Hilfemeldung aus.",
    "",
    "JDataStore-Server",
    "Datenbanken",
    "JDataStore-Server, Version 4",
    "wobei optionen bedeutet:",
    "Benutzer",
    "Benutzername",
    "   windows | motif | metal | none | LookAndFeel-Klassenname",
    "Alle Rechte vorbehalten",
    "  -port=<number>  gibt den zu \u00fcberwachenden Port an.",
    "Beenden",
    "  -ui=<uiType>    legt das Aussehen der Ui fest.",
    "Host-Name",
    "Programmstart",
    "",
    "Seriennummer: {0}\n",
    "Programmende",
    "",
    "Option nicht erkannt: {0}",
    "Snapshot-Zeit: {0}",
    "Abbrechen",
    "und uiType sein kann:",
    "Der JDataStore-Server l\u00e4uft seit: {0}",
    "",
    "{0}.\nUm JDataStore zu registrieren, w\u00e4hlen Sie\nim JDataStore-Explorer Datei|Lizenz-Manager.",
    "Port:",
    "Sperren:",
    "",
    "",
    "Registrierungsinformation: ",
    "IP-Adresse",
    "Datum und Zeit",
    "Datenbank. {0}",
    "Auswahl des Verzeichnisses f\u00fcr Statusprotokoll des JDataStore-Server",
    "Optionen",
    "Datei",
    "Sperren-Snapshot",
    "Der JDataStore-Server wird jetzt ohne UI gestartet.",
    "Sperren anzeigen...",
    "Fehler beim Aufruf des JDataStore-Server",
    "",
    "",
    "Copyright (c) 1996-2001 Borland Software Corporation.",
    "Ereignisse",
    "",
    "",
    "Zum Anhalten des Prozesses verwenden Sie das Betriebssystem.",
    "Temp. Verzeichnis:",
    "JDataStore-Server",
    "",
    "Hilfe",
    "Inhalt",
    "JDataStore-Explorer",
    "  -doc=<helpDir>  gibt das Verzeichnis f\u00fcr alle Dateien der Dokumentation an.",
    "Externer Port",
    "Benutzerz\u00e4hler",
    "Ung\u00fcltige Port-Nummer!",
    "Verzeichnis f\u00fcr Statusprotokoll:",
    "Info",
    "Aktualisieren",
  };

  public ResTable_de()
  {
    // Assigns the shared static array itself, so no instance holds a private copy of the strings.
    strings = theseStrings;
  }

  public static String getId()
  {
    // Constant text naming the server package and the de locale.
    return "package com.borland.dbtools.dsserver; de res";
  }

  public static long getCRC32()
  {
    // Returned as a long literal because the value does not fit in an int. It is not derived from
    // the array, so it stays fixed when entries change.
    return 3947304432L;
  }

  /**
   * Empty public constant that this class never reads.
   */
  public static final String signature = "";
}
