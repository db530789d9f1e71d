/*
 * Gives German descriptions of server settings such as logging, the listening port and
 * directories, filled into a shared seven-entry array at class initialization.
 */
package com.borland.datastore.jdbc.cons;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle
{

  public ResTable_de() { strings = theseStrings; }

  public static String getId()
  {
    return ("package com.borland.datastore.jdbc.cons; de res");
  }
  public static long getCRC32()
  {
    return (2888888895L);
  }
  private static final String theseStrings[] =new String[7];
  public static final String signature="";
  static 
  {
switch (0)
{
  default:
    theseStrings[0]="Automatisch Server-Status-Ereignisse protokollieren";
    theseStrings[1]="Fehler bei Instanziierung, Aufnahme und Beendigung einer Server-Verbindung melden";
    theseStrings[2]="Aufnahme/Beendigung einer Server-Verbindung melden";
    theseStrings[3]="Den DataStore-Server betreffende Fehler melden";
    theseStrings[4]="Port, der für JDBC-Anforderungen überwacht werden soll";
    theseStrings[5]="Temporäres Verzeichnis für alle neuen Datastore-Verbindungen";
    theseStrings[6]="Verzeichnis für Protokolldateien";
  }
}
}
