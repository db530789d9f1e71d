package com.borland.datastore;

/**
 * The transaction settings of a store: what TxManager snapshots at startup and what the store
 * header keeps. A zero means the default value.
 */
class TxSettings implements Cloneable {
  int enabledState;
  /** 1 means soft commit. */
  int commitMode;
  int checkFrequency;
  int recordStatus;
  int maxLogSize;
  int maxOpenLogs;
  /** In bytes. */
  int logBlockSize;
  String aLogDir;
  String bLogDir;
  boolean logDirChanged;
  /** Where recovery starts reading the log. */
  long checkpointLsn;

  TxSettings copy() {
    try {
      // Every field is a primitive or a String, so this field-by-field clone shares nothing that
      // can change.
      return (TxSettings) clone();
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  boolean isStatusRecorded() {
    // Only 1 records status; the default 0 does not.
    return recordStatus == 1;
  }
}
