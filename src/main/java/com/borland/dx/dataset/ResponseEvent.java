package com.borland.dx.dataset;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;
import java.util.EventObject;

/**
 * A question to the listeners: the asker sets the answer it takes by default (ok or cancel), the
 * listeners may change it, and the asker reads it back with isOk.
 */
public class ResponseEvent extends EventObject implements DispatchableEvent {
  private final String message;
  /**
   * False until ok() is called, so the answer stays cancel unless the asker or a listener says ok.
   */
  private boolean ok;

  public ResponseEvent(Object source, int code, String message) {
    super(source);
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public void ok() {
    ok = true;
  }

  public void cancel() {
    ok = false;
  }

  public boolean isOk() {
    return ok;
  }

  /**
   * Only ResponseListeners may be given; any other listener fails the cast.
   */
  public void dispatch(EventListener listener) {
    ((ResponseListener) listener).response(this);
  }
}
