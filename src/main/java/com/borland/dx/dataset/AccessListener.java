package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Told when a data set or a store connection opens or closes.
 */
public interface AccessListener extends EventListener {
  /**
   * Called with an OPEN or CLOSE event; for a close, getReason says why.
   */
  void accessChange(AccessEvent event);
}
