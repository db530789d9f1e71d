/*
 * Stand-in: the store explorer is a separate program that is not part of this tree. This window
 * only says so; the server's File menu opens it.
 */
package com.borland.dbtools.dsx;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class DataStoreExplorer extends JFrame {

  public DataStoreExplorer() {
    super("DataStore Explorer");
    JLabel label = new JLabel("<html>DataStore Explorer is a separate program.<br>"
                              + "It is not part of this build.</html>");
    label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    getContentPane().add(label, BorderLayout.CENTER);
    setShutDownOnExit(true);
    pack();
  }

  /**
   * Whether closing this window ends the program.
   */
  public void setShutDownOnExit(boolean shutDownOnExit) {
    setDefaultCloseOperation(shutDownOnExit ? WindowConstants.EXIT_ON_CLOSE
                             : WindowConstants.DISPOSE_ON_CLOSE);
  }
}
