/*
 * Builds and throws the driver's SQLExceptions. Each throw-prefixed method pairs a five-character
 * SQLSTATE with a message number, and private helpers turn that number into text by plain lookup,
 * by MessageFormat with arguments, or from a cause's own message. An exception built from a cause
 * carries an ExceptionChain holding it, which the printStackTrace overrides print in place of the
 * normal trace. Such a cause is also handed to SqlLog when BConnection.isLogging(64) is true.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.query.SqlLog;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ChainedException;
import com.borland.jb.util.ExceptionChain;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

public class SqlState extends SQLException
  implements ChainedException
{
  /**
   * Null unless built by throwChained or throwFromException, so getExceptionChain may return null
   * and the printStackTrace overrides test it to pick which trace to print.
   */
  private ExceptionChain chain;

  /**
   * Type codes 256 and 512 get the AsciiStream and UnicodeStream texts (positions 27 and 16);
   * every other code is named by Variant.typeName.
   */
  private static String describeType(int type)
  {
    if (type == 256)
      return Res.bundle.getString(27);
    if (type == 512)
      return Res.bundle.getString(16);
    return Variant.typeName(type);
  }

  /**
   * The message is the resource pattern with the cause's original message in {0}; for example
   * runtimeError on a cause whose message is "x" gives "Runtime Error: x". The cause is logged
   * after the exception is built and just before it is thrown.
   */
  private static void throwChained(String sqlState, int resIndex, Throwable cause)
    throws SQLException
  {
    String message = formatMessage(resIndex, new Object[] { ExceptionChain.getOriginalMessage(cause) });
    SqlState state = new SqlState(message, sqlState);
    state.chain = new ExceptionChain();
    state.chain.append(cause);
    log(cause);
    throw state;
  }

  public static final void log(Throwable cause)
  {
    if (BConnection.isLogging(64))
      SqlLog.ex(cause);
  }

  /**
   * useCauseMessage picks the text: true takes the cause's original message unchanged (connection
   * and general errors), false takes the fixed text at resIndex and leaves the details to the
   * chain (I/O errors). No MessageFormat is applied in either case.
   */
  private static void throwFromException(String sqlState, int resIndex, Exception cause, boolean useCauseMessage)
    throws SQLException
  {
    String message = useCauseMessage ? ExceptionChain.getOriginalMessage(cause) : Res.bundle.getString(resIndex);
    log(cause);
    SqlState state = new SqlState(message, sqlState);
    state.chain = new ExceptionChain();
    state.chain.append(cause);
    throw state;
  }

  private static void throwFormattedPair(String sqlState, int resIndex, Object arg1, Object arg2)
    throws SQLException
  {
    throw new SqlState(formatMessage(resIndex, new Object[] { arg1, arg2 }), sqlState);
  }

  private static void throwFormattedSingle(String sqlState, int resIndex, Object arg)
    throws SQLException
  {
    throw new SqlState(formatMessage(resIndex, new Object[] { arg }), sqlState);
  }

  private static void throwWithMessage(String sqlState, int resIndex)
    throws SQLException
  {
    throw new SqlState(Res.getMessage(resIndex), sqlState);
  }

  // The given message is used as is; the resource index is not looked up.
  private static void throwRaw(String sqlState, int resIndex, String message)
    throws SQLException
  {
    throw new SqlState(message, sqlState);
  }

  /**
   * Fills {0}, {1} of the message at resIndex from args in order; for example 10 with "3" and "2"
   * gives "Version mismatch: server is 3, client is 2".
   */
  static final String formatMessage(int resIndex, Object[] args)
  {
    return MessageFormat.format(Res.getMessage(resIndex), args);
  }

  static void throwNotUpdateable()
    throws SQLException
  {
    throwWithMessage("IM000", 35);
  }

  static void throwHasResultSet()
    throws SQLException
  {
    throwWithMessage("IM000", 38);
  }

  static void throwBadFetchSize()
    throws SQLException
  {
    throwWithMessage("IM000", 17);
  }

  static void throwBadMaxFieldSize()
    throws SQLException
  {
    throwWithMessage("IM000", 37);
  }

  static void throwBadMaxRows()
    throws SQLException
  {
    throwWithMessage("IM000", 42);
  }

  static void throwFeatureNotSupported()
    throws SQLException
  {
    throwWithMessage("0A000", 3);
  }

  /**
   * Same SQLSTATE and message as throwFeatureNotSupported; unwrap calls this one.
   */
  static void throwUnsupportedFeature()
    throws SQLException
  {
    throwWithMessage("0A000", 3);
  }

  /** Wrapper.unwrap of an object that wraps nothing: itself as type, if it is one. */
  static Object unwrap(Object wrapper, Class type)
    throws SQLException
  {
    if (!type.isInstance(wrapper))
      throwUnsupportedFeature();
    return type.cast(wrapper);
  }

  static void throwNoServerFound(String host, int port)
    throws SQLException
  {
    // The port is turned into text first, so MessageFormat applies no number grouping: 8080 shows
    // as 8080, not 8,080.
    throwFormattedPair("08001", 13, host, Integer.toString(port));
  }

  static void throwNonTransactional()
    throws SQLException
  {
    throwWithMessage("08004", 28);
  }

  static void throwBadDirection()
    throws SQLException
  {
    throwWithMessage("24000", 5);
  }

  static void throwForwardOnly()
    throws SQLException
  {
    throwWithMessage("24000", 14);
  }

  static void throwNowReadonly()
    throws SQLException
  {
    throwWithMessage("08004", 43);
  }

  static void throwNoReadonly()
    throws SQLException
  {
    throwWithMessage("08004", 39);
  }

  static void throwProtocolError()
    throws SQLException
  {
    throwWithMessage("HZ316", 29);
  }

  /**
   * Only the first 9 characters are shown, followed by "...". A value shorter than 9 characters
   * is shown whole.
   */
  static void throwStringTooLong(String value)
    throws SQLException
  {
    // For example "abcdefghijk" is shown as "abcdefghi...". A null value fails here with
    // NullPointerException before any SqlState is built.
    throwFormattedSingle("HZ316", 36, value.substring(0, Math.min(9, value.length())) + "...");
  }

  static void throwVersionMismatch(int serverVersion, int clientVersion)
    throws SQLException
  {
    throwFormattedPair("HZ320", 10, Integer.toString(serverVersion), Integer.toString(clientVersion));
  }

  static void throwIoError(IOException cause)
    throws SQLException
  {
    throwFromException("IM000", 31, cause, false);
  }

  static void throwBadUrl()
    throws SQLException
  {
    throwWithMessage("08001", 23);
  }

  static void throwConnectionError(Exception cause)
    throws SQLException
  {
    throwFromException("08006", 24, cause, true);
  }

  static void throwUnknownColumn()
    throws SQLException
  {
    throwWithMessage("IM000", 2);
  }

  static void throwGeneralError(Exception cause)
    throws SQLException
  {
    throwFromException("IM000", 19, cause, true);
  }

  static void throwIsInsertRow()
    throws SQLException
  {
    throwWithMessage("24000", 30);
  }

  static void throwNotInsertRow()
    throws SQLException
  {
    throwWithMessage("24000", 21);
  }

  static void throwWrongType(int requestedType, int actualType)
    throws SQLException
  {
    // The pattern is "Attempt to get a {1} as a {0}", so the actual type's name comes first and
    // the requested type's name last.
    throwFormattedPair("22005", 9, describeType(requestedType), describeType(actualType));
  }

  static void throwBadColumnIndex()
    throws SQLException
  {
    throwWithMessage("21000", 11);
  }

  static void throwNoSuchParameter(int index)
    throws SQLException
  {
    throwWithMessage("22023", 34);
  }

  static void throwNoResultSet()
    throws SQLException
  {
    throwWithMessage("02000", 6);
  }

  static void throwAfterLast()
    throws SQLException
  {
    throwWithMessage("24000", 22);
  }

  static void throwBeforeFirst()
    throws SQLException
  {
    throwWithMessage("24000", 4);
  }

  static void throwResultSetClosed()
    throws SQLException
  {
    throwWithMessage("24000", 33);
  }

  public static void connectionHasBeenClosed()
    throws SQLException
  {
    throwWithMessage("08003", 40);
  }

  public static void statementHasBeenClosed()
    throws SQLException
  {
    throwWithMessage("24000", 20);
  }

  public static void runtimeError(Throwable cause)
    throws SQLException
  {
    throwChained("22000", 41, cause);
  }

  public static void syntaxError(Exception cause)
    throws SQLException
  {
    throwChained("42000", 18, cause);
  }

  /**
   * Same SQLSTATE 08006 as throwConnectionError, but with the caller's text and no chain or
   * logging.
   */
  public static void connectError(String message)
    throws SQLException
  {
    throwRaw("08006", 24, message);
  }

  public void printStackTrace(PrintWriter writer)
  {
    if (this.chain == null)
      super.printStackTrace(writer);
    else
      this.chain.printStackTrace(writer);
  }

  public void printStackTrace(PrintStream stream)
  {
    if (this.chain == null)
      super.printStackTrace(stream);
    else
      this.chain.printStackTrace(stream);
  }

  /**
   * Goes through the PrintStream override, so this call also prints the chain when one is set.
   */
  public void printStackTrace()
  {
    printStackTrace(System.err);
  }

  public ExceptionChain getExceptionChain()
  {
    return this.chain;
  }

  public SqlState(String message, String sqlState)
  {
    super(message, sqlState);
  }
}
