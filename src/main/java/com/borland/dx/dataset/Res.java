package com.borland.dx.dataset;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * The message table of this package, loaded once for the default locale.
 */
class Res {
  /**
   * Loaded when the class initializes. A missing bundle makes that initialization fail.
   */
  static final StringArrayResourceBundle bundle =
    (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dx.dataset.ResTable");
}
