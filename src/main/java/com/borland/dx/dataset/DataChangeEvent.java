package com.borland.dx.dataset;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A change to the rows of a data set; the source is the data set.
 */
public class DataChangeEvent extends EventObject implements DispatchableEvent {
  /**
   * post fires POST_ROW and then DATA_CHANGED, so listeners hear of a post twice.
   */
  static final int DATA_CHANGED = 1;
  static final int POST_ROW = 2;

  private final int id;

  DataChangeEvent(Object source, int id) {
    super(source);
    this.id = id;
  }

  public void dispatch(EventListener listener) {
    // Every ID other than POST_ROW goes to dataChanged.
    if (id == POST_ROW) {
      ((DataChangeListener) listener).postRow(this);
    } else {
      ((DataChangeListener) listener).dataChanged(this);
    }
  }
}
