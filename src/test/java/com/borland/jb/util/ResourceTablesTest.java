/*
 * Loads each listed ResTable bundle in the root and German locales through
 * ResourceBundle.getBundle and checks which class was loaded. It also checks that a blank German
 * entry yields the English text and that format fills an entry's placeholders with its arguments.
 */
package com.borland.jb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.ResourceBundle;
import org.junit.jupiter.api.Test;

class ResourceTablesTest {
  /**
   * Base names of the bundles. Each must also have a German subclass whose name ends in _de.
   */
  private static final String[] READ_TABLES = {
    "com.borland.datastore.ResTable", "com.borland.datastore.jdbc.ResTable",
    "com.borland.datastore.query.ResTable", "com.borland.datastore.javax.sql.ResTable",
    "com.borland.javax.sql.ResTable", "com.borland.dbtools.dsserver.ResTable"
  };

  private static StringArrayResourceBundle load(String name, Locale locale) {
    // The cast throws ClassCastException if a name resolves to a bundle of any other kind.
    return (StringArrayResourceBundle) ResourceBundle.getBundle(name, locale);
  }

  @Test
  void everyTableThatAResReadsLoadsInBothLocales() {
    for (String name : READ_TABLES) {
      StringArrayResourceBundle english = load(name, Locale.ROOT);
      StringArrayResourceBundle german = load(name, Locale.GERMAN);
      // The root locale must load the base class itself rather than a locale variant.
      assertEquals(name, english.getClass().getName());
      assertEquals(name + "_de", german.getClass().getName());
      // The bundle name is the failure message, so a failing table is named in the report.
      assertTrue(german.getString(0).length() > 0, name);
    }
  }

  @Test
  void blankGermanEntryComesFromEnglish() {
    String name = "com.borland.dbtools.dsserver.ResTable";
    StringArrayResourceBundle german = load(name, Locale.GERMAN);
    // entry 0 is a menu mnemonic that the German table leaves blank
    assertEquals("H", german.getString(0));
    assertEquals("Info", german.getString(1));
    // The string key "0" reaches the same entry as index 0.
    assertEquals("H", german.getString("0"));
  }

  @Test
  void formatFillsArguments() {
    StringArrayResourceBundle english = load("com.borland.datastore.ResTable", Locale.ROOT);
    // Entry 1 has one placeholder, which x.jds fills.
    assertEquals("Cannot create:  x.jds", english.format(1, "x.jds"));
    assertEquals("Method m has 2 conflicting implementations: \n   a\n   b", english.format(2, "m", "a", "b"));
  }
}
