package com.borland.datastore.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Message table of this package, by the same indices as ResTable_de.
 */
public class ResTable extends StringArrayResourceBundle {
  public ResTable() {
    strings = new String[] {
    /* 0 */ "XAException error code: {0}"
    };
  }
}
