package com.borland.dx.dataset;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;
import java.util.EventObject;

/**
 * An open or close of a data set or of a store connection. For a close the reason says why:
 * UNSPECIFIED for a plain close, or the mode that MatrixData.closeStorage was given when the
 * store took the storage away (7 when the table leaves its group for good, 8 when it is closed
 * to be opened again).
 */
public class AccessEvent extends EventObject implements DispatchableEvent {
  public static final int OPEN = 1;
  public static final int CLOSE = 2;

  /**
   * Equal to OPEN; a reason and an ID are read from different getters.
   */
  public static final int UNSPECIFIED = 1;

  private final int id;
  private final int reason;

  public AccessEvent(Object source, int id, int reason) {
    super(source);
    this.id = id;
    this.reason = reason;
  }

  public int getID() {
    return id;
  }

  public int getReason() {
    return reason;
  }

  /**
   * Only AccessListeners may be passed; any other listener throws ClassCastException.
   */
  public void dispatch(EventListener listener) {
    ((AccessListener) listener).accessChange(this);
  }
}
