/*
 * Holds the English text of this package as one string array: labels, column headings, dialog
 * messages and single-letter mnemonics. Callers get an entry through Res.bundle with an index
 * constant of ResIndex, so an entry's meaning comes only from its position in the array.
 */
package com.borland.dbtools.common;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * The English strings of this package, in the order of ResIndex (the same order as ResTable_de).
 * Single letters are mnemonics; entries with {0} are MessageFormat patterns.
 */
public class ResTable extends StringArrayResourceBundle {
  /**
   * Each position is a key: inserting or removing an entry shifts every later one. A change in
   * order therefore has to be made in ResIndex and ResTable_de as well.
   */
  public ResTable() {
    // Equal texts keep separate slots, such as the entries at 5 and 58 and the letter R at 15 and
    // 45. In the patterns at 9 and 53, MessageFormat would drop a lone apostrophe, so any
    // apostrophe added there has to be written twice to show.
    strings = new String[] {
        "Data type", /* 0 */
        "Table name:", /* 1 */
        "Cannot create the license file in the selected directory", /* 2 */
        "Alert", /* 3 */
        "Down", /* 4 */
        "DataStore - License Manager", /* 5 */
        "l", /* 6 */
        "P", /* 7 */
        "Name:", /* 8 */
        "Cannot open the new license file:\n {0}.\nThe previous license file is restored", /* 9 */
        "Company:", /* 10 */
        "T", /* 11 */
        "Table locale:", /* 12 */
        "Enter your full name", /* 13 */
        "Remove", /* 14 */
        "R", /* 15 */
        "Selected:", /* 16 */
        "E", /* 17 */
        "Description", /* 18 */
        "Copyright (c) 1996-2003 Northwind Labs.", /* 19 */
        "Product", /* 20 */
        "U", /* 21 */
        "v", /* 22 */
        "Column name", /* 23 */
        "JAR file", /* 24 */
        "No help is available for this topic", /* 25 */
        "D", /* 26 */
        "Add...", /* 27 */
        "c", /* 28 */
        "License Terms", /* 29 */
        "Enter License Information", /* 30 */
        "S", /* 31 */
        "Databases:", /* 32 */
        "Key:", /* 33 */
        "Driver", /* 34 */
        "OK", /* 35 */
        "C", /* 36 */
        "User", /* 37 */
        "Serial number:", /* 38 */
        "Available:", /* 39 */
        "U", /* 40 */
        "Upper case table and column names (for SQL use)", /* 41 */
        "Location:", /* 42 */
        "Resolvable", /* 43 */
        "Database URL", /* 44 */
        "R", /* 45 */
        "Version", /* 46 */
        "Precision", /* 47 */
        "License file", /* 48 */
        "Password:", /* 49 */
        "Properties", /* 50 */
        "Scale", /* 51 */
        "A", /* 52 */
        "An error occurred while saving the license file: {0}. Check that you may write to the file and its directory.", /* 53 */
        "Choose existing connection...", /* 54 */
        "The current license file has changes that are not saved yet. Save them?", /* 55 */
        "No valid license", /* 56 */
        "Choose the directory for the license file", /* 57 */
        "DataStore - License Manager", /* 58 */
        "Choose database", /* 59 */
        "Unknown", /* 60 */
        "S", /* 61 */
        "I accept the license terms", /* 62 */
        "Up", /* 63 */
        "Cancel", /* 64 */
        "Extended properties:", /* 65 */
        "Help", /* 66 */
        "The license key does not belong to this product", /* 67 */
        "Serial number", /* 68 */
        "K", /* 69 */
        "...", /* 70 */
        "User name:" /* 71 */
    };
  }
}
