package com.borland.datastore;

/**
 * A row lock as a ROWLOCK log record keeps it: the internal row and whether it is exclusive. A
 * granted lock also names its connection and its row modes (those held, and those tolerated in
 * others).
 */
class JoinEntry {
  int id;
  boolean exclusive;
  DataStoreConnection connection;
  /**
   * Row modes as lockRow passes them, with 0x20 for exclusive; tolerated holds the modes allowed
   * to others.
   */
  int held;
  int tolerated;
  /** The grants of this lock (LockManager.lockRow calls). */
  int grants;
}
