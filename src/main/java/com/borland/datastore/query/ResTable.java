/*
 * Supplies the English texts for the query error codes as a string array handed to
 * StringArrayResourceBundle. Entry n holds the text for the ResIndex constant whose value is n, as
 * the trailing number comments show. For example, DIVIDE_BY_ZERO is 6 and entry 6 is the
 * division-by-zero text. Texts with {n} placeholders are filled by the QueryError helper that uses
 * the matching code, while texts without placeholders are fetched whole.
 */
package com.borland.datastore.query;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Texts are tied to codes only by array position, so inserting or removing an entry shifts every
 * later code onto the wrong message. New texts go at the end, together with a new ResIndex value.
 * Entries 18 and 36 are single words rather than errors; they fill the leading {0} of entries 19,
 * 32, 42 and 44, and {1} there takes the operator description. Entries 41 and 46 share one text
 * under two codes.
 */
public class ResTable extends StringArrayResourceBundle {

  /**
   * Fills the inherited strings field on each construction and sets no other state.
   */
  public ResTable() {
    // Placeholder numbers follow the argument order of the calling helper, not reading order.
    // Entry 12 shows {1} before {0}, and entry 63 reads "Cannot assign a {1} to a {0}". Because
    // throwCannotAssignTypes passes the column type then the object type, the object type is
    // printed first. In entry 44, {2} is the expected type and {3} the type found, matching
    // throwTypeExpected. Patterns with placeholders write an apostrophe as two, as
    // MessageFormat-style patterns need, while entry 71, fetched without formatting, keeps a
    // single one.
    super.strings = new String[] {
    "Unclosed string literal",	                                                                                         // 0
    "Numeric overflow",	                                                                                                 // 1
    "Unknown index \"{0}\" on table \"{1}\"",	                                                                         // 2
    "Ambiguous column name: \"{0}\"",	                                                                                // 3
    "ALTER statement cannot alter the type of a column",	                                                             // 4
    "AUTOINCREMENT cannot be used in this context",	                                                                     // 5
    "Division by zero occured",	                                                                                        // 6
    "Joins cannot include more than one NATURAL, ON, or USING keyword",                                                  // 7
    "A single row SELECT resulted in more than one row",                                                                 // 8
    "Order by must be an ordinal or a name of an output column",                                                         // 9
    "This column: {0} doesn''t appear in the right table reference",                                                     // 10
    "Table \"{0}\" already exists",	                                                                                           // 11
    "Column {1} for this {0} operator are of imcompatible types: {2} and {3}",                                           // 12
    "Unrecognized escape sequence",	                                                                                           // 13
    "Malformed decimal number",	                                                                                           // 14
    "End of query expected",	                                                                                          // 15
    "Parameter value not set",	                                                                                         // 16
    "Substring length cannot be negative",	                                                                              // 17
    "Function",	                                                                                                        // 18
    "{0} {1} doesn''t apply to the type <{2}>",	                                                                                  // 19
    "Invalid extract operation",                                                                                         // 20
    "One of the java object parameters didn''t match the called method: {0}",                                            // 21
    "The column \"{0}\" is read only",                                                                                   // 22
    "This column: {0} doesn''t appear in the left table reference",                                                      // 23
    "Malformed Date or Time value",                                                                                      // 24
    "Invalid table reference",                                                                                           // 25
    "Schemas and catalogs are not supported",                                                                            // 26
    "Internal Query parser error",                                                                                       // 27
    "Nested aggregators found near: {0}",                                                                                // 28
    "Column can only be specified once in INSERT list",   // 29
    "This subquery or table expression must have exactly one column",   // 30
    "Invalid start of expression, found near {0}",                                                                       // 31
    "{0} {1} doesn''t apply to the types <{2}> and <{3}>",                                                               // 32
    "Unknown table name: \"{0}\"",                                                                                       // 33
    "Bad ordinal: \"{0}\" in ORDER BY",                                                                                  // 34
    "Duplicate column name \"{0}\"",                                                                                     // 35
    "Operator",                                                                                                          // 36
    "Unclosed comment",   // 37
    "Invalid pattern in LIKE expression",   // 38
    "Float binary precision cannot exceed 52",                                                                           // 39
    "Unknown column name: \"{0}\"",                                                                                      // 40
    "Invalid escape character",                                                                                          // 41
    "{0} {1} doesn''t apply to the types <{2}> and <{3}> and <{4}>",   // 42
    "This parameter is not at an output position in the query",                                                          // 43
    "{0} {1} expects a <{2}> type, but a <{3}> type was found",                                                          // 44
    "Column \"{0}\" is not unique in group",                                                                             // 45
    "Invalid escape character",                                                                                          // 46
    "INTERNALROW cannot be used in this context",                                                                        // 47
    "The aggregate cannot take columns from different SELECT expressions",                                               // 48
    "Cannot pass a NULL value into a stored procedure with a primitive type",                                            // 49
    "No aggregators may appear in current context",                                                                      // 50
    "The method {0} could not be found with the actual parameters. Is the class on the server classpath ?",              // 51
    "Column count of {0} doesn''t match the parameter count of {1}",                                    // 52
    "Invalid character",	                                                                              // 53
    "Invalid column reference",                                                                                          // 54
    "Sqrt cannot be computed from a negative value",                                                                     // 55
    "Joins must include a NATURAL, ON, or USING keyword",                                               // 56
    "Cannot cast the \"{0}\" expression to a \"{1}\" type",                                                              // 57
    "This argument must take a output parameter",                                                                        // 58
    "The arguments for this {0} operator has a different number of columns",                                             // 59
    "Unable to connect to JDataStore",            // 60
    "Malformed floating point number",            // 61
    "Unclosed delimited identifier",                                                                                     // 62
    "Cannot assign a \"{1}\" to a \"{0}\"",        // 63
    "There is no such parameter",          // 64
    "A binary column cannot have a default value", // 65
    "Ambiguous type from setObject",              // 66
    "Invalid trim character",                     // 67
    "Invalid binary character",                   // 68
    "A scalar subquery resulted in more than one row", // 69
    "{0} expected, but {1} found",                // 70
    "Column count doesn't match value count in INSERT statement",  // 71
    "Data type expected but {0} found",           // 72
    "Numeric underflow",                          // 73
    "Index \"{0}\" already exists on table \"{1}\"",  //74
    "IN operator cannot compare the types: {0} and {1}"  //75
    };
  }
}
