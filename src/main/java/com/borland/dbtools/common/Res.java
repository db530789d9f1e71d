package com.borland.dbtools.common;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * The string table of this package (indices in ResIndex), loaded once for the default locale.
 */
class Res {
  /**
   * Loaded once, when Res is first used; a missing or wrongly typed table fails that first use.
   */
  static final StringArrayResourceBundle bundle =
    (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dbtools.common.ResTable");
}
