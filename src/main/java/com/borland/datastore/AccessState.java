package com.borland.datastore;

/**
 * A connection's context for logging: the TxLog its changes and compensations go to.
 */
class AccessState {
  /**
   * May be null; page changes are then marked written without a log record (see
   * BlobLocator.allocatePage).
   */
  TxLog txLog;
}
