package com.borland.jbcl.sql.monitor;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * The base class of this package's message tables.
 */
public class Res {
  /**
   * Subclasses fill strings; empty entries come from the parent table.
   */
  public static class Table extends StringArrayResourceBundle {
  }
}
