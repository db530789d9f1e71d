package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Told when the rows of a data set change: dataChanged for any change, postRow when a row was
 * posted.
 */
public interface DataChangeListener extends EventListener {
  void dataChanged(DataChangeEvent event);

  /**
   * Always followed by dataChanged for the same post.
   */
  void postRow(DataChangeEvent event);
}
