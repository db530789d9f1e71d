package com.borland.dbtools.common;

import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that takes digits only, such as for a port number. Text with any other character
 * is refused as a whole, with the look and feel's error feedback (a beep).
 */
public class NumericFilterDocument extends PlainDocument {

  public void insertString(int offset, String text, AttributeSet attributes)
      throws BadLocationException {
    // A null insert is ignored.
    if (text == null)
      return;
    for (int i = 0; i < text.length(); ++i) {
      // One non-digit refuses the whole text, so pasting 80a inserts nothing.
      if (!Character.isDigit(text.charAt(i))) {
        UIManager.getLookAndFeel().provideErrorFeedback(null);
        return;
      }
    }
    // Only text made of digits alone gets here.
    super.insertString(offset, text, attributes);
  }
}
