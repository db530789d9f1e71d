/*
 * Turns SQL text into tokens for the parser. init loads a statement and reads its first token;
 * each next call skips blanks and comments, records where the token starts, and sets token plus
 * the value field of its kind. Static tables, built once, map keyword and operator text to token
 * codes and back and mark which keywords name functions; lookup, tokenName and the is* methods
 * read them. mark and reset let a caller back up to a saved token and read it again. All reading
 * state lives in instance fields, so one instance reads one statement at a time.
 */
package com.borland.datastore.query;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;

/**
 * The SQL lexer and the table of token codes. Identifiers are upper-cased and interned; a
 * keyword is an identifier found in the table. Positions pack the line into the high 16 bits and
 * the column into the low 16 bits, both counted from 1, so 0 means no position.
 */
class KeywordTable {
  /**
   * Parallel to CODES: WORDS[i] gets code CODES[i], so both arrays must keep the same order, and
   * CODES needs at least as many entries or the static block fails while loading the class.
   */
  private static final String[] WORDS = {
    "OR", "AND", "POSITION", "VARCHAR", "CHAR", "CHARACTER", "DOUBLE", "FLOAT", "INT", "INTEGER",
    "SMALLINT", "DECIMAL", "DEC", "NUMERIC", "DATE", "TIME", "TIMESTAMP", "VARYING", "PRECISION",
    "NULL", "TRUE", "FALSE", "SELECT", "FROM", "WHERE", "NOT", "AS", "SUBSTRING", "FOR", "IN",
    "TRIM", "LEADING", "TRAILING", "BOTH", "LOWER", "UPPER", "CHAR_LENGTH", "CHARACTER_LENGTH",
    "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "ALL", "DISTINCT", "IS", "UNKNOWN",
    "CREATE", "TABLE", "UNIQUE", "INDEX", "ON", "DROP", "ASC", "DESC", "BETWEEN", "GROUP", "BY",
    "HAVING", "AVG", "SUM", "MIN", "MAX", "COUNT", "LIKE", "ESCAPE", "ORDER", "INSERT", "INTO",
    "UPDATE", "SET", "DELETE", "DEFAULT", "VALUES", "BIT", "REAL", "EXTRACT", "YEAR", "MONTH",
    "DAY", "HOUR", "MINUTE", "SECOND", "TIMEZONE_HOUR", "TIMEZONE_MINUTE", "CAST", "NO", "KEY",
    "ALTER", "CONSTRAINT", "ADD", "COLUMN", "RESTRICT", "CASCADE", "PRIMARY", "CROSS", "JOIN",
    "LEFT", "RIGHT", "FULL", "INNER", "OUTER", "UNION", "NATURAL", "USING", "LOCK",
    "AUTOINCREMENT", "ABS", "SQRT", "EXISTS", "COMMIT", "ROLLBACK", "AUTOCOMMIT", "WORK", "OFF",
    "EXCEPT", "INTERSECT", "USER", "SOME", "ANY", "FOREIGN", "ACTION", "REFERENCES", "CALL",
    "CHECK",
  };
  /**
   * Each code must stay below 180, the size of byCode and function, and must avoid 24 to 34, which
   * the static block fills with operator text after the words.
   */
  private static final int[] CODES = {
    22, 23, 35, 36, 37, 38, 39, 40, 41, 42,
    43, 44, 45, 46, 47, 48, 49, 50, 51,
    52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62,
    63, 64, 65, 66, 67, 68, 69, 70,
    71, 72, 73, 79, 80, 81, 82,
    83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93,
    94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104,
    105, 106, 107, 108, 109, 110, 111, 113, 114, 115,
    116, 117, 118, 119, 120, 121, 122, 125, 127,
    128, 129, 130, 131, 132, 133, 134, 135, 136,
    137, 138, 139, 140, 141, 142, 143, 144, 145,
    148, 151, 152, 156, 157, 158, 159, 160, 161,
    163, 164, 165, 166, 167, 168, 169, 170, 171,
    172,
  };
  /** Codes of keywords that name a function rather than start a clause. */
  private static final int[] FUNCTIONS = {
    35, 60, 63, 67, 68, 69, 70, 71, 72, 73, 95, 96, 97, 98, 99, 113, 122, 151, 152, 165,
  };

  /**
   * Only keywords go in here, so operator text is never found by isKeyword, isFunction or
   * isNonFunctionKeyword.
   */
  private static final HashMap codeOf = new HashMap();
  /**
   * Indexed by token code: keyword text, plus operator text at 24 to 34; other slots stay null.
   */
  private static final InternedString[] byCode = new InternedString[180];
  private static final boolean[] function = new boolean[180];

  static {
    for (int i = 0; i < WORDS.length; i++) {
      InternedString s = InternedString.fromString(WORDS[i]);
      codeOf.put(s, Integer.valueOf(CODES[i]));
      byCode[CODES[i]] = s;
    }
    // The slot order matches readSymbol: "<>" is 24, "<" 25, "<=" 26, "=" 27, ">=" 28 and ">" 29,
    // the range isComparison scans.
    String[] ops = { "<>", "<", "<=", "=", ">=", ">" };
    for (int i = 0; i < ops.length; i++) {
      InternedString s = InternedString.fromString(ops[i]);
      byCode[24 + i] = s;
    }
    // "+" lands at 30 and "||" at 34, again matching the codes readSymbol gives.
    String[] arith = { "+", "-", "*", "/", "||" };
    for (int i = 0; i < arith.length; i++) {
      byCode[30 + i] = InternedString.fromString(arith[i]);
    }
    for (int i = 0; i < FUNCTIONS.length; i++) {
      function[FUNCTIONS[i]] = true;
    }
  }

  /**
   * Code of the current token; 1 is an identifier, 2 a string, 126 the end of input.
   */
  int token;
  int position;
  InternedString identifier;
  String stringValue;
  long longValue;
  double doubleValue;
  BigDecimal decimalValue;
  byte[] bytesValue;

  /**
   * Starts empty so the fields are usable before init is called.
   */
  private char[] text = new char[0];
  private int length;
  /**
   * index is the next character to read; lineStart is the index where the current line begins,
   * which here uses to work out the column.
   */
  private int index;
  private int line;
  private int lineStart;
  /**
   * Where the current token began, after blanks; mark saves these three fields.
   */
  private int tokenStart;
  private int tokenLine;
  private int tokenLineStart;
  /**
   * Set only by configure, and init does not clear it, so the setting carries over to later
   * statements.
   */
  private boolean turkish;

  /**
   * Starts reading a statement and reads its first token.
   */
  final void init(String sql, SqlDialect dialect) {
    text = sql.toCharArray();
    length = text.length;
    index = 0;
    line = 1;
    lineStart = 0;
    // On return, token already holds the first token.
    next();
  }

  final void configure(SqlDialect dialect, Locale locale) {
    // Must run before init for the first token to be read with this setting.
    turkish = locale != null && "tr".equals(locale.getLanguage());
  }

  /**
   * Saves the place of the current token; reset goes back to it and reads it again.
   */
  final int[] mark() {
    // Saves tokenStart rather than index, because index has already moved past the token; reset
    // then reads the same token again.
    return new int[] {tokenStart, tokenLine, tokenLineStart};
  }

  final void reset(int[] saved) {
    // Restoring to the token's start means skipSpace finds nothing to skip, and next rebuilds the
    // token and its value fields.
    index = saved[0];
    line = saved[1];
    lineStart = saved[2];
    next();
  }

  final boolean isReserved(String key) {
    return isKeyword(key);
  }

  private final int here() {
    return (line << 16) | (index - lineStart + 1);
  }

  /**
   * Reads the next token. The value fields keep their last values until a token of their kind
   * is read.
   */
  final void next() {
    // Blanks and comments are skipped first, so position points at the token's first character.
    skipSpace();
    tokenStart = index;
    tokenLine = line;
    tokenLineStart = lineStart;
    position = here();
    // At the end, every later call keeps returning 126.
    if (index >= length) {
      token = 126;
      return;
    }
    char c = text[index];
    if (c == '\'') {
      stringValue = readQuoted('\'');
      token = 2;
    }
    else if (c == '"') {
      identifier = InternedString.fromString(readQuoted('"'));
      token = 1;
    }
    else if ((c == 'X' || c == 'x') && index + 1 < length && text[index + 1] == '\'') {
      index++;
      bytesValue = hexBytes(readQuoted('\''));
      token = 123;
    }
    else if (Character.isLetter(c) || c == '_' || c == '$') {
      int start = index;
      while (index < length && (Character.isLetterOrDigit(text[index]) || text[index] == '_' || text[index] == '$'))
        index++;
      identifier = InternedString.intern(text, start, index - start, turkish, true);
      Integer code = (Integer) codeOf.get(identifier);
      // Example: select gives 55, the code of SELECT, while a name not in the table gives 1.
      token = (code == null) ? 1 : code.intValue();
    }
    else if (Character.isDigit(c) || (c == '.' && index + 1 < length && Character.isDigit(text[index + 1])))
      readNumber();
    else
      readSymbol(c);
  }

  private final void skipSpace() {
    while (index < length) {
      char c = text[index];
      // A newline is handled apart from other white space so line and lineStart stay right.
      if (c == '\n') {
        index++;
        line++;
        lineStart = index;
      }
      else if (Character.isWhitespace(c))
        index++;
      else if (c == '-' && index + 1 < length && text[index + 1] == '-') {
        // Stops at the newline without consuming it, so the next pass counts that line.
        while (index < length && text[index] != '\n')
          index++;
      }
      else if (c == '/' && index + 1 < length && text[index + 1] == '*') {
        // Taken before moving on, so an unclosed comment is reported where it opened.
        int p = here();
        index += 2;
        for (;;) {
          if (index + 1 >= length)
            QueryError.throwUnclosedComment(p);
          if (text[index] == '*' && text[index + 1] == '/')
            break;
          if (text[index] == '\n') {
            line++;
            // The character after the newline starts the next line.
            lineStart = index + 1;
          }
          index++;
        }
        index += 2;
      }
      else
        return;
    }
  }

  /**
   * Reads text between quotes; a doubled quote stands for one.
   */
  private final String readQuoted(char quote) {
    // The error position is the opening quote.
    int p = here();
    StringBuffer sb = new StringBuffer();
    index++;
    for (;;) {
      if (index >= length) {
        if (quote == '"')
          QueryError.throwUnclosedIdentifier(p);
        QueryError.throwUnclosedStringLiteral(p);
      }
      char c = text[index++];
      if (c == quote) {
        // A doubled quote is skipped here, and the first one is still appended below: 'it''s'
        // reads as it's.
        if (index < length && text[index] == quote)
          index++;
        else
          break;
      }
      else if (c == '\n') {
        // A newline inside quotes is kept in the text but still counted, so later positions stay
        // right.
        line++;
        lineStart = index;
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private final byte[] hexBytes(String hex) {
    // Errors point at the start of the X token; each pair of hex digits makes one byte, such as 7F
    // giving 127.
    if ((hex.length() & 1) != 0)
      QueryError.throwInvalidBinaryString(position);
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) {
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
        QueryError.throwInvalidBinaryString(position);
      b[i] = (byte) (hi * 16 + lo);
    }
    return b;
  }

  /**
   * An integer gives 3 when it fits an int, 6 when it fits a long and 9 beyond; a number with a
   * point gives 9 (decimal), one with an exponent 8 (double).
   */
  private final void readNumber() {
    int start = index;
    boolean point = false;
    boolean exponent = false;
    while (index < length && Character.isDigit(text[index]))
      index++;
    if (index < length && text[index] == '.') {
      point = true;
      index++;
      while (index < length && Character.isDigit(text[index]))
        index++;
    }
    if (index < length && (text[index] == 'E' || text[index] == 'e')) {
      exponent = true;
      index++;
      if (index < length && (text[index] == '+' || text[index] == '-'))
        index++;
      // An exponent needs at least one digit, so 1e+ is malformed.
      if (index >= length || !Character.isDigit(text[index]))
        QueryError.throwMalformedFloating(position);
      while (index < length && Character.isDigit(text[index]))
        index++;
    }
    // Stops input such as 12abc from lexing as a number followed by a name.
    if (index < length && (Character.isLetter(text[index]) || text[index] == '_'))
      QueryError.throwMalformedDecimal(position);
    String s = new String(text, start, index - start);
    if (exponent) {
      doubleValue = Double.parseDouble(s);
      // A value too large for a double, such as 1e400, parses as infinity.
      if (Double.isInfinite(doubleValue))
        QueryError.throwNumericOverflow(position);
      // A nonzero value such as 1e-400 parses as 0, while 0e5 is really zero and passes.
      if (doubleValue == 0 && new BigDecimal(s).signum() != 0)
        QueryError.throwNumericUnderflow(position);
      token = 8;
    }
    else {
      decimalValue = new BigDecimal(s);
      token = 9;
      // No sign is read here, because '-' is a token of its own, so bitLength < 64 means the value
      // fits a long: 2147483647 gives 3, 2147483648 gives 6, and 2^63 stays 9.
      if (!point && decimalValue.toBigInteger().bitLength() < 64) {
        longValue = decimalValue.longValue();
        token = (longValue <= Integer.MAX_VALUE) ? 3 : 6;
      }
    }
  }

  private final void readSymbol(char c) {
    // At the end of input d is 0, which no two-character operator matches.
    char d = (index + 1 < length) ? text[index + 1] : 0;
    int code;
    int len = 1;
    switch (c) {
      case '.': code = 10; break;
      case ',': code = 11; break;
      case ';': code = 12; break;
      case '(': code = 13; break;
      case ')': code = 14; break;
      case '?': code = 18; break;
      case ':': code = 21; break;
      case '+': code = 30; break;
      case '-': code = 31; break;
      case '*': code = 32; break;
      case '/': code = 33; break;
      case '{': code = 146; break;
      case '}': code = 147; break;
      case '=': code = 27; break;
      case '<':
        if (d == '>') { code = 24; len = 2; }
        else if (d == '=') { code = 26; len = 2; }
        else code = 25;
        break;
      case '>':
        if (d == '=') { code = 28; len = 2; }
        else code = 29;
        break;
      case '!':
        // "!=" gets the same code as "<>", 24; a lone "!" is illegal.
        if (d != '=')
          QueryError.throwIllegalCharacter(position);
        code = 24;
        len = 2;
        break;
      case '|':
        if (d != '|')
          QueryError.throwIllegalCharacter(position);
        code = 34;
        len = 2;
        break;
      default:
        QueryError.throwIllegalCharacter(position);
        // The compiler needs code assigned on this path, since the throw is inside a method call.
        code = 0;
    }
    index += len;
    token = code;
  }

  /**
   * The interned text of a keyword or comparison code, or null for other codes.
   */
  static InternedString lookup(int code) {
    // Codes outside 0 to 179 give null rather than an exception.
    return (code >= 0 && code < byCode.length) ? byCode[code] : null;
  }

  /**
   * A readable name of a token code, for messages.
   */
  static String tokenName(int code) {
    InternedString s = lookup(code);
    if (s != null)
      return s.toString();
    switch (code) {
      case 1: return "identifier";
      case 2: return "string";
      // Every numeric code reads as "number"; a code with no name falls through to its digits.
      case 3: case 4: case 5: case 6: case 7: case 8: case 9: return "number";
      case 10: return ".";
      case 11: return ",";
      case 12: return ";";
      case 13: return "(";
      case 14: return ")";
      case 18: return "?";
      case 21: return ":";
      case 123: case 124: return "binary";
      case 126: return "end of statement";
      case 146: return "{";
      case 147: return "}";
    }
    return Integer.toString(code);
  }

  static boolean isKeyword(String id) {
    // Gets null when no interned string with this text exists yet, so checking a word never adds
    // it to the table.
    InternedString s = InternedString.lookup(id.toCharArray(), 0, id.length(), false);
    return s != null && codeOf.containsKey(s);
  }

  static boolean isFunction(InternedString s) {
    Integer code = (Integer) codeOf.get(s);
    return code != null && function[code.intValue()];
  }

  static boolean isNonFunctionKeyword(InternedString s) {
    Integer code = (Integer) codeOf.get(s);
    // For a word that is not a keyword, this and isFunction are both false, so it is not simply
    // the opposite of isFunction.
    return code != null && !function[code.intValue()];
  }

  static boolean isComparison(InternedString s) {
    for (int i = 24; i <= 29; i++) {
      // Compares by identity, so s must be the interned instance from this table.
      if (byCode[i] == s)
        return true;
    }
    return false;
  }

  static int getLine(int pos) {
    return pos >>> 16;
  }

  static int getColumn(int pos) {
    return pos & 0xffff;
  }
}
