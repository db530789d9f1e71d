package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.text.MessageFormat;

/**
 * Exception from operations on the Transaction Manager
 */

public class TxException extends DataSetException {
  /**
   * Set only by throwWithDetails, for row lock timeouts: the log position, whether an exclusive
   * lock was requested, and the holder.
   */
  long position;
  boolean exclusive;
  StreamManager holder;
  /**
   * Set only by lockTimeout(StreamHandle, StreamRequest, int), for structure lock timeouts. The
   * row lock fields stay unset in that case.
   */
  int index;
  StreamHandle table;
  StreamRequest row;
  /**
   * When set, getMessage returns detail.toString() instead of the message passed to the
   * constructor.
   */
  ErrorDetail detail; // better exception details, if not null

  public static final int READONLYTX_START_FAILED = 6033;
  /**
   * A physical undo to the transaction log is needed but not allowed.
   */
  public static final int PHYS_UNDO_NEEDED        = 6032;
  /**
   * The transaction has already been started when start was called
   */
  public static final int TX_ALREADY_STARTED      = 6030;
  /**
   * The transaction could not append to the transaction log.
   */
  public static final int APPEND_FAILED           = 6029;
  /**
   * A transactional deadlock occured.
   */
  public static final int DEADLOCK                = 6028;

  /**
   * An XA transaction is still active.
   */
  public static final int XA_ACTIVE               = 6027;
  /**
   * A row lock request has timed out.
   */
  public static final int ROW_LOCK_TIMEOUT        = 6026;
  /**
   * The log being opened is older than the information already in the
   * transaction log.
   */
  public static final int OLD_LOG                 = 6025;

  /**
   * A structure level lock (open stream) has timed out.
   */
  public static final int LOCK_TIMEOUT            = 6024;
  /**
   * Internal error.  Indicates an invalid state for the transaction.
   */
  static final int BAD_TX_STATE                = 6023;
  /**
   * Recovery of the DataStore was denied.
   */
  public static final int RECOVERY_DENIED         = 6022;
  /**
   * Starting a transaction has been denied.
   */
  public static final int TX_NOT_ALLOWED          = 6021;
  /**
   * A transaction was required to perform an operation but was
   * not found
   */
  public static final int TX_REQUIRED             = 6020;
  /**
   * The transaction could not start because another Transaction Manager
   * is in use.
   */
  public static final int TX_MANAGER_INUSE        = 6018;
  /**
   * A checkpoint file cannot be found.
   */
  public static final int MISSING_CHECKPOINT_FILE = 6017;
  /**
   * A missing log file has been detected.
   */
  public static final int MISSING_LOG_FILE        = 6016;
  public static final int INVALID_LSN             = 6015;
  /**
   * Attempting to perform a transactional operation on a non-transactional
   * stream
   */
  public static final int NOT_TRANSACTIONAL       = 6014;

  /**
   * The user name is invalid.
   */
  public static final int INVALID_USER_NAME = 6011;
  /**
   * Too many files are open at the same time.
   */
  public static final int TOO_MANY_OPEN_FILES = 6010;
  public static final int ANCHOR_TOO_OLD = 6009;
  public static final int BIRTHSTAMP_MISMATCH = 6008;
  public static final int INVALID_ANCHOR_FILE = 6007;
  public static final int INVALID_ANCHOR_LENGTH = 6006;
  public static final int AMBIGUOUS_LOGDIR = 6005;
  public static final int LOGDIR_MISMATCH = 6004;
  public static final int NEED_A_LOGDIR = 6003;
  public static final int LOG_EXISTS = 6000;

  private static final int LOG_EXISTS_CODE = 6000;

  @Override
  public String getMessage() {
    // deadlock() passes a null message, so detail is its only text. If deadlock is given a null
    // detail, this falls back to the superclass message.
    if (detail == null) return super.getMessage();
    else return detail.toString();
  }


  /**
   * Read only transaction could not start because another connection with
   * modifications is not commiting.
   * @param time      milliseconds waiting for open physical transaction to commit
   * @param culprit   connection that is not commiting its transaction
   */
  static final void readOnlyStartFailed(long time, DataStoreConnection culprit) {
    // The time is passed as a String. MessageFormat would otherwise format a Long with grouping,
    // so 1500 prints as "1500" rather than "1,500". {0} is the time and {1} is the connection
    // name, so the argument order must match.
    throwCode(READONLYTX_START_FAILED, MessageFormat.format(
      "Read only transaction could not start because {1} connection with " +
      "modifications to the database has not commited for {0} milliseconds",
      Long.toString(time), StreamHandle.connectionName(culprit)));
  }

  /**
   * This exception indicates that a physical undo is needed but has been
   * disabled.
   */
  static final void physUndoNeeded() {
    throwCode(PHYS_UNDO_NEEDED, Res.bundle.getString(34));
  }

  static final void txAlreadyStarted(String username, String txname) {
    throwCode(TX_ALREADY_STARTED, Res.bundle.format(6, username, txname));
  }

  static final void appendFailed() {
    throwCode(APPEND_FAILED, Res.bundle.getString(16));
  }

  static final void deadlock(ErrorDetail error) {
    // Built directly rather than through throwCode so the detail can be attached before throwing.
    TxException ex = new TxException(DEADLOCK, null);
    ex.detail = error;
    throw ex;
  }

  static final void xaActive() {
    throwCode(XA_ACTIVE, Res.bundle.getString(8));
  }


  static final void oldLog(String path, long lsn, long last) {
    // Both LSNs are shown in hex, the same form invalidLsn uses.
    throwCode(OLD_LOG, Res.bundle.format(37, path,
                                    Long.toHexString(lsn),
                                    Long.toHexString(last)));
  }

  /**
   * Throws a ROW_LOCK_TIMEOUT exception.
   *
   * @param holder        who has the requested lock
   * @param recpos        Position in the transaction log where the lock timed out.
   * @param exclusive     Indicates whether an exclusive lock was requested when the timeout occured.
   */
  static final void rowLockTimeout(StreamManager holder, long recpos,
                                   boolean exclusive) {
    // No message is given here. The holder, position and mode fields are the only details on this
    // exception.
    throwWithDetails(ROW_LOCK_TIMEOUT, null, holder, recpos, exclusive);
  }

  /**
   * Throws a ROW_LOCK_TIMEOUT exception with a message.
   *
   * @param recpos        Position in the transaction log where the lock timed out.
   * @param exclusive     Indicates whether an exclusive lock was requested when the timeout occured.
   */
  static final void rowLockTimeout(String dbname, String dbtype, String user,
                                   StreamManager holder, long recpos,
                                   boolean exclusive) {
    // The String[] form passes four arguments to resource 7, in the order name, type, user,
    // position.
    throwWithDetails(ROW_LOCK_TIMEOUT, Res.bundle.format(
      7,
      new String[] {dbname, dbtype, user, Long.toString(recpos)}),
      holder, recpos, exclusive);
  }
  /**
   * Throws a LOCK_TIMEOUT exception for a structure lock.
   *
   * @param holder        The stream that timed out
   * @param culprit       The stream request that has the table open
   * @param at            The index of the culprit request that holds the lock
   */
  static final void lockTimeout(StreamHandle holder, StreamRequest culprit,
                                int at) {
    // The message is null. The stream, the culprit request and its index are carried in the table,
    // row and index fields.
    TxException ex = new TxException(LOCK_TIMEOUT, null);
    ex.table = holder;
    ex.row = culprit;
    ex.index = at;
    throw ex;
  }
  /**
   * Throws a LOCK_TIMEOUT exception with a message.
   */
  static final void lockTimeout(String dbname, String dbtype, String user) {
    throwCode(LOCK_TIMEOUT, Res.bundle.format(23,
                                         dbname, dbtype, user));
  }

  static final void txManagerInUse(String dbname) {
    throwCode(TX_MANAGER_INUSE, Res.bundle.format(92, dbname));
  }

  static final void recoveryDenied(String dbname) {
    throwCode(RECOVERY_DENIED, Res.bundle.format(96, dbname));
  }

  static final void txNotAllowed(String dbname) {
    throwCode(TX_NOT_ALLOWED, Res.bundle.format(127, dbname));
  }

  /**
   * Creates an exception indicating that an operation required a transaction
   */
  static final void txRequired(String dbname) {
    throwCode(TX_REQUIRED, Res.bundle.format(135, dbname));
  }
  /**
   * Creates an exception indicating that an operation required a transaction
   */
  static final void txRequiredInContext(String operation) {
    throwCode(TX_REQUIRED, Res.bundle.format(41, operation));
  }


  static final void missingCheckpointFile(String dbname) {
    throwCode(MISSING_CHECKPOINT_FILE, Res.bundle.format(50,
                                                    dbname));
  }

  static final void missingLogFile(String dbname) {
    throwCode(MISSING_LOG_FILE, Res.bundle.format(40, dbname));
  }

  static final void invalidLsn(String dbname, long lsn) {
    throwCode(INVALID_LSN, Res.bundle.format(85,
                                        dbname, Long.toHexString(lsn)));
  }

  /**
   * Creates and throws an exception indicating that a transactional
   * operation was attempted on a nontransactional stream
   */
  static final void notTransactional(String streamname, String dbname) {
    throwCode(NOT_TRANSACTIONAL, Res.bundle.format(119,
                                              streamname, dbname));
  }

  static final void invalidUserName(String name) {
    throwCode(INVALID_USER_NAME, Res.bundle.format(116, name));
  }

  static final void tooManyOpenFiles(String file) {
    throwCode(TOO_MANY_OPEN_FILES, Res.bundle.format(104, file));
  }

  static final void anchorTooOld(String reason, String anchor) {
    throwCode(ANCHOR_TOO_OLD, Res.bundle.format(91, anchor));
  }

  static final void birthstampMismatch(String datastore, String anchor,
                                       String log, String checkpoint) {
    throwCode(BIRTHSTAMP_MISMATCH, Res.bundle.format(53,
    new String[] {datastore, anchor, log, checkpoint}));
  }

  static final void invalidAnchorLength(String anchor) {
    throwCode(INVALID_ANCHOR_LENGTH, Res.bundle.format(117, anchor));
  }
  /**
   * Same resource key as the single-argument overload, with the length added as a second argument.
   */
  static final void invalidAnchorLength(String anchor, int len) {
    throwCode(INVALID_ANCHOR_LENGTH, Res.bundle.format(117, anchor,
                                                  Integer.toString(len)));
  }
  static final void ambiguousLogDir(String datastore, String bLogDir, String aLogDir) {
    throwCode(AMBIGUOUS_LOGDIR, Res.bundle.format(90, datastore, bLogDir, aLogDir));
  }

  static final void needLogDir(String datastore) {
    throwCode(NEED_A_LOGDIR, Res.bundle.format(105, datastore));
  }

  static final void logDirMismatch(String datastore) {
    throwCode(LOGDIR_MISMATCH, Res.bundle.format(76, datastore));
  }

  static final void logExists(String logfile) {
    throwCode(LOG_EXISTS, Res.bundle.format(32, logfile));
  }


  /* Exception Throwing Utilities *********************************************/

  /**
   * Creates and exception with detail fields suitable for lock timeouts.
   * @param code      error code
   * @param msg       helpful message explanation
   * @param holder    who has the requested lock
   * @param recpos    the position within the log when the timeout occured
   * @param exclusive true if an exclusive lock was requested
   */
  private static final void throwWithDetails(int code, String msg,
                                             StreamManager holder,
                                             long recpos, boolean exclusive) {
    // Every static helper in this class ends by throwing and never returns normally, so no code
    // after a call to one of them runs.
    TxException ex = new TxException(code, msg);
    ex.holder = holder;
    ex.position = recpos;
    ex.exclusive = exclusive;
    throw ex;
  }

  private static final void throwCode(int code, String msg) {
    throw new TxException(code, msg);
  }

  /**
   * Package-private; outside code receives these through the static helpers above.
   */
  TxException(int code, String msg, Exception ex) {
    super(code, msg, ex);
  }
  TxException(int code, String msg) {
    super(code, msg);
  }


}
