package com.borland.datastore;

import java.util.Vector;

/**
 * One transaction as the log shows it: its first and last records, and for XA the branch and
 * the locks to restore.
 */
class TxRecord {
  int connectionId;
  int sequence;
  long firstLsn;
  long lastLsn;
  long priorLsn;
  long timestamp;
  String name;
  /** The next entry of a TxTable. */
  TxRecord next;
  /** The earlier segment of the same XA branch. */
  TxRecord branch;
  /** StreamRequest and JoinEntry items in log order. */
  Vector locks;
  int xaOp;
  byte xaState;
  byte[] xid;
  boolean physicalUndo;
  long logOffset;
  long flushedOffset;

  /**
   * A prepared branch, or one with a heuristic outcome, is kept through recovery's undo passes.
   */
  final boolean isPrepared() {
    // Only these three op codes count as prepared; every other value, 0 included, does not.
    return xaOp == 41 || xaOp == 28 || xaOp == 29;
  }
}
