package com.borland.dbtools.common;

import java.awt.GridLayout;

import javax.swing.JPanel;

/**
 * A row of buttons of the same size, in the order they are added.
 */
public class ButtonStrip extends JPanel {

  public ButtonStrip() {
    // One row with as many columns as buttons and 5 pixels between them; the grid gives every
    // button the same size.
    super(new GridLayout(1, 0, 5, 0));
  }
}
