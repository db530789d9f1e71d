package com.borland.datastore.query;

/**
 * Builds SQL text token by token and decides spacing from the last two tokens' codes and keyword
 * flags.
 */
class SqlWriter {
  private boolean prevKeyword;                            // lastKeyword as it was before the latest token
  private boolean lastKeyword;                            // Latest token was a non-function keyword
  private int prevType;                                   // Code of the token before the latest one
  private int currentType;                                // Code of the latest token
  private StringBuffer buffer = new StringBuffer();

  public String toString() {
    return buffer.toString();
  }

  /**
   * Resetting both codes to 1 makes the next token start without a leading space, since the buffer
   * is empty.
   */
  final void reset() {
    buffer.delete(0, buffer.length());
    currentType = 1;
    prevType = 1;
  }

  /**
   * Codes in the keyword table are written as words; any other code must be one that tokenText
   * knows, otherwise an internal error is raised.
   */
  final void appendCode(int code) {
    InternedString iss = KeywordTable.lookup(code);
    if (iss != null)
      appendWord(iss, code);
    else
      appendRaw(tokenText(code),code);
  }

  // FOR APPENDING A SQL available symbol string
  final void appendToken(InternedString iss) {
    appendWord(iss, 1);
  }

  // FOR APPENDING LITERAL TEXT STRINGS AS IS
  final void appendText(String str) {
    appendRaw(str, 8);
  }

  // FOR APPENDING TEXT STRINGS ENCLOSED IN SINGLE QUOTES
  final void appendQuoted(String str) {
    appendRaw(str, 2);
  }
  
  // Token codes that need no separator space of their own
  private static final boolean isKeywordCode(int code) {
    switch (code) {
      case 10:
      case 11:
      case 13:
      case 14:
      case 17:
      case 18:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
        return true;
    }
    return false;
  }

  /**
   * Only punctuation and operator codes are mapped; any other code is an internal error.
   */
  private static final String tokenText(int kwCode) {
    switch (kwCode) {
      case 18:
        return "?";
      case 11:
        return ",";
      case 14:
        return ")";
      case 13:
        return "(";
      case 10:
        return ".";
      case 31:
        return "-";
      case 30:
        return "+";
      case 32:
        return "*";
      case 33:
        return "/";
      case 34:
        return "||";
      default:
        QueryError.throwInternalError();
        return null;
    }

  }

  private final void separateIfNeeded() {
    // A space goes around keywords, after a comma, between two minus signs,
    // and between two tokens that both lie outside the packed set.
    if ((buffer.length() > 0) &&
        ((prevKeyword) ||
        (lastKeyword) ||
        (prevType == 11) ||
        ((prevType == 31) &&
        (currentType == 31)) ||
        (!isKeywordCode(prevType) &&
        !isKeywordCode(currentType)))) {
      buffer.append(' ');
    }
  }

  /**
   * The previous code and keyword flag are shifted before the new ones are set, because
   * separateIfNeeded looks at both tokens.
   */
  private final void appendWord(InternedString iss, int code) {
    prevType = currentType;
    currentType = code;
    prevKeyword = lastKeyword;
    lastKeyword = iss.isNonFunctionKeyword();
    separateIfNeeded();
    buffer.append(InternedString.chars, iss.offset, iss.length);
  }

  private final void appendRaw(String str, int code) {
    prevType = currentType;
    currentType = code;
    prevKeyword = lastKeyword;
    lastKeyword = false;
    separateIfNeeded();
    // Code 2 wraps the text in single quotes; embedded quotes are written as given.
    if (code == 2)
      buffer.append('\'');
    buffer.append(str);
    if (code == 2)
      buffer.append('\'');
  }

}
