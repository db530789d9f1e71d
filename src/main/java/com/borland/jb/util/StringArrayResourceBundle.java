package com.borland.jb.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A resource bundle whose entries are an array of strings read by index. The keys seen through
 * the ResourceBundle interface are the indices as text. An entry that a localized table leaves
 * empty or null, or does not have, comes from the parent table.
 */
public class StringArrayResourceBundle extends ResourceBundle {
  protected String[] strings;

  public StringArrayResourceBundle() {
  }

  public String getString(int index) {
    // A negative index is not checked here and throws ArrayIndexOutOfBoundsException. An entry
    // missing from every table comes back as "".
    String s = strings != null && index < strings.length ? strings[index] : null;
    if ((s == null || s.length() == 0) && parent instanceof StringArrayResourceBundle) {
      return ((StringArrayResourceBundle) parent).getString(index);
    }
    return s == null ? "" : s;
  }

  public String format(int index, Object... args) {
    // MessageFormat treats single quotes as quoting, so a literal apostrophe in a message must be
    // doubled. {0} takes args[0].
    return MessageFormat.format(getString(index), args);
  }

  protected Object handleGetObject(String key) {
    try {
      int index = Integer.parseInt(key);
      String s = strings != null && index >= 0 && index < strings.length ? strings[index] : null;
      // An empty entry gives null only when there is a parent, so that ResourceBundle looks there.
      // Without a parent, the empty string is the answer.
      return s == null || (s.length() == 0 && parent != null) ? null : s;
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * For n strings the keys are "0" to "n-1", including empty entries.
   */
  public Enumeration getKeys() {
    Vector keys = new Vector();
    for (int i = 0; strings != null && i < strings.length; ++i) {
      keys.addElement(Integer.toString(i));
    }
    return keys.elements();
  }
}
