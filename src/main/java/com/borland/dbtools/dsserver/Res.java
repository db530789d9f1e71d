/*
 * Loads the ResTable string-array bundle once, when the class is initialized, and serves its
 * strings by the integer constants declared in this package's ResIndex.
 */
package com.borland.dbtools.dsserver;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {
  static final StringArrayResourceBundle bundle =
    (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dbtools.dsserver.ResTable");
  /**
   * Refers to the same bundle object as bundle.
   */
  static final StringArrayResourceBundle a = bundle;
  static String getString(int resId) {
    return bundle.getString(resId);
  }
}
