package com.borland.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Message table of this package, by the same indices as ResTable_de.
 */
public class ResTable extends StringArrayResourceBundle {
  public ResTable() {
    strings = new String[] {
    /* 0 */ "An XA transaction started with this connection must be committed or rolled back",
    /* 1 */ "Cannot create a pooled connection",
    /* 2 */ "Use the XAResource to commit or roll back a global transaction",
    /* 3 */ "Too many connections open",
    /* 4 */ "Factory property not set"
    };
  }
}
