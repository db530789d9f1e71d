/*
 * Keeps one StreamHandle per stream name and type. getHandle creates a handle on the first request
 * and returns that same handle afterwards. removeHandle detaches the connection and drops the
 * handle only once it has no requests and no attached connections.
 */
package com.borland.datastore;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The stream handles of a store, one per stream name and type.
 */
class HandleManager {
  private final Hashtable handles = new Hashtable();

  private static String key(String name, int type) {
    // Type 3 and name "a:b" give "3:a:b"; the type is only digits before the first colon, so two
    // pairs never share a key.
    return type + ":" + name;
  }

  synchronized StreamHandle getHandle(DataStoreConnection c, String name, int type, int options) {
    String k = key(name, type);
    StreamHandle h = (StreamHandle) handles.get(k);
    if (h == null) {
      h = new StreamHandle(name, type, options);
      handles.put(k, h);
    }
    return h;
  }

  synchronized void removeHandle(DataStoreConnection c, String name, int type, int options) {
    StreamHandle h = (StreamHandle) handles.get(key(name, type));
    if (h != null) {
      h.detach(c, true);
      // The handle stays in the table while other connections still use it.
      if (h.requests.isEmpty() && h.attached.isEmpty())
        handles.remove(key(name, type));
    }
  }

  synchronized Enumeration elements() {
    return handles.elements();
  }
}
