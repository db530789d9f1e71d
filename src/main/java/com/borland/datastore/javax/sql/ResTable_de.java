/*
 * Holds the single German message for this package, an XAException error-code text, in a one-slot
 * array that each instance shares through the inherited strings field.
 */
package com.borland.datastore.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de extends StringArrayResourceBundle
{

  public ResTable_de() { strings = theseStrings; }

  public static String getId()
  {
    return ("package com.borland.datastore.javax.sql; de res");
  }
  public static long getCRC32()
  {
    return (2854263680L);
  }
  private static final String theseStrings[] =new String[1];
  public static final String signature="";
  static 
  {
switch (0)
{
  default:
    theseStrings[0]="XAException-Fehler-Code: {0}";
  }
}
}
