/*
 * Checks that NumericFilterDocument keeps inserted digits and refuses any insert that holds a
 * non-digit.
 */
package com.borland.dbtools.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumericFilterDocumentTest {

  @Test
  void takesDigitsAndRefusesOtherText() throws Exception {
    NumericFilterDocument document = new NumericFilterDocument();
    document.insertString(0, "2508", null);
    // "x1" is refused whole, so its digit 1 is not kept either, and the text stays "2508".
    document.insertString(2, "x1", null);
    document.insertString(4, "-", null);
    assertEquals("2508", document.getText(0, document.getLength()));
  }
}
