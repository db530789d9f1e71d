package com.borland.dx.dataset;

/**
 * The unchecked exception of the data-set layer; the store's own exceptions extend it. The error
 * code of the exceptions raised here is the index of their message in ResTable.
 */
public class DataSetException extends RuntimeException {
  private final int errorCode;

  public DataSetException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public DataSetException(int errorCode, String message, Exception cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Always throws: a DataSetException as it is, anything else wrapped with its original message.
   */
  public static void throwExceptionChain(Throwable ex) {
    // Rethrown unchanged, so its own error code survives.
    if (ex instanceof DataSetException) {
      throw (DataSetException) ex;
    }
    // Uses the cause's message, or its toString when the message is null.
    DataSetException chained =
        new DataSetException(108, ex.getMessage() != null ? ex.getMessage() : ex.toString());
    // The constructor used takes no cause, so initCause sets it here.
    chained.initCause(ex);
    throw chained;
  }

  /**
   * Always throws: wraps an I/O failure.
   */
  public static void IOException(java.io.IOException ex) {
    // The text of entry 75 followed by the I/O message, with the I/O exception kept as the cause.
    throw new DataSetException(75, Res.bundle.getString(75) + " " + ex.getMessage(), ex);
  }

  static void raise(int code) {
    throw new DataSetException(code, Res.bundle.getString(code));
  }

  static void raise(int code, Object... args) {
    throw new DataSetException(code, Res.bundle.format(code, args));
  }
}
