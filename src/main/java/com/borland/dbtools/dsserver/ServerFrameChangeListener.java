/*
 * Forwards each tab change event it receives to the owning ServerFrame's tabChanged method.
 */
package com.borland.dbtools.dsserver;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ServerFrameChangeListener implements ChangeListener {
    ServerFrame frame;
    public void stateChanged(ChangeEvent e) {
      frame.tabChanged(e);
    }
    ServerFrameChangeListener(ServerFrame frame) {
      this.frame = frame;
    }

}
