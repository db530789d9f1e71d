package com.borland.jb.util;

/**
 * A LIKE pattern: the multi character matches any run of characters, the single character
 * matches one, and the escape character makes the character after it literal.
 */
public class PatternMatch {
  private String pattern = "";
  /**
   * Zero by default, meaning there is no escape until one is set.
   */
  private char escapeChar;
  private char multiChar = '%';
  private char singleChar = '_';

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  /**
   * '\0' means no escape character.
   */
  public void setEscapeChar(char escapeChar) {
    this.escapeChar = escapeChar;
  }

  public void setMultiChar(char multiChar) {
    this.multiChar = multiChar;
  }

  public void setSingleChar(char singleChar) {
    this.singleChar = singleChar;
  }

  private boolean isEscape(char c) {
    return escapeChar != 0 && c == escapeChar;
  }

  /**
   * Returns -1 when the pattern is valid, else the offset of the error: an escape character
   * must be followed by the escape, multi or single character, and the offset is the escape's.
   */
  public int validate() {
    // Example with escape '\': "50\%" gives -1, while "a\b" and "a\" both give 1.
    for (int i = 0; i < pattern.length(); ++i) {
      if (isEscape(pattern.charAt(i))) {
        if (i + 1 >= pattern.length()) {
          return i;
        }
        char next = pattern.charAt(i + 1);
        if (next != escapeChar && next != multiChar && next != singleChar) {
          return i;
        }
        // Skips the escaped character, so a doubled escape counts as one literal.
        ++i;
      }
    }
    return -1;
  }

  public boolean match(String text) {
    return match(text, 0, 0);
  }

  private boolean match(String text, int t, int p) {
    while (p < pattern.length()) {
      char c = pattern.charAt(p);
      // An escape that is the last pattern character has nothing after it and is matched below as
      // a literal.
      if (isEscape(c) && p + 1 < pattern.length()) {
        if (t >= text.length() || text.charAt(t) != pattern.charAt(p + 1)) {
          return false;
        }
        p += 2;
        ++t;
      }
      else if (c == multiChar) {
        // A run of multi characters acts as one.
        while (p < pattern.length() && pattern.charAt(p) == multiChar) {
          ++p;
        }
        if (p == pattern.length()) {
          return true;
        }
        // i goes up to text.length() so that the multi character can match nothing. Example: "a%c"
        // matches both "ac" and "abbc".
        for (int i = t; i <= text.length(); ++i) {
          if (match(text, i, p)) {
            return true;
          }
        }
        return false;
      }
      else {
        // The single character needs one text character but accepts any.
        if (t >= text.length() || (c != singleChar && text.charAt(t) != c)) {
          return false;
        }
        ++p;
        ++t;
      }
    }
    // The pattern is used up, so the match holds only if the text is too.
    return t == text.length();
  }

  /**
   * Fills range with the low and high bounds of the strings that can match the pattern's fixed
   * prefix (both null when it has none), and returns true when the range alone decides the
   * match: a pattern with no wildcard, or a prefix followed only by the multi character.
   */
  public boolean getSimplePattern(String[] range) {
    StringBuilder prefix = new StringBuilder();
    int p = 0;
    for (; p < pattern.length(); ++p) {
      char c = pattern.charAt(p);
      // Escapes are not validated here. As in match, an escape at the end is taken literally.
      if (isEscape(c) && p + 1 < pattern.length()) {
        prefix.append(pattern.charAt(++p));
      }
      else if (c == multiChar || c == singleChar) {
        break;
      }
      else {
        prefix.append(c);
      }
    }
    // A pattern with no fixed prefix, e.g. "%x", gives no range. range must have at least two
    // elements.
    if (prefix.length() == 0) {
      range[0] = range[1] = null;
      return false;
    }
    range[0] = prefix.toString();
    if (p == pattern.length()) {
      range[1] = range[0];
      return true;
    }
    range[1] = range[0] + '\uffff';
    return p == pattern.length() - 1 && pattern.charAt(p) == multiChar;
  }
}
