/*
 * Checks that VerifierStreamHandler writes printed lines into a JTextArea up to a character limit
 * and marks the cut with "...".
 */
package com.borland.dbtools.dsx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class VerifierStreamHandlerTest {

  @Test
  void printsIntoTheAreaUpToTheLimit() throws Exception {
    JTextArea area = new JTextArea();
    // With a limit of 12, "lock one\n" takes 9 characters and leaves 3. So "loc" gets in, then
    // "\n...\n", and the third line is dropped.
    VerifierStreamHandler out = new VerifierStreamHandler(area, null, 12);
    out.println("lock one");
    out.println("lock two");
    out.println("lock three");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    assertEquals("lock one\nloc\n...\n", area.getText());
  }
}
