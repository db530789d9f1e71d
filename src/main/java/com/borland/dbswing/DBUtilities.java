package com.borland.dbswing;

import java.awt.Component;
import java.awt.Frame;

/**
 * Helpers for data-aware Swing components.
 */
public class DBUtilities {

  /**
   * The frame that holds component (component itself when it is one), or null when it is not
   * inside a frame.
   */
  public static Frame getFrame(Component component) {
    // Walks up the parents; a null component, or a tree with no frame, ends with null.
    while (component != null && !(component instanceof Frame))
      component = component.getParent();
    return (Frame) component;
  }
}
