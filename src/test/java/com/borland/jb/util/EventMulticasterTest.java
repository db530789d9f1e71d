/*
 * Checks that a listener chain built with add and merge sends one dispatched event to every
 * listener in it, that remove drops a listener so later events skip it, and that removing the last
 * listener gives null.
 */
package com.borland.jb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import org.junit.jupiter.api.Test;

class EventMulticasterTest {
  private static class Heard implements EventListener {
    final List<String> events = new ArrayList<String>();
  }

  private static DispatchableEvent event(String name) {
    // The event appends its name to whichever Heard it reaches, so each list records the events
    // that listener received, in order.
    return listener -> ((Heard) listener).events.add(name);
  }

  @Test
  void dispatchesToEachAddedListenerAndNotToARemovedOne() {
    Heard a = new Heard();
    Heard b = new Heard();
    Heard c = new Heard();
    EventMulticaster m = EventMulticaster.add(null, a);
    m = EventMulticaster.add(m, b);
    m = EventMulticaster.merge(m, EventMulticaster.add(null, c));
    m.dispatch(event("one"));
    m = EventMulticaster.remove(m, b);
    m.dispatch(event("two"));
    assertEquals(List.of("one", "two"), a.events);
    assertEquals(List.of("one"), b.events);
    assertEquals(List.of("one", "two"), c.events);
    m = EventMulticaster.remove(EventMulticaster.remove(m, a), c);
    assertNull(m);
  }
}
