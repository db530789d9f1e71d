package com.borland.datastore;

/**
 * Base for stream requests: ties a stream label to a connection and the
 * transaction it belongs to.
 */
abstract class TxDescriptor implements Cloneable {
  DataStoreConnection connection;
  Tx transaction;
  boolean active;
  String label;

  /**
   * transaction must be non-null.
   */
  String getTransactionName() {return transaction.name;}
  /**
   * Resource 9 when active, otherwise resource 5.
   */
  String getDescription() {return Res.bundle.getString(
        active? 9 : 5);
  }

  abstract TxDescriptor copy();
}
