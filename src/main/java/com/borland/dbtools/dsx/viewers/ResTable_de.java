/*
 * German labels and messages for the file viewers: block counts, table structure and index
 * details, connection queries, log views and save confirmations. The one static array becomes the
 * inherited strings field in the constructor, and getId and getCRC32 return fixed values.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * String Resource Bundle
 *
 */
public class ResTable_de extends StringArrayResourceBundle
{
  /**
   * Entries in angle brackets such as <unbekannt> are plain text, not placeholders. No entry here
   * uses a {0} argument.
   */
  private static final String [] theseStrings =
  {
    "Reservierte Bl\u00f6cke",
    "Indexname: ",
    "Text",
    "Blockgr\u00f6\u00dfe:",
    "Datentyp",
    "",
    "Alarm",
    "Installiert",
    "Tabelle aktualisieren",
    "Lizenz:",
    "Speichern",
    "Tx-Manager:",
    "Verwendete Bl\u00f6cke",
    "Abbrechen",
    "Lesen-Schreiben",
    "<unbekannt>",
    "Suchen",
    "Schreibweise: ",
    "Info",
    "Dateiname:",
    "Spaltenname",
    "",
    "Grafik",
    "Eindeutig: ",
    "Zugriffsebene:",
    "Bei Verwendung der aktuellen Systemcodierung kann der Inhalt nicht angezeigt werden",
    "Tabellen\u00e4nderungen speichern",
    "",
    "M\u00f6chten Sie die \u00c4nderungen speichern?",
    "Ansicht",
    "Verbindungs\u00e4nderungen speichern",
    "Filterklasse:",
    "Verbindungsabfragen aktualisieren",
    "Nein",
    "Aufsteigend",
    "Version:",
    "Sie m\u00fcssen einen Tabellennamen angeben.",
    "Nicht installiert",
    "F\u00fcr diesen Dateityp wurde kein Betrachter registriert",
    "<Keine Anzeige von gel\u00f6schten Daten>",
    "Statusprotokolle",
    "Verbindungen",
    "Best\u00e4tigung",
    "Schreibgesch\u00fctzt",
    "Abfragen",
    "\u00c4nderungen speichern",
    "",
    "Struktur",
    "Bei Aktualisierung der Abfragen gehen alle ungespeicherten \u00c4nderungen verloren. Dennoch fortfahren?",
    "<Prim\u00e4rschl\u00fcssel>",
    "<Betrachter nicht verf\u00fcgbar>",
    "Gel\u00f6schte Bl\u00f6cke",
  };

  public ResTable_de()
  {
    // Shares the static array by reference with every instance.
    strings = theseStrings;
  }

  public static String getId()
  {
    // Constant naming the viewers package and the de locale.
    return "package com.borland.dbtools.dsx.viewers; de res";
  }

  public static long getCRC32()
  {
    // Literal checksum, unchanged by edits to the strings.
    return 2854714681L;
  }

  /**
   * Empty public constant, unread in this class.
   */
  public static final String signature = "";
}
