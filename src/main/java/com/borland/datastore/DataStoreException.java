/*
 * Defines the datastore engine's error codes, each BASE_ERROR_CODE plus an offset, and
 * package-private static helpers that turn a failure into a thrown DataStoreException. Each throw
 * helper pairs one code constant with a message, usually built by Res.bundle from a numbered entry
 * and the helper's arguments. It hands both to the private raise, which does the actual throw;
 * throwStreamOpenTwice constructs and throws directly instead. Every helper is declared void yet
 * never returns normally, and the compiler does not know this, so code after a call still counts
 * as reachable.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;

/**
 * A DataStoreException is an exception for the Datastore Engine specific errors.
 * Code that traps DataSetException can also work with DataStoreExceptions.
 */
public class DataStoreException extends DataSetException {

  /**
   * Offset added to every code below, so the codes fall between 2001 and 2057; for example
   * WRITE_BLOCK_ERROR is 2000 + 22 = 2022.
   */
  private static final int BASE_ERROR_CODE = 2000;

  public static final int CONFLICTING_METHOD_DEF = BASE_ERROR_CODE + 57;
  public static final int METHOD_NAME_MISSING = BASE_ERROR_CODE + 56;
  public static final int METHOD_CLASS_MISSING = BASE_ERROR_CODE + 55;
  public static final int DROP_ERROR_METHOD_NONEXISTENT = BASE_ERROR_CODE + 54;
  public static final int CREATE_ERROR_METHOD_EXISTS = BASE_ERROR_CODE + 53;
  public static final int INVALID_SAVEPOINT = BASE_ERROR_CODE + 52;
  public static final int SECURITY_ERROR =  BASE_ERROR_CODE + 51;
  public static final int CONNECTION_COUNT_EXCEEDED =  BASE_ERROR_CODE + 50;
  public static final int DATASTORE_IS_UNLICENSED =  BASE_ERROR_CODE + 49;
  public static final int INVALID_DIRECTORY_ATTRIBUTES = BASE_ERROR_CODE + 48;
  public static final int CANNOT_LOCK_DIR = BASE_ERROR_CODE + 47;
  /**
   * Shares the value 2047 with CANNOT_LOCK_DIR, so a handler comparing error codes sees the two as
   * one case.
   */
  public static final int CANNOT_OPEN = BASE_ERROR_CODE + 47;
  public static final int INCOMPATIBLE_BLOCK_SIZE = BASE_ERROR_CODE + 46;
  public static final int INVALID_PATTERN = BASE_ERROR_CODE + 45;
  public static final int DATA_HAS_DUPLICATES = BASE_ERROR_CODE + 44;
  public static final int INLINE_TOO_SMALL = BASE_ERROR_CODE + 42;
  public static final int OLDER_VERSION = BASE_ERROR_CODE + 41;
  public static final int READ_ONLY = BASE_ERROR_CODE + 40;
  public static final int TOO_MANY_ERRORS = BASE_ERROR_CODE + 39;
  public static final int ROW_NOT_FOUND = BASE_ERROR_CODE + 38;
  public static final int FILE_EXISTS = BASE_ERROR_CODE + 36;
  public static final int DATASET_EXISTS = BASE_ERROR_CODE + 35;
  public static final int NEWER_VERSION = BASE_ERROR_CODE + 34;
  public static final int FILE_NOT_FOUND = BASE_ERROR_CODE + 33;
  /**
   * Shares the value 2033 with FILE_NOT_FOUND, so the code alone cannot tell a missing stream from
   * a missing file.
   */
  public static final int STREAM_NOT_FOUND = BASE_ERROR_CODE + 33;
  public static final int CANT_CREATE_OPEN_FILE = BASE_ERROR_CODE + 32;
  /**
   * Shares the value 2032 with CANT_CREATE_OPEN_FILE; throwCannotCreateFile therefore raises the
   * same number these two names stand for.
   */
  public static final int CANT_CREATE_OPEN_STREAM = BASE_ERROR_CODE + 32;
  public static final int STREAM_CLOSED   = BASE_ERROR_CODE + 31;
  public static final int DATASTORE_ALREADY_OPEN = BASE_ERROR_CODE + 30;
  public static final int BIGDECIMAL_PRECISION_ERROR = BASE_ERROR_CODE + 29;
  public static final int RESTRUCTURE_PARSE_ERROR = BASE_ERROR_CODE + 28;
  public static final int RESTRUCTURE_PRECISION_LOSS = BASE_ERROR_CODE + 27;
  public static final int RESTRUCTURE_DATA_LOSS = BASE_ERROR_CODE + 26;
  public static final int OPERATION_CANCELED = BASE_ERROR_CODE + 25;
  public static final int AGG_OPERATOR_NOT_FOUND = BASE_ERROR_CODE+24;
  public static final int READ_BLOCK_ERROR = BASE_ERROR_CODE + 23;
  public static final int WRITE_BLOCK_ERROR = BASE_ERROR_CODE + 22;

  /**
   * The offsets jump from 22 to 19 here, and further down several offsets have no constant, so the
   * codes are not a dense sequence.
   */
  public static final int DATASTORE_OPEN = BASE_ERROR_CODE + 19;
  public static final int DATASTORE_EXISTS = BASE_ERROR_CODE + 17;
  public static final int STORE_OPERATION_UNSUPPORTED = BASE_ERROR_CODE + 16;
  public static final int NAME_NOT_UNIQUE = BASE_ERROR_CODE + 15;
  public static final int STREAM_OPEN_TWICE = BASE_ERROR_CODE + 14;

  public static final int UPDATE_FAILED = BASE_ERROR_CODE + 13;
  public static final int DATASTORE_INVALID = BASE_ERROR_CODE + 12;
  public static final int DATASTORE_NOT_FOUND = BASE_ERROR_CODE + 11;

  public static final int DATASTORE_NOT_OPEN = BASE_ERROR_CODE + 10;
  public static final int COLUMN_NEEDS_RESTRUCTURE = BASE_ERROR_CODE + 9;
  public static final int CANNOT_RESTRUCTURE = BASE_ERROR_CODE + 8;
  public static final int DATASET_ALREADY_OPEN = BASE_ERROR_CODE + 7;



  public static final int ROW_TOO_WIDE = BASE_ERROR_CODE+6;
  public static final int DUPLICATE_KEY  = BASE_ERROR_CODE + 4;
  public static final int STORE_NAME_NOT_SET = BASE_ERROR_CODE + 1;

  static final void throwConflictingMethodDef(String methodName,
                                            Object classOrObject, Object prevClassOrObject) {
    // Entry 2 receives three arguments: the method name, the new class or object, and the earlier
    // one, in that order; the code raised is 2057.
    raise(CONFLICTING_METHOD_DEF, Res.bundle.format(2, methodName,
                                              classOrObject, prevClassOrObject));
  }

  static final void throwMethodNameMissing(String msg, String className) {
    raise(METHOD_NAME_MISSING, Res.bundle.format(10,msg, className));
  }

  static final void throwMethodClassMissing(String msg, String className) {
    raise(METHOD_CLASS_MISSING, Res.bundle.format(87, msg, className));
  }


  static final void throwDropMethodNonexistent(String methodName) {
    raise(DROP_ERROR_METHOD_NONEXISTENT,
          Res.bundle.format(25, methodName));
  }

  static final void throwCreateMethodExists(String methodName) {
    raise(CREATE_ERROR_METHOD_EXISTS,
          Res.bundle.format(69, methodName));
  }

  static final void throwInvalidSavepoint(String name) {
    raise(INVALID_SAVEPOINT,
          Res.bundle.format(21, name));
  }

  /**
   * The caller picks the message entry through resCode and supplies its one argument, while the
   * code is always SECURITY_ERROR (2051); throwSecurityErrorByCode below is the same without an
   * argument.
   */
  static final void throwSecurityError(int resCode, String arg) {
    raise(SECURITY_ERROR,
          Res.bundle.format(resCode, arg));
    }

    static final void throwSecurityErrorByCode(int resCode) {
      raise(SECURITY_ERROR,

      Res.bundle.getString(resCode));
    }

    /**
     * Fixed-text errors like this one take no arguments and read their message with getString
     * rather than format.
     */
    static final void throwDatastoreUnlicensed() {
    raise(DATASTORE_IS_UNLICENSED,
      Res.bundle.getString(15));
  }

   static final void throwConnectionCountExceeded() {
    raise(CONNECTION_COUNT_EXCEEDED,
      Res.bundle.getString(27));
  }


  /**
   * Same code as throwDatastoreUnlicensed, but the caller's text becomes the message unchanged
   * instead of the fixed entry 15.
   */
  static final void throwDatastoreUnlicensedMessage(String message) {
    raise(DATASTORE_IS_UNLICENSED, message);
  }

  static final void throwCannotLockDir(String dirPath) {
    raise(CANNOT_LOCK_DIR,
      Res.bundle.format(79, dirPath));
  }

  static final void throwIncompatibleBlockSize(String tableName, String filename) {
      raise(INCOMPATIBLE_BLOCK_SIZE,
       Res.bundle.format(99,
        tableName, filename));
  }

  /**
   * The error position is turned into a string before formatting; for instance column price with
   * position 3 raises 2045 with entry 43 formatted from price and 3.
   */
  static final void throwInvalidPattern(String columnName, int errorPosition) {
      raise(INVALID_PATTERN,
           Res.bundle.format(43,
           columnName, Integer.toString(errorPosition)));
  }

  static final void throwDataHasDuplicates() {
    raise(DATA_HAS_DUPLICATES, Res.bundle.getString(14));
  }

  /**
   * Both counts are converted to decimal strings first, so entry 78 receives three string
   * arguments: the dropped part, its count and the part size.
   */
  static final void throwInlineTooSmall(String droppedPart, int droppedCount, int partSize) {
    raise(INLINE_TOO_SMALL,
          Res.bundle.format(78, droppedPart,
                       new Integer(droppedCount).toString(), new Integer(partSize).toString()));
  }

  static final void throwReadOnly(String opType) {
    raise(READ_ONLY, Res.bundle.format(124, opType));
  }

  static final void throwTooManyErrors() {
    raise(TOO_MANY_ERRORS,
          Res.bundle.getString(134));
  }

  /**
   * The row number is boxed as a Long rather than converted to text, unlike the int arguments in
   * throwInvalidPattern and throwInlineTooSmall.
   */
  static final void throwRowNotFound(long rowNum) {
    raise(ROW_NOT_FOUND,
          Res.bundle.format(42,
                   new Long(rowNum)));
  }


  static final void throwFileExists(String fileName) {
    raise(FILE_EXISTS,
          Res.bundle.format(93, fileName));
  }

  static final void throwDatasetExists(String dataset) {
    raise(DATASET_EXISTS, Res.bundle.format(95, dataset));
  }

  static final void throwOlderVersion(String version) {
   raise(OLDER_VERSION, Res.bundle.format(94, version));
  }


  static final void throwNewerVersion(String version) {
    raise(NEWER_VERSION,
          Res.bundle.format(48, version));
  }


  static final void throwFileNotFound(String fileName, String serverName) {
    raise(FILE_NOT_FOUND,
          Res.bundle.format(45, fileName, serverName));
  }

  static final void throwCannotCreateFile(String fileName) {
    raise(CANT_CREATE_OPEN_FILE,
          Res.bundle.format(139, fileName));
  }

  static final void throwStreamClosed() {
    raise(STREAM_CLOSED,
          Res.bundle.getString(108));
  }

  static final void throwDatastoreAlreadyOpen(String name) {
    raise(DATASTORE_ALREADY_OPEN,
      Res.bundle.format(97, name));
  }


  // The restructure errors take the caller's text as the message as is.
  static final void throwRestructureParseError(String colName) {
    // Codes 2028, 2027 and 2026 in these three helpers differ only in the code; each passes its
    // argument straight through to raise with no bundle lookup.
    raise(RESTRUCTURE_PARSE_ERROR,
      colName);
  }

  static final void throwRestructurePrecisionLoss(String colName) {
    raise(RESTRUCTURE_PRECISION_LOSS,
      colName);
  }

  static final void throwRestructureDataLoss(String colName) {
    raise(RESTRUCTURE_DATA_LOSS,
      colName);
  }

  static final void throwInvalidDirectoryAttributes(String dirPath) {
    raise(INVALID_DIRECTORY_ATTRIBUTES,
      Res.bundle.format(64, dirPath));
  }


  static final void throwAggOperatorNotFound(String operName) {
    raise(AGG_OPERATOR_NOT_FOUND,
      Res.bundle.format(59, operName));
  }


  static final void throwDatastoreNotOpen(String name, String dir) {
      raise(DATASTORE_NOT_OPEN,
            Res.bundle.format(31, name, dir));
    }

    static final void throwDatastoreOpen(String name) {
      raise(DATASTORE_OPEN,
            Res.bundle.format(51, name));
    }


  static final void throwStoreOperationUnsupported() {
    raise(STORE_OPERATION_UNSUPPORTED,
          Res.bundle.getString(47));
  }


  /**
   * Builds and throws the exception itself instead of going through raise; the result, code 2014
   * with the text of entry 75, is the same as raise would give.
   */
  static final void throwStreamOpenTwice() {
    throw new DataStoreException(STREAM_OPEN_TWICE,
                                 Res.bundle.getString(75));
  }

  static final void throwDatasetAlreadyOpen(String description) {
        raise(DATASET_ALREADY_OPEN, Res.bundle.format(22, description));
    }


  /**
   * Single throwing point for nearly all helpers in this class. It declares no throws clause,
   * which the language allows only if DataStoreException is unchecked, so none of the helpers need
   * one either.
   */
  private static final void raise(int errorCode, String errorMsg) {
    throw new DataStoreException(errorCode, errorMsg);
  }


  static final void throwUpdateFailed(String errorReason) {
    raise(UPDATE_FAILED, Res.bundle.format(84, errorReason));
  }

  static final void throwDatastoreNotFound(String name) {
    raise(DATASTORE_NOT_FOUND, Res.bundle.format(28, name));
  }

  static final void throwDatastoreInvalid(String name) {
    raise(DATASTORE_INVALID, Res.bundle.format(133, name ));

  }

  /**
   * Keeps the underlying exception as the cause alongside the code and message; no helper in this
   * class uses this form.
   */
  DataStoreException(int errorCode, String errorMsg, Exception e) {
    super(errorCode, errorMsg, e);
  }

  DataStoreException(int errorCode, String errorMsg) {
    super(errorCode, errorMsg);

  }

  static final void throwRestructureColumnFailed() {
    raise(CANNOT_RESTRUCTURE, Res.bundle.getString(136));
  }

  /**
   * The column must not be null: its name is read before raise runs, so a null column ends in a
   * NullPointerException instead of code 2009.
   */
  static final void throwColumnNeedsRestructure(Column column) {
    raise(COLUMN_NEEDS_RESTRUCTURE,
          Res.bundle.format(58, column.getColumnName()));
  }

  /**
   * The rejected precision is passed as text, so a precision of 40 reaches entry 125 as the string
   * 40 and the code raised is 2029.
   */
  static final void throwBigDecimalPrecisionError(int prec) {
    raise(BIGDECIMAL_PRECISION_ERROR,
          Res.bundle.format(125,
                       Integer.toString(prec)));
  }


  static final void throwOperationCanceled() {
    raise (OPERATION_CANCELED, Res.bundle.getString(3));
  }

  static final void throwReadBlockError(String dbcName) {
    raise(READ_BLOCK_ERROR, Res.bundle.format(72, dbcName));
  }

  static final void throwWriteBlockError(String dbcName) {
    raise(WRITE_BLOCK_ERROR, Res.bundle.format(106, dbcName));
  }



  static final void throwNameNotUnique(String name) {
    raise(NAME_NOT_UNIQUE, Res.bundle.format(115, name));

  }



  static  final void throwRowTooWide() {
    raise(ROW_TOO_WIDE,
          Res.bundle.getString(121));
  }

  static final void throwStoreNameNotSet() {
    raise(STORE_NAME_NOT_SET,
          Res.bundle.getString(4));
  }

  /**
   * Raises code 2004 with the fixed text of entry 101; since no key values are passed, the message
   * cannot name the duplicate.
   */
  static final void throwDuplicateKey() {
    raise(DUPLICATE_KEY,
          Res.bundle.getString(101));
  }



}
