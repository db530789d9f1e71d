/*
 * German texts for the database tools' shared screens: the license manager, choosing connections
 * and tables, column properties, help and the about text. The class holds one static array of
 * entries. Its constructor puts that array in the inherited strings field, so every instance works
 * from the same data. getId and getCRC32 return fixed values next to it.
 */
package com.borland.dbtools.common;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * String Resource Bundle
 *
 */
public class ResTable_de extends StringArrayResourceBundle
{
  private static final String [] theseStrings =
  {
    "Datentyp",
    "Tabellenname:",
    "Im ausgew\u00e4hlten Verzeichnis kann jdatastore.license nicht erzeugt werden",
    "Alarm",
    "Nach unten",
    "JDataStore - Lizenz-Manager",
    "",
    "",
    "Name:",
    "Die neue Lizenz-Datei kann nicht ge\u00f6ffnet werden:\n {0}.\nEs wird die vorhergehende Lizenz-Datei wiederhergestellt",
    "Organisation:",
    "",
    "L\u00e4nderkennung der Tabelle:",
    "Eingabe des vollst\u00e4ndigen Namens",
    "Entfernen",
    "",
    "",
    "",
    "Beschreibung",
    "Copyright (c) 1996-2003 Borland Software Corporation.",
    "Produkt",
    "",
    "",
    "Spaltenname",
    "JAR-Datei",
    "F\u00fcr dieses Thema steht keine Hilfe zur Verf\u00fcgung",
    "",
    "Hinzuf\u00fcgen...",
    "",
    "Lizenzbedingungen",
    "Eingabe der Lizenz-Information",
    "",
    "Datenbanken:",
    "Schl\u00fcssel:",
    "Treiber",
    "",
    "",
    "Benutzer",
    "Seriennummer:",
    "Verf\u00fcgbar:",
    "",
    "Tabellen- und Spaltennamen in Gro\u00dfbuchstaben (zur SQL-Nutzung)",
    "",
    "Zur\u00fcckschreiben",
    "Datenbank-URL",
    "",
    "Version",
    "Genauigkeit",
    "Lizenzdatei",
    "Passwort:",
    "Eigenschaften",
    "Skalieren",
    "",
    "Beim Speichern der Lizenzdatei ist ein Fehler aufgetreten: {0}. \u00dcberpr\u00fcfen Sie, ob Sie Schreibrechte auf die angegebene Datei und das Verzeichnis besitzen.",
    "Bestehende Verbindung w\u00e4hlen...",
    "Bei der aktuellen Datei jdatastore.license m\u00fcssen \u00c4nderungen noch eingetragen werden. Sollen sie gespeichert werden?",
    "Keine g\u00fcltige Lizenz",
    "Das Verzeichnis f\u00fcr jdatastore.license w\u00e4hlen",
    "JDataStore - Lizenz-Manager",
    "Datenbank w\u00e4hlen",
    "Unbekannt",
    "",
    "Ich bin mit den Lizenzbedingungen einverstanden",
    "Nach oben",
    "Abbrechen",
    "Erweiterte Eigenschaften:",
    "Hilfe",
    "Der Lizenz-Schl\u00fcssel geh\u00f6rt nicht zu diesem Produkt",
    "Seriennummer",
    "",
    "...",
    "Benutzername:",
  };

  public ResTable_de()
  {
    // Only the reference is assigned, not a copy, so a change to an element through strings would
    // show in every instance.
    strings = theseStrings;
  }

  /**
   * Returns a constant naming this package and the de locale, taken from no instance state.
   */
  public static String getId()
  {
    return "package com.borland.dbtools.common; de res";
  }

  /**
   * The checksum is a literal constant, and nothing here computes it from the array, so editing
   * the strings leaves it unchanged.
   */
  public static long getCRC32()
  {
    return 131894961L;
  }

  /**
   * Public constant holding an empty string; nothing in this class reads it.
   */
  public static final String signature = "";
}
