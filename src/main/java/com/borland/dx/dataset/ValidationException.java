package com.borland.dx.dataset;

/**
 * A rule of the data was broken: the static methods always throw.
 */
public class ValidationException extends DataSetException {

  /**
   * errorCode is also the message number the static methods pass to Res.bundle.format.
   */
  public ValidationException(int errorCode, String message) {
    super(errorCode, message);
  }

  /**
   * A foreign key whose referencing and referenced column lists do not match in number.
   */
  public static void foreignKeyColumnMismatch(String foreignKeyName) {
    // Declared void but never returns, so a caller that needs a value or a definite exit must
    // still return or throw after the call.
    throw new ValidationException(62, Res.bundle.format(62, foreignKeyName));
  }

  /**
   * Rows that break a new foreign key were found with the given query.
   */
  public static void foreignKeyViolation(String foreignKeyName, String query) {
    throw new ValidationException(127, Res.bundle.format(127, foreignKeyName, query));
  }

  /**
   * A row whose foreign key names no row of the referenced table.
   */
  public static void foreignKeyViolated(String foreignKeyName) {
    throw new ValidationException(140, Res.bundle.format(140, foreignKeyName));
  }

  /**
   * A delete or key change of rows of table that other rows still refer to, by a foreign key
   * with no action for it.
   */
  public static void orphanedDetails(String table) {
    throw new ValidationException(18, Res.bundle.format(18, table));
  }
}
