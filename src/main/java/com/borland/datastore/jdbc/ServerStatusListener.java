package com.borland.datastore.jdbc;

import java.util.EventListener;

/**
 * Receives the status events of a DataStoreServer: errors, connects and disconnects.
 */
public interface ServerStatusListener extends EventListener {
  /**
   * Gets every code, errors and connection changes alike; tell them apart with getStatusCode.
   */
  void serverStatusMessage(ServerStatusEvent e);
}
