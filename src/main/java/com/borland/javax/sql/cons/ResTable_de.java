/*
 * German descriptions of connection-pool settings, such as the JNDI name, driver class, URL, user
 * name, wait timeout and pool size limits, kept in one static array that the constructor assigns
 * to the inherited strings field. getId and getCRC32 return fixed constants.
 */
package com.borland.javax.sql.cons;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_de
    extends StringArrayResourceBundle {
  public ResTable_de() {
    strings = theseStrings;
  }

  /**
   * Entries 8 and 13 have the same text, as do 9 and 12, yet each keeps its own slot so that later
   * indexes do not move.
   */
  private static final String[] theseStrings = { // de
      "JNDI-Name zum Nachschlagen und Festlegen der Eigenschaft ConnectionFactory", // 0
      "Instanz von ConnectionPoolDataSource (z.B. JdbcConnectionFactory), die zum Erzeugen neuer Verbindungen verwendet wird", // 1
      "Erweitete Eigenschaften, die beim Öffnen einer JDBC-Verbindung verwendet werden", // 2
      "Dauer bis zur Zeitüberschreitung, die von Threads verwendet wird, die auf eine Verbindung warten, weil MaxConnections in Gebrauch sind", // 3
      "Max. zulässige Verbindungen, bevor Threads auf andere Threads warten müssen, die ihre Verbindungen an den Pool zurückgeben", // 4
      "URL, die zum Öffnen einer JDBC-Verbindung verwendet wird", // 5
      "Implementation von java.io.PrintWriter zur Anzeige von Diagnosemeldungen", // 6
      "Informative Beschreibung für eine bei JNDI registrierte DataSource", // 7
      "Min. Zahl von ge-poolten Verbindungen, die nicht in Gebrauch sind", // 8
      "Benutzername, der zum Öffnen einer JDBC-Verbindung verwendet wird", // 9
      "Max. Zahl von ge-poolten Verbindungen, die nicht in Gebrauch sind", // 10
      "Die JDBC-Verbindung schreibgeschützt öffnen ", // 11
      "Benutzername, der zum Öffnen einer JDBC-Verbindung verwendet wird", // 12
      "Min. Zahl von ge-poolten Verbindungen, die nicht in Gebrauch sind", // 13
      "Name der JDBC-Treiberklasse" // 14
  };

  /**
   * Returns a constant string that names this package and the de locale.
   */
  public static String getId() {
    return "package com.borland.javax.sql.cons; de res";
  }

  public static long getCRC32() {
    return 2554089125L;
  }

  public static final String signature = "";
}
