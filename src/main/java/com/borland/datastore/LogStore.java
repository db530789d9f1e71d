package com.borland.datastore;

/**
 * The store side of a TxManager: the DataStore whose log it runs and checkpoints.
 */
interface LogStore {
  /** 0x01 the store is being created, 0x02 read-only, 0x04 its last shutdown was clean. */
  int getFlags();

  /** The birth stamp of the store file, which its log files carry too. */
  long getBirthStamp();

  /** The end of the log. */
  long getLsn(Object context);

  /** Writes the cached changes and sets m.activeSettings.checkpointLsn. */
  void checkpoint(TxManager m);

  /** True when the last checkpoint wrote anything. */
  boolean needsSync();

  /** The absolute path of the store file. */
  String getName();

  /** The persisted settings. */
  TxSettings getSettings();

  /**
   * Hands the store the LogManager it is to use.
   */
  void setLogManager(LogManager logManager);

  /** Rewrites the store header after a setting changed. */
  void settingsChanged();
}
