/*
 * Holds listeners in an array that is never changed after construction; add, remove and merge each
 * build a new multicaster or return an existing one, and dispatch hands a DispatchableEvent to
 * every listener in array order.
 */
package com.borland.jb.util;

import java.util.EventListener;

/**
 * An immutable list of listeners. add, remove and merge return a new multicaster (null when no
 * listener is left), so a dispatch in progress is never disturbed by a change.
 */
public class EventMulticaster {
  private final EventListener[] listeners;

  private EventMulticaster(EventListener[] listeners) {
    this.listeners = listeners;
  }

  public static EventMulticaster add(EventMulticaster multicaster, EventListener listener) {
    return merge(multicaster, new EventMulticaster(new EventListener[] {listener}));
  }

  /**
   * Removes only the first listener identical by == and returns the same multicaster when none
   * matches. For example, [A,B,C] without B copies A, then C into index 1, giving [A,C].
   */
  public static EventMulticaster remove(EventMulticaster multicaster, EventListener listener) {
    if (multicaster == null) {
      return null;
    }
    EventListener[] old = multicaster.listeners;
    for (int i = 0; i < old.length; ++i) {
      if (old[i] == listener) {
        if (old.length == 1) {
          return null;
        }
        EventListener[] fewer = new EventListener[old.length - 1];
        System.arraycopy(old, 0, fewer, 0, i);
        System.arraycopy(old, i + 1, fewer, i, old.length - i - 1);
        return new EventMulticaster(fewer);
      }
    }
    return multicaster;
  }

  /**
   * A null side returns the other unchanged; otherwise a's listeners come before b's.
   */
  public static EventMulticaster merge(EventMulticaster a, EventMulticaster b) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    EventListener[] both = new EventListener[a.listeners.length + b.listeners.length];
    System.arraycopy(a.listeners, 0, both, 0, a.listeners.length);
    System.arraycopy(b.listeners, 0, both, a.listeners.length, b.listeners.length);
    return new EventMulticaster(both);
  }

  /**
   * A duplicated listener receives the event once per entry.
   */
  public void dispatch(DispatchableEvent event) {
    for (int i = 0; i < listeners.length; ++i) {
      event.dispatch(listeners[i]);
    }
  }
}
