/*
 * Loads the package message table as a string-array resource bundle and looks messages up by
 * integer id; bundle and resources are the same object.
 */
package com.borland.datastore.javax.sql;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {
  final static StringArrayResourceBundle resources = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.javax.sql.ResTable");
  final static StringArrayResourceBundle bundle = resources;
  static String getMessage(int sid) {return resources.getString(sid);}
}
