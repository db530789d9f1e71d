package com.borland.jb.util;

import java.util.EventListener;

/**
 * An event that an EventMulticaster hands to each of its listeners: the event knows which
 * method of its listener type to call.
 */
public interface DispatchableEvent {
  /**
   * Called once for each listener, in the multicaster's order.
   */
  void dispatch(EventListener listener);
}
