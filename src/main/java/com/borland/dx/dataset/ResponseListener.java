package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Answers a question the store asks its application, such as whether to commit a transaction
 * whose connection is closing.
 */
public interface ResponseListener extends EventListener {
  /**
   * May call ok or cancel; the last call before the asker reads isOk decides.
   */
  void response(ResponseEvent event);
}
