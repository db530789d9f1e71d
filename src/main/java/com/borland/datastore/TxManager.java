package com.borland.datastore;

import com.borland.dx.dataset.Designable;
import com.borland.jb.util.EventMulticaster;

/**
 * Holds the transaction log settings of a DataStore, starts and shuts down
 * its log writer, and runs checkpoints on a separate thread.
 */

public class TxManager implements Designable, Runnable {

  private EventMulticaster eventMulticaster;

  boolean readOnly;
  long logFileSize;
  TxSettings storeSettings;
  /**
   * Snapshot taken at startup. While started, the getters read it, so changes made through the
   * setters only apply after the next startup.
   */
  TxSettings activeSettings = null;
  LogStore store;
  boolean started;
  LogManager logWriter;
  private StatusRecorder statusRecorder;
  private Thread checkPointThread;
  private boolean stopRequested;
  private long lastCheckPointLsn, checkPointBase;
  private TxSettings settings = new TxSettings();
  private transient TxFactory txFactory;
  private String bLogDir;

  final int getStoreFlags() { return store.getFlags(); }
  final TxFactory getTxFactory() { return txFactory; }

  private final TxSettings getActiveSettings() {
    if (started) return activeSettings;
    else return settings;
  }

  final TxSettings getSettings() { return settings; }
  final int getEnabledState() { return settings.enabledState; }
  final void setEnabledState(int state) { settings.enabledState = state; }

  /**
   * Only the value 1 means disabled; any other value counts as enabled.
   */
  public final boolean isEnabled() { return settings.enabledState != 1; }
  public final void setEnabled(boolean enable) {
    if (enable) settings.enabledState = 0;
    else settings.enabledState = 1;
    notifyStoreChanged();
  }

  /**
   * Body of the checkpoint thread started by checkPointIfNeeded().
   */
  public void run() {
    // Local copy, so a concurrent shutdown() setting the store to null cannot fail this method
    // halfway through.
    LogStore store = this.store;
    if (store != null) {
      long lsn;
      // A checkpoint is made only if the log has moved past the base of the previous one.
      if ((lsn = store.getLsn(null)) > checkPointBase) {
        try { store.checkpoint(this); }
        catch (Exception ex) {
          checkPointThread = null;
          return;
        }
        lsn = store.getLsn(null);
        boolean sync;
        sync = store.needsSync();
        synchronized (this) {
          if (started) {
            // The LSN passed to the log writer is capped at the checkpoint LSN in the active
            // settings.
            if (lsn > activeSettings.checkpointLsn) lsn = activeSettings.checkpointLsn;
            // The started check under the lock guards against shutdown() having set logWriter to
            // null meanwhile.
            if (sync) try { logWriter.checkpoint(lsn); }
            catch (Exception ex) {}
            lastCheckPointLsn = logWriter.getLsn();
            checkPointBase = lastCheckPointLsn;
          }
        }
      } else synchronized (this) {
        if (started) lastCheckPointLsn = logWriter.getLsn();
      }
    }
    // Clearing this allows checkPointIfNeeded to start the next thread.
    checkPointThread = null;
  }

  /**
   * Starts a checkpoint thread when more log has been written since the
   * last checkpoint than the check frequency allows.
   */
  final synchronized void checkPointIfNeeded() {
    // At most one checkpoint thread runs at a time, and none runs for a read-only or stopped
    // manager.
    if (!started || readOnly || checkPointThread != null) return;
    else logWriter.refresh();
    if (logDistance(activeSettings.maxLogSize,
                    logWriter.getLsn(), lastCheckPointLsn) > activeSettings.checkFrequency)
      (checkPointThread = new Thread(this, "CheckPoint")).start();
  }
  /* an lsn holds the log file number in its upper 32 bits and the offset
     within that file in its lower 32 bits */
  private final long logDistance(long logsize, long last, long previous) {
    // Example with logsize 67108864: last = file 3, offset 100 and previous = file 1, offset 500
    // give 2*67108864 + 100 - 500 = 134217328. If previous is ahead of last, the result is 0.
    int maxfile = (int) (last>>32), prevfile = (int) (previous>>32);
    if (previous>last) return 0;
    if (maxfile == prevfile) return last-previous;
    else return (maxfile-prevfile)*logsize +
             (last&0xffffffffL) - (previous&0xffffffffL);
  }

  final void setEventMulticaster(EventMulticaster multi) {
    eventMulticaster = multi;
  }
  final String getStoreName() {return store.getName();}

  // Control Methods ************************************************************
  /**
   * Shuts down the log writer and the status recorder.
   * @param sync
   */
  synchronized void shutdown(long recoveryBase, boolean sync) {
    // The status recorder is told about begin and end only when started was true on entry.
    if (started) if (statusRecorder != null)
      statusRecorder.shutDownBegin(getStoreName());
    if (logWriter != null) {
      logWriter.shutdown(recoveryBase, sync);
      logWriter = null;
    }
    if (started) {
      started = false;
      if (statusRecorder != null) {
        statusRecorder.shutDownEnd(getStoreName());
        statusRecorder.close();
      }
    }
    // The store is also cleared, so setStore must be called again before the next startup.
    statusRecorder = null;
    store = null;
    activeSettings = null;
  }
  /**
   * Starts the log writer for the store, unless already started.
   *
   * @param readOnly passed on to the log writer when it starts
   */
  synchronized void startup(TxFactory factory, boolean readOnly) {
    if (started) return;
    // Reads the readOnly field, not the parameter. A read-only manager with no size set gets
    // MIN_LOG_SIZE (131072 bytes).
    if (this.readOnly && settings.maxLogSize==0) setMaxLogSize(MIN_LOG_SIZE);
    // Copied so that later setter calls do not change the running log.
    activeSettings = settings.copy();
    storeSettings = store.getSettings();
    logWriter = new LogManager();
    // A status recorder is created only for a writable manager, and only if the manager or the
    // store asks for one.
    if (!this.readOnly) {
      if (isRecordStatus() || storeSettings.isStatusRecorded()) {
        statusRecorder = new StatusRecorder();
      }
      logWriter.setStatusRecorder(statusRecorder);
    }
    store.setLogManager(logWriter);
    logWriter.setTxManager(this);
    txFactory = factory;
    logWriter.start(readOnly);
    // Distances for checkpoints are measured from the last recorded checkpoint LSN.
    lastCheckPointLsn = activeSettings.checkpointLsn;
    checkPointBase = lastCheckPointLsn;
    // Set last, so getters keep reading settings until startup has completed.
    started = true;
  }
  final boolean isStarted() {return started;}
  synchronized void setStore(LogStore store) {
    this.store = store;
  }
  private final void notifyStoreChanged() {
    // Before startup, changes only update settings and the store is not notified.
    if (started) store.settingsChanged();
  }

  // Transaction Settings Methods ***********************************************
  /**
   *  @returns    true if commits may complete before the log is flushed
   */
  public boolean isSoftCommit() {
    return getActiveSettings().commitMode == 1;
  }
  /**
   *  @param softCommit true if commits may complete before the log is flushed
   */
  public synchronized void setSoftCommit(boolean softCommit) {
    if (softCommit) settings.commitMode = 1;
    else settings.commitMode = 0;
    notifyStoreChanged();
  }

  /**
   * Returns the number of bytes that must be written to the transaction log
   * before a checkpoint is started.
   */
  public int getCheckFrequency() {
    int frequency;
    if (started) frequency = activeSettings.checkFrequency;
    else {
      frequency = settings.checkFrequency;
      // A 0 in settings means the default value. Once started, the active value is returned as it
      // is.
      if (frequency == 0) frequency = DEFAULT_CHECK_FREQUENCY;
    }
    return frequency;
  }
  /**
   *  @param bytes number of log bytes between checkpoints
   */
  public synchronized void setCheckFrequency(int bytes) {
    settings.checkFrequency = bytes;
    notifyStoreChanged();
  }

  public final boolean isRecordStatus() {
    return getActiveSettings().recordStatus == 1;
  }

  public final synchronized void setRecordStatus(boolean recordStatus) {
    if (recordStatus) settings.recordStatus = 1;
    else settings.recordStatus = 0;
    notifyStoreChanged();
  }

  /**
   * The maximum size in bytes that a log file can grow before a new log
   * file is begun.
   */
  public int getMaxLogSize() {
    int size;
    if (started) size = activeSettings.maxLogSize;
    else {
      size = settings.maxLogSize;
      if (size == 0) size = DEFAULT_LOG_SIZE;
    }
    return size;
  }
  /**
   *  @param newSize the size in bytes before starting a new log
   */
  public synchronized void setMaxLogSize(int newSize) {
    settings.maxLogSize = newSize;
    notifyStoreChanged();
  }
  /**
   * @returns the maximum number of log files that can be open at any given time
   */
  public int getMaxOpenLogs() {
    int count;
    if (started) count = activeSettings.maxOpenLogs;
    else {
      count = settings.maxOpenLogs;
      if (count == 0) count = DEFAULT_OPEN_LOGS;
    }
    return count;
  }
  public synchronized void setMaxOpenLogs(int maxOpenLogs) {
    settings.maxOpenLogs = maxOpenLogs;
    notifyStoreChanged();
  }

  public final String getBLogDir() {return bLogDir; }
  public final String getALogDir() {return getActiveSettings().aLogDir; }

  /**
   * bLogDir lives on the manager, not in settings, so it is not part of the startup snapshot.
   */
  public synchronized void setBLogDir(String logdir) {
    bLogDir = logdir;
    settings.logDirChanged = true;
    notifyStoreChanged();
  }

  public synchronized void setALogDir(String logdir) {
    settings.aLogDir = logdir;
    settings.logDirChanged = true;
    notifyStoreChanged();
  }
  /**
   *  @returns the log block size in kilobytes
   */
  public final int getLogBlockSize() {
    // Stored in bytes and reported in kilobytes. The default of 4 is 4096 bytes and reports as 4.
    if (started) return activeSettings.logBlockSize/1024;
    else {
      int size = settings.logBlockSize;
      if (size==0) size = DEFAULT_LOG_BLOCK_SIZE*1024;
      return size/1024;
    }
  }
  /**
   *  @param bytes the log block size in kilobytes
   */
  public final void setLogBlockSize(int bytes) {
    // Example: 8 is stored as 8192 bytes.
    settings.logBlockSize = bytes*1024;
  }

  /**
   * 12582912 is 12 MiB, 67108864 is 64 MiB, and 131072 is 128 KiB.
   */
  public static final int
    MAX_CHECK_FREQUENCY = 2147483647,
    MIN_CHECK_FREQUENCY = 8192,
    DEFAULT_CHECK_FREQUENCY = 12582912;
  public static final int  MAX_OPEN_LOGS=16,
                           MAX_LOG_BLOCK_SIZE=16,
                           MIN_LOG_BLOCK_SIZE=4,
                           DEFAULT_LOG_BLOCK_SIZE=4,
                           MIN_OPEN_LOGS=2,
                           DEFAULT_OPEN_LOGS=2,
                           DEFAULT_LOG_SIZE=67108864,
                           MIN_LOG_SIZE=131072;
}
