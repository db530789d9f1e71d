/*
 * Checks PatternMatch with % as the many-character wildcard and _ as the single one: validate
 * reports the offset of a misused escape or -1, and getSimplePattern reports whether a pattern is
 * plain text or a prefix followed by %.
 */
package com.borland.jb.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PatternMatchTest {
  private static PatternMatch like(String pattern, char escape) {
    PatternMatch match = new PatternMatch();
    match.setPattern(pattern);
    match.setEscapeChar(escape);
    match.setMultiChar('%');
    match.setSingleChar('_');
    return match;
  }

  @Test
  void validateReportsTheOffsetOfABadEscape() {
    assertEquals(-1, like("ab!%", '!').validate());
    // The escape at offset 2 is the last character, so nothing follows it.
    assertEquals(2, like("ab!", '!').validate());
    // The escape at offset 1 is followed by b, which is not a wildcard.
    assertEquals(1, like("a!b", '!').validate());
  }

  @Test
  void simplePatternGivesThePrefixRange() {
    String[] range = new String[2];
    assertTrue(like("abc", '\0').getSimplePattern(range));
    assertArrayEquals(new String[] {"abc", "abc"}, range);
    assertTrue(like("ab%", '\0').getSimplePattern(range));
    assertEquals("ab", range[0]);
    // A _ makes the pattern not simple, yet the literal prefix before it still lands in range[0].
    assertFalse(like("ab_d", '\0').getSimplePattern(range));
    assertEquals("ab", range[0]);
    // A leading wildcard leaves no prefix, so range[0] is overwritten with null.
    assertFalse(like("%b", '\0').getSimplePattern(range));
    assertEquals(null, range[0]);
  }
}
