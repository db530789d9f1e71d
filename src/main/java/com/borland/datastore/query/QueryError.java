/*
 * Builds and throws the query engine's unchecked errors, each carrying a message, a numeric code
 * and a source position. Package-level throw helpers choose a ResIndex code and turn type numbers,
 * opcodes and counts into display strings. They hand these to a few private throwers, which fetch
 * or format the text through Res.bundle, prepend a "[line, col] " prefix when the position is
 * nonzero, and throw. Every helper ends in a throw but is declared void, so the compiler does not
 * treat a call as ending the caller's path. KeywordTable turns the stored position back into a
 * line and column, and an error made by rethrowWithCause prints its cause's stack trace instead of
 * its own.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An exception class for indicating query errors.
 */
public class QueryError extends RuntimeException {

  /**
   * Holds the ResIndex code used to build the message, or -1 when the error wraps another
   * exception.
   */
  private int errorCode;
  /**
   * Encoded source position. 0 means no known location, which suppresses the message prefix, and
   * KeywordTable decodes any value into a line and a column.
   */
  private int errorPosition;
  /**
   * Set only by rethrowWithCause and kept apart from Throwable's own cause. When it is non-null,
   * the printStackTrace overloads print this throwable's trace in place of this error's.
   */
  private Throwable cause;

  /**
   * Create a QueryError given an error message, an error code, and a position.
   * @param message the error message
   * @param code the error code
   * @param position the position for the error
   */
  public QueryError(String message, int code, int position) {
    // The message arrives complete, because this constructor adds no location prefix. Only the
    // static helpers below put the "[line, col]" text in front.
    super(message);

    errorCode = code;
    errorPosition = position;
  }

  /**
   * Joins every element of args with commas and no spaces, e.g. {"a","b","c"} gives "a,b,c". The
   * message is then formatted with arg1 as its first argument and that joined list as its second.
   * args must hold at least one element and no nulls, otherwise args[0] or a toString call throws
   * before any QueryError is built.
   */
  private static void throwFormattedWithArray(int format, int position, Object arg1,
                                        Object [] args)
  {
    String argList = args[0].toString();

    for (int i = 1; i < args.length; i++) {
      argList += "," + args[i].toString();
    }

    throw new QueryError (locationPrefix(position) + Res.bundle.format(format, arg1, argList), format, position);
  }

  private static void throwFormattedWithFiveArgs(int format, int position,
                                                 Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
  {
    // Four and five arguments are passed to format as one Object array, while the one- to
    // three-argument throwers pass them singly.
    throw new QueryError (locationPrefix(position) + Res.bundle.format(format, new Object[] {arg1, arg2, arg3, arg4, arg5}), format, position);
  }

  private static void throwFormattedWithFourArgs(int format, int position,
                                                 Object arg1, Object arg2, Object arg3, Object arg4)
  {
    throw new QueryError (locationPrefix(position) + Res.bundle.format(format, new Object[] {arg1, arg2, arg3, arg4}), format, position);
  }

  private static void throwFormattedWithThreeArgs(int format, int position,
                                                  Object arg1, Object arg2, Object arg3)
  {
    throw new QueryError (locationPrefix(position) + Res.bundle.format(format, arg1, arg2, arg3), format, position);
  }

  private static void throwFormattedWithTwoArgs(int format, int position,
                                                Object arg1, Object arg2)
  {
    throw new QueryError (locationPrefix(position) + Res.bundle.format(format, arg1, arg2), format, position);
  }

  private static void throwFormattedWithArg(int format, int position, Object arg1)
  {
    throw new QueryError(locationPrefix(position) + Res.bundle.format(format, arg1), format, position);
  }

  private static void throwResourceMessage(int code, int position)
  {
    // Used for messages without placeholders, whose text is fetched as is. code serves both as the
    // lookup key and as the stored error code.
    throw new QueryError(locationPrefix(position) + Res.bundle.getString(code), code, position);
  }

  private static String typeName(int columnType) {
    // Turns a column type code into its display name through Variant. Every type argument in the
    // messages below passes through here.
    return Variant.typeName(columnType);
  }

  /**
   * Get a string description of an operator expression.
   */
  private static String describeOperator(int operator, int keyword2) {
    // With keyword2 nonzero the result is the first token's name, a space, then the second token's
    // name. With 0 only the first name is returned.
    String desc = KeywordTable.tokenName(operator);

    if (keyword2 != 0)
      desc += " " + KeywordTable.tokenName(keyword2);

    return desc;
  }

  /**
   * Get a string description of an expression opcode.
   *
   * Returns the "function" text if the opcode's keyword is a function,
   * otherwise the "operator" text.
   */
  private static String describeKind(int operator) {
    // Chooses the word that fills the {0} slot of the operator-type messages. An opcode that
    // KeywordTable cannot find (null) falls back to the operator word.
    InternedString keyword = KeywordTable.lookup(operator);

    if (keyword != null && keyword.isFunction())
      return Res.bundle.getString(ResIndex.FUNCTION);
    else
      return Res.bundle.getString(ResIndex.OPERATOR);
  }

  /**
   * Access the error position of this QueryError.
   */
  int getPosition() {
    return errorPosition;
  }

  /**
   * Build the error location bracket.
   */
  private static String locationPrefix(int position) {
    // Position 0 marks an error with no known location, so the message then begins directly with
    // its text.
    if (position == 0)
      return "";

    int line = KeywordTable.getLine(position);
    int col  = KeywordTable.getColumn(position);

    return "[line " + Integer.toString(line) + ", col " + Integer.toString(col) + "] ";
  }

  static void throwReadonlyColumn(Object columnName) {
    // Passes position 0, so this message has no location prefix. throwNoSuchParameter,
    // throwIndexAlreadyExists, throwTableAlreadyExists, throwConnectionError and
    // throwInternalError do the same.
    throwFormattedWithArg(ResIndex.READONLY_COLUMN, 0, columnName);
  }

  static void throwNonPrimitiveRequired(int position) {
    throwResourceMessage(ResIndex.NON_PRIMITIVE_REQUIRED, position);
  }

  static void throwOutParameterRequired(int position) {
    throwResourceMessage(ResIndex.OUT_PARAMETER_REQUIRED, position);
  }

  static void throwFloatPrecision(int position) {
    throwResourceMessage(ResIndex.FLOAT_PRECISION, position);
  }

  static void throwNotOutputParameter(int position) {
    throwResourceMessage(ResIndex.NOT_AN_OUTPUT_PARAMETER, position);
  }

  static void throwMethodArgMismatch(int position, Object methodName) {
    throwFormattedWithArg(ResIndex.METHOD_ARG_MISMATCH, position, methodName);
  }

  static void throwMethodNotFound(int position, Object methodName) {
    throwFormattedWithArg(ResIndex.METHOD_NOT_FOUND, position, methodName);
  }

  static void throwInvalidAggExpr(int position) {
    throwResourceMessage(ResIndex.INVALID_AGG_EXPR, position);
  }

  static void throwSingleRowHasMoreRows(int position) {
    throwResourceMessage(ResIndex.SINGLE_ROW_HAS_MORE_ROWS, position);
  }

  static void throwMoreThanOneRow(int position) {
    throwResourceMessage(ResIndex.MORE_THAN_ONE_ROW, position);
  }

  static void throwIncompatibleTypesForIn(int position, int leftType, int rightType) {
    // Both type codes become names through Variant.typeName, left type first, before formatting.
    throwFormattedWithTwoArgs(ResIndex.INCOMPATIBLE_TYPES_FOR_IN,  position, typeName(leftType), typeName(rightType));
  }

  static void throwMustBeSingleColumn(int position) {
    throwResourceMessage(ResIndex.MUST_BE_SINGLE_COLUMN, position);
  }

  static void throwIncompatibleTypes(int position, int operatorType, int param, int left, int right) {
    // param goes in as a decimal string. describeOperator gets 0 as its second token, so only the
    // operator's own name is shown.
    throwFormattedWithFourArgs(ResIndex.INCOMPATIBLE_TYPES, position,
                                describeOperator(operatorType, 0), Integer.toString(param), typeName(left), typeName(right));
  }

  static void throwDifferentDegree(int position, int keyword) {
    throwFormattedWithArg(ResIndex.DIFFERENT_DEGREE, position, describeOperator(keyword, 0));
  }

  static void throwInvalidOrderByExpr(int position) {
    throwResourceMessage(ResIndex.INVALID_ORDERBY_EXPR, position);
  }

  static void throwUnrecognizedEscape(int position) {
    throwResourceMessage(ResIndex.UNRECOGNIZED_ESCAPE, position);
  }

  static void throwColumnNotInRightRef(int position, Object columnName) {
    throwFormattedWithArg(ResIndex.COLUMN_NOT_IN_RIGHT_REF, position, columnName);
  }

  static void throwColumnNotInLeftRef(int position, Object columnName) {
    throwFormattedWithArg(ResIndex.COLUMN_NOT_IN_LEFT_REF, position, columnName);
  }

  static void throwAmbiguousType(int position) {
    throwResourceMessage(ResIndex.AMBIGUOUS_TYPE, position);
  }

  static void throwParameterValueNotSet(int position) {
    throwResourceMessage(ResIndex.PARAMETER_VALUE_NOT_SET, position);
  }

  static void throwBadOrdinal(int position, int ordinal) {
    // The ordinal appears as its decimal text, e.g. 7 shows as "7".
    throwFormattedWithArg(ResIndex.BAD_ORDINAL_IN_ORDERBY, position, Integer.toString(ordinal));
  }

  static void throwNoSuchParameter() {
    throwResourceMessage(ResIndex.NO_SUCH_PARAMETER, 0);
  }

  static void throwNegativeSqrtArgument(int position) {
    throwResourceMessage(ResIndex.NEGATIVE_SQRT_ARGUMENT, position);
  }

  static void throwNegativeSubstringLength(int position) {
    throwResourceMessage(ResIndex.NEGATIVE_SUBSTRING_LENGTH, position);
  }

  static void throwDivideByZero(int position) {
    throwResourceMessage(ResIndex.DIVIDE_BY_ZERO, position);
  }

  static void throwInvalidPattern(int position) {
    throwResourceMessage(ResIndex.INVALID_PATTERN, position);
  }

  static void throwInvalidLikeEscape(int position) {
    throwResourceMessage(ResIndex.INVALID_ESCAPE_CHAR_IN_LIKE, position);
  }

  static void throwInvalidTrimChar(int position) {
    throwResourceMessage(ResIndex.INVALID_TRIM_CHAR, position);
  }

  static void throwInvalidExtractField(int position) {
    throwResourceMessage(ResIndex.INVALID_EXTRACT_FIELD, position);
  }

  static void throwNestedAggregators(int position, int opCode) {
    // The message gets only the word for the opcode's kind from describeKind, not the operator's
    // name.
    throwFormattedWithArg(ResIndex.NESTED_AGGREGATORS, position, describeKind(opCode));
  }

  static void throwAggNotValidHere(int position) {
    throwResourceMessage(ResIndex.AGG_NOT_VALID_HERE, position);
  }

  static void throwInvalidColumnRef(int position) {
    throwResourceMessage(ResIndex.INVALID_COLUMN_REF, position);
  }

  static void throwInvalidTableRef(int position) {
    throwResourceMessage(ResIndex.INVALID_TABLE_REF, position);
  }

  static void throwTooManySpecs(int position) {
    throwResourceMessage(ResIndex.TOOMANYSPECS, position);
  }

  static void throwInvalidJoin(int position) {
    throwResourceMessage(ResIndex.INVALIDJOIN, position);
  }

  static void throwCannotCast(int position, int fromType, int toType) {
    throwFormattedWithTwoArgs(ResIndex.CANNOT_CAST, position, typeName(fromType), typeName(toType));
  }

  static void throwTypeNameExpected(int position, Object actual) {
    throwFormattedWithArg(ResIndex.TYPENAME_EXPECTED, position, actual);
  }

  static void throwIllegalSchemaCatalog(int position) {
    throwResourceMessage(ResIndex.ILLEGAL_SCHEMA_CATALOG, position);
  }

  static void throwNoGroupingColumn(int position, Object columnName) {
    throwFormattedWithArg(ResIndex.NO_GROUPING_COLUMN, position, columnName);
  }

  static void throwAmbiguousColumnName(int position, Object columnName) {
    throwFormattedWithArg(ResIndex.AMBIGUOUS_COLUMNNAME, position, columnName);
  }

  static void throwInvalidColumnName(int position, Object columnName) {
    throwFormattedWithArg(ResIndex.INVALID_COLUMNNAME, position, columnName);
  }

  static void throwColumnSpecifiedTwice(int position) {
    throwResourceMessage(ResIndex.COLUMN_SPECIFIED_TWICE, position);
  }

  static void throwCannotUseAutoincrement(int position) {
    throwResourceMessage(ResIndex.CANNOT_USE_AUTOINCREMENT, position);
  }

  static void throwCannotUseInternalRow(int position) {
    throwResourceMessage(ResIndex.CANNOT_USE_INTERNALROW, position);
  }

  static void throwInvalidTableName(int position, Object tableName) {
    throwFormattedWithArg(ResIndex.INVALID_TABLENAME, position, tableName);
  }

  static void throwMismatchIntoParamCount(int position, int columnCount, int paramCount) {
    // Both counts go in as decimal strings, column count first, e.g. 3 and 2 become "3" and "2".
    throwFormattedWithTwoArgs(ResIndex.MISMATCH_INTO_PARAM_COUNT, position, String.valueOf(columnCount), String.valueOf(paramCount));
  }

  static void throwMismatchColumnCount(int position) {
    throwResourceMessage(ResIndex.MISMATCH_COLUMN_COUNT, position);
  }

  static void throwCannotAssignTypes(int position, Object columnType, Object objectType) {
    throwFormattedWithTwoArgs(ResIndex.CANNOT_ASSIGN_TYPES,  position, columnType, objectType);
  }

  static void throwNoDefaultForBinary(int position) {
    throwResourceMessage(ResIndex.NODEFAULT_FOR_BINARY, position);
  }

  static void throwCannotAlterColumnType(int position) {
    throwResourceMessage(ResIndex.CANNOT_ALTER_COLUMN_TYPE, position);
  }

  static void throwIndexAlreadyExists(Object indexName, Object tableName) {
    throwFormattedWithTwoArgs(ResIndex.INDEX_ALREADY_EXISTS, 0, indexName, tableName);
  }

  static void throwInvalidIndexName(int position, Object indexName, Object tableName) {
    throwFormattedWithTwoArgs(ResIndex.INVALID_INDEXNAME, position, indexName, tableName);
  }

  static void throwTableAlreadyExists(Object tableName) {
    throwFormattedWithArg(ResIndex.TABLE_ALREADY_EXISTS, 0, tableName);
  }

  static void throwConnectionError() {
    throwResourceMessage(ResIndex.CONNECTION_ERROR, 0);
  }

  static void throwDuplicateColumnName(int position, Object columnName) {
    throwFormattedWithArg(ResIndex.DUPLICATE_COLUMN_NAME, position, columnName);
  }

  static void throwTypeExpected(int position, int opcode, int paramNo, int type, int expectedType) {
    // paramNo is passed to describeOperator as its second token, so a nonzero value adds a second
    // token name after the opcode's name. The expected type is formatted before the type actually
    // found.
    throwFormattedWithFourArgs(ResIndex.TYPE_EXPECTED, position,
                               describeKind(opcode),
                               describeOperator(opcode, paramNo),
                               typeName(expectedType), typeName(type));
  }

  static void throwWrongOperatorTypes3(int position, int opcode, Object whichTypeName, Object leftTypeName, Object rightTypeName) {
    throwFormattedWithFiveArgs(ResIndex.WRONG_OPERATOR_TYPES3, position,
                               describeKind(opcode),
                               describeOperator(opcode, 0),
                               whichTypeName, leftTypeName, rightTypeName);
  }

  static void throwWrongOperatorTypes2(int position, int opcode, Object leftTypeName, Object rightTypeName) {
    throwFormattedWithFourArgs(ResIndex.WRONG_OPERATOR_TYPES2, position,
                               describeKind(opcode), describeOperator(opcode, 0), leftTypeName, rightTypeName);
  }

  static void throwWrongOperatorType(int position, int opcode, Object typeName) {
    throwFormattedWithThreeArgs(ResIndex.WRONG_OPERATOR_TYPE, position, describeKind(opcode), describeOperator(opcode, 0), typeName);
  }

  static void throwWrongOperatorTypeAt(int position, int opcode, int paramNo, Object typeName) {
    // Uses the same message as throwWrongOperatorType. Here paramNo goes to describeOperator as
    // its second token, which adds that token's name when it is nonzero.
    throwFormattedWithThreeArgs(ResIndex.WRONG_OPERATOR_TYPE, position, describeKind(opcode), describeOperator(opcode, paramNo), typeName);
  }

  static void throwEofExpected(int position) {
    throwResourceMessage(ResIndex.EOF_EXPECTED, position);
  }

  static void throwIllegalExprStart(int position, Object keyword) {
    throwFormattedWithArg(ResIndex.ILLEGAL_EXPR_START, position, keyword);
  }

  static void throwInternalError() {
    throwResourceMessage(ResIndex.INTERNAL_ERROR, 0);
  }

  static void throwDifferentSymbol(int position, Object expected, Object actual) {
    throwFormattedWithTwoArgs(ResIndex.DIFFERENT_SYMBOL, position, expected, actual);
  }

  static void throwInvalidBinaryString(int position) {
    throwResourceMessage(ResIndex.INVALID_BINARY_STRING, position);
  }

  static void throwUnclosedIdentifier(int position) {
    throwResourceMessage(ResIndex.UNCLOSED_IDENTIFIER, position);
  }

  static void throwNumericUnderflow(int position) {
    throwResourceMessage(ResIndex.NUMERIC_UNDERFLOW, position);
  }

  static void throwUnclosedStringLiteral(int position) {
    throwResourceMessage(ResIndex.UNCLOSED_STRING_LITERAL, position);
  }

  static void throwUnclosedComment(int position) {
    throwResourceMessage(ResIndex.UNCLOSED_COMMENT, position);
  }

  static void throwMalformedDateOrTime(int position) {
    throwResourceMessage(ResIndex.MALFORMED_DATE_OR_TIME, position);
  }

  static void throwMalformedDecimal(int position) {
    throwResourceMessage(ResIndex.MALFORMED_DECIMAL, position);
  }

  static void throwMalformedFloating(int position) {
    throwResourceMessage(ResIndex.MALFORMED_FLOATING, position);
  }

  static void throwInvalidEscapeChar(int position) {
    throwResourceMessage(ResIndex.INVALID_ESCAPE_CHAR, position);
  }

  static void throwIllegalCharacter(int position) {
    throwResourceMessage(ResIndex.ILLEGAL_CHARACTER, position);
  }

  static void throwNumericOverflow(int position) {
    throwResourceMessage(ResIndex.NUMERIC_OVERFLOW, position);
  }

  static void rethrowWithCause(int position, Throwable cause) {
    // Puts the cause's message behind the location prefix and stores -1 as the error code, a value
    // outside the ResIndex range. A cause whose getMessage returns null gives the text "null"
    // after the prefix.
    QueryError e = new QueryError(locationPrefix(position) + cause.getMessage(), -1, position);
    e.cause = cause;
    throw e;
  }

  public void printStackTrace(PrintWriter s)
  {
    // With a stored cause, the wrapped exception's trace is printed in place of this one, so the
    // trace shows where the original failure happened.
    if (cause == null)
      super.printStackTrace(s);
    else
      cause.printStackTrace(s);
  }

  public void printStackTrace(PrintStream s)
  {
    if (cause == null)
      super.printStackTrace(s);
    else
      cause.printStackTrace(s);
  }

  public void printStackTrace()
  {
    // Routes through the PrintStream overload, so the cause substitution also applies to the
    // default trace on System.err.
    printStackTrace(System.err);
  }

  /**
   * Get the column number of the error location.
   */
  public final int getColumnNumber() {
    // Decoded from the stored position on each call. For an error built with position 0 the result
    // is whatever KeywordTable gives for 0.
    return KeywordTable.getColumn(errorPosition);
  }

  /**
   * Get the line number of the error location.
   */
  public final int getLineNumber() {
    return KeywordTable.getLine(errorPosition);
  }

  /**
   * Get the error code.
   */
  public final int getErrorCode() {
    // Returns the ResIndex constant used for the message, or -1 for errors made by
    // rethrowWithCause. The public constructor stores whatever code its caller passed.
    return errorCode;
  }

}
