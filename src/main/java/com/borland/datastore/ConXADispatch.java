package com.borland.datastore;

/**
 * A request of a global transaction that a connection runs for another one.
 */
interface ConXADispatch {
  /**
   * connection is the one that runs the request for another connection.
   */
  void dispatch(DataStoreConnection connection, int type);

  void commitOnResponse(DataStoreConnection connection);
}
