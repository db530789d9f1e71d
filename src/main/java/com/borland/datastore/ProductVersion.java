package com.borland.datastore;

public class ProductVersion {
  static private final String EMPTY = "";

  static String value = EMPTY;

}
