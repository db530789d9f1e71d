package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * An order of rows, and the index that keeps it: the key columns, which of them descend, and
 * the option bits CASEINSENSITIVE, UNIQUE and PRIMARY (a primary key is also unique).
 */
public class SortDescriptor implements Serializable {
  public static final int CASEINSENSITIVE = 1;
  public static final int UNIQUE = 2;
  /**
   * 0xE is 2|4|8 and holds the UNIQUE bit, so every primary sort is also unique. The constructor
   * with two flags cannot make a primary sort.
   */
  public static final int PRIMARY = 0xE;

  private final String indexName;
  private final String[] keys;
  private final boolean[] descending;
  private final String locale;
  private final int options;

  public SortDescriptor(String indexName, String[] keys, boolean[] descending, String locale,
      int options) {
    this.indexName = indexName;
    // The arrays are kept as given; getKeys returns this same array.
    this.keys = keys;
    this.descending = descending;
    this.locale = locale;
    this.options = options;
  }

  public SortDescriptor(String indexName, String[] keys, boolean[] descending,
      boolean caseInsensitive, boolean unique, String locale) {
    this(indexName, keys, descending, locale,
        (caseInsensitive ? CASEINSENSITIVE : 0) | (unique ? UNIQUE : 0));
  }

  public String getIndexName() {
    return indexName;
  }

  public String[] getKeys() {
    return keys;
  }

  public String getLocale() {
    return locale;
  }

  public int getOptions() {
    return options;
  }

  public boolean isCaseInsensitive() {
    return (options & CASEINSENSITIVE) != 0;
  }

  public boolean isUnique() {
    return (options & UNIQUE) != 0;
  }

  public boolean isPrimary() {
    // All three bits must be set; UNIQUE alone is not primary.
    return (options & PRIMARY) == PRIMARY;
  }

  /**
   * Whether the sort as a whole descends: every key does.
   */
  public boolean isDescending() {
    // A sort with no keys does not descend.
    if (keys == null || keys.length == 0) {
      return false;
    }
    for (int i = 0; i < keys.length; ++i) {
      if (!isDescending(i)) {
        return false;
      }
    }
    return true;
  }

  public boolean isDescending(int key) {
    // A key past the end of descending, or any key when descending is null, ascends.
    return descending != null && key < descending.length && descending[key];
  }
}
