package com.borland.datastore.jdbc;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A status event of a DataStoreServer. Codes: 1 server error, 2 connection error,
 * 4 client connected, 5 client disconnected, 6 status log error.
 */
public class ServerStatusEvent extends EventObject implements DispatchableEvent {
  private int code;
  /**
   * Transient, so an event that was serialized and read back has no connection.
   */
  private transient ServerConnection connection;
  private Throwable exception;

  public ServerStatusEvent(int code, ServerConnection connection, Object source, Throwable exception) {
    super(source);
    this.code = code;
    this.connection = connection;
    this.exception = exception;
  }

  public int getStatusCode() {
    return code;
  }

  /**
   * The connection the event is about; null for server errors.
   */
  public ServerConnection getServerConnection() {
    return connection;
  }

  public Throwable getException() {
    return exception;
  }

  /**
   * The listener must be a ServerStatusListener; any other type throws ClassCastException.
   */
  public void dispatch(EventListener listener) {
    ((ServerStatusListener)listener).serverStatusMessage(this);
  }
}
