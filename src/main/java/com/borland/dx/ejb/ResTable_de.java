/*
 * German messages and property descriptions for the EJB data-access classes, kept in a positional
 * array. The constructor stores that array in the strings field inherited from Res.Table. The
 * static methods return a fixed identifier and a constant checksum.
 */
package com.borland.dx.ejb;

/**
 * Unlike the two tables above, this one derives from Res.Table rather than
 * StringArrayResourceBundle.
 */
public class ResTable_de extends Res.Table {
    private static final String[] theseStrings = {
        /*01.*/  "Es wurde kein Entity-Bean-Home angegeben",
        /*02.*/  "SessionBeanRemote nicht gesetzt",
        /*03.*/  "MethodName nicht gesetzt",
        /*04.*/  "Der angegebene Methodenname besteht nicht oder hat keine korrekte Signatur",
        /*05.*/  "Exception auflösen",
        /*06.*/  "Variant.INPUTSTREAM nicht unterstützt",
        /*07.*/  "Zeile kann nicht hinzugefügt werden",
        /*08.*/  "Primärschlüssel ist null",
        /*09.*/  "Entity wurde gelöscht",
        /*10.*/  "Ein SessionBeanProvider ist erforderlich",
        /*11.*/  "Ein SessionBeanResolver ist erforderlich",
        /*12.*/  "Ohne auszuführende Parameter kann keine Create-Methode erzeugt werden",
        /*13.*/  "SessionBeanConnection nicht gesetzt",
        /*14.*/  "Unerwarteter Rückgabewert von {0}",
        /*15.*/  "Es wurde eine von EJBLocalObject abgeleitete Klasse erwartet",
        /*16.*/  "",
        /*17.*/  "",
        /*18.*/  "Das Skeleton des Methodennamens des Session Bean, das für das Lesen und Schreieben aufgerufen werden soll",
        /*19.*/  "Parameter für den Provider",
        /*20.*/  "Die Versorgung mit Daten beim Öffnen des EJBClientDataSet festlegen",
        /*21.*/  "Resolver",
        /*22.*/  "Provider",
        /*23.*/  "SessionBeanConnection",
        /*24.*/  "JNDI-Name eines Session-Bean",
        /*25.*/  "Remote-Interface eines Session-Bean",
        /*26.*/  "Die Umgebung des Naming-Kontexts",
        /*27.*/  "EJBHome der zu schreibenden Entity-Beans",
        /*28.*/  "Welche Entity-Bean-Felder gelesen werden sollen",
        /*29.*/  "Parameter für den Provider",
        /*30.*/  "Die Bereitstellung von Entity-Bean-Feldern vom Typ java.util.Collection festlegen",
        /*31.*/  "Welche Entity-Bean-Felder geschrieben werden sollen",
        /*32.*/  "EJBLocalHome der  Entity-Beans wird geschrieben",
        /*33.*/  "EJBLocalObject der  Entity-Beans wird geschrieben",
        /*34.*/  "EJBLocalHome der  Entity-Beans wird gelesen",
        /*35.*/  "EJBLocalObject der  Entity-Beans wird gelesen",
    };

/**
 * Sets the inherited field through super to the shared static array, so every instance refers to
 * the same entries.
 */
public ResTable_de() {
      super.strings = theseStrings;
  }

  public static String getId() {
      // Identifies the table by package and the de locale.
      return "package com.borland.dx.ejb; de res";
  }

  public static long getCRC32() {
      // A literal constant, not derived at runtime from the strings above.
      return 4116644602L;
  }

  public static final String signature = "";
}
