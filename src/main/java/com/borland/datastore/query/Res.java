package com.borland.datastore.query;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * The message table of this package, loaded once for the default locale.
 */
public class Res {
  /**
   * getBundle picks the table for the default locale, such as ResTable_de, or falls back to
   * ResTable. The cast requires a StringArrayResourceBundle.
   */
  static final StringArrayResourceBundle bundle =
    (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.query.ResTable");
}
