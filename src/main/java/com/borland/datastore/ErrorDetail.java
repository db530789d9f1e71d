package com.borland.datastore;

/**
 * The text of an exception built from parts, such as a deadlock cycle.
 */
class ErrorDetail {
  private final StringBuffer text = new StringBuffer();

  ErrorDetail append(String s) {
    // Parts are separated by newlines, with none before the first part or after the last.
    if (text.length() > 0)
      text.append('\n');
    text.append(s);
    return this;
  }

  public String toString() {
    return text.toString();
  }
}
