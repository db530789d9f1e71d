package com.borland.dbswing;

import javax.swing.JScrollPane;

/**
 * A scroll pane for a table: the table goes into its viewport and scrolls under a fixed header.
 */
public class TableScrollPane extends JScrollPane {

  /**
   * Nothing is set here; a JTable placed in the viewport puts its header in the column header
   * itself.
   */
  public TableScrollPane() {
  }
}
