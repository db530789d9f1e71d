package com.borland.datastore;

public class ProductVersion {
  static private final String EMPTY = "";

  // version 6.0 (ResTable entry 129) in the layout BDatabaseMetaData parses: a three-digit major, '.', the minor.
  static String value = "006.0";

}
