package com.borland.datastore;

/**
 * A connection's transaction: the options its locks use and the rollback through the log.
 * XATx adds the records of a global transaction branch.
 */
public class Tx {
  int options;
  public boolean xa;
  boolean designTime;
  boolean finished;
  boolean completed;
  boolean monitorEnabled;
  String name;

  /**
   * Called at commit, before the COMMIT record is logged.
   */
  void apply(DataStoreConnection connection) {
    // The XA commit record is written only for a branch with work. The base hasWork is always
    // false, so a plain Tx never writes one.
    if (xa && hasWork())
      writeCommitRecord(connection);
    completed = true;
  }

  /**
   * Undoes the work after the savepoint, or the whole transaction when sp is null. A savepoint
   * rollback logs no COMMIT, so the transaction stays open in the log.
   */
  void rollbackTo(TxLog log, Savepoint sp) {
    log.flushLogBuffer();
    if (sp == null) {
      if (xa)
        writeRollbackRecord(log.connection);
      log.rollbackToSavepoint(null, log.priorLsn, log.autoCommit);
      // Only a full rollback marks the transaction completed; a savepoint rollback keeps it going.
      completed = true;
    }
    else {
      log.undoToSavepoint(sp, log.priorLsn, log.autoCommit);
      log.flushLogBuffer();
    }
  }

  void releaseLocks(DataStoreConnection connection) {
    DataStore store = connection.dataStore;
    // With no store or no lock manager, nothing is released.
    if (store != null && store.lockManager != null)
      store.lockManager.releaseAll(connection);
  }

  public boolean hasWork() {
    return false;
  }

  void writeCommitRecord(DataStoreConnection connection) {
  }

  void writeRollbackRecord(DataStoreConnection connection) {
  }
}
