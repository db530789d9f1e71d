/*
 * Checks Variant: conversion between numeric types, parse failures in setFromString, the int and
 * long forms of DATE and TIME under a fixed default zone, the two null states, and equality and
 * ordering across types. The of helper parses text into a Variant of the given type, and most
 * asserts go through it.
 */
package com.borland.dx.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class VariantTest {
  private static Variant of(int type, String text) {
    Variant v = new Variant();
    v.setFromString(type, text);
    return v;
  }

  @Test
  void numbersConvertAndTypedGettersNeedTheirType() {
    // Spaces around a number held as STRING are allowed. BIGDECIMAL 1.75 gives int 1, so getAsInt
    // truncates.
    Variant v = of(Variant.STRING, " 42 ");
    assertEquals(42, v.getAsInt());
    assertEquals(42.0, v.getAsDouble());
    assertEquals(1, of(Variant.BIGDECIMAL, "1.75").getAsInt());
    // FLOAT 0.1 gives the short decimal 0.1 rather than the float's full binary expansion, and
    // prints as "0.1".
    assertEquals(new BigDecimal("0.1"), of(Variant.FLOAT, "0.1").getAsBigDecimal());
    assertEquals("0.1", of(Variant.FLOAT, "0.1").toString());
    // Typed getters such as getLong require the stored type, while the getAs methods convert.
    assertThrows(IllegalStateException.class, () -> of(Variant.INT, "7").getLong());

    Variant sum = of(Variant.INT, String.valueOf(Integer.MAX_VALUE));
    // Integer.MAX_VALUE plus BYTE 1, stored into sum, reads back as MAX_VALUE + 1 through getLong
    // instead of wrapping to Integer.MIN_VALUE.
    sum.add(of(Variant.BYTE, "1"), sum);
    assertEquals(Integer.MAX_VALUE + 1L, sum.getLong());
  }

  @Test
  void badTextThrowsIllegalArgument() {
    assertThrows(IllegalArgumentException.class, () -> of(Variant.INT, "12x"));
    // 300 is outside the byte range -128..127. Dates must be given as yyyy-MM-dd and times with
    // seconds.
    assertThrows(IllegalArgumentException.class, () -> of(Variant.BYTE, "300"));
    assertThrows(IllegalArgumentException.class, () -> of(Variant.BOOLEAN, "yes"));
    assertThrows(IllegalArgumentException.class, () -> of(Variant.DATE, "15.07.2001"));
    assertThrows(IllegalArgumentException.class, () -> of(Variant.TIME, "10:30"));
  }

  @Test
  void intFormOfDatesAndTimesIsLocalDayAndMillisOfDay() {
    TimeZone saved = TimeZone.getDefault();
    // A non-UTC default zone lets the local-day and millis-of-day forms differ from UTC, and the
    // finally restores the old default for other tests.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    try {
      Variant date = of(Variant.DATE, "2001-07-15");
      int day = (int) LocalDate.of(2001, 7, 15).toEpochDay();
      // The int form of a DATE is the local day count since 1970-01-01.
      assertEquals(day, date.getAsInt());
      Variant back = new Variant();
      back.setDate(day);
      assertEquals("2001-07-15", back.toString());
      assertEquals(date.getAsLong(), back.getAsLong());

      Variant time = of(Variant.TIME, "10:30:00");
      // 10:30:00 is 10*3,600,000 + 30*60,000 = 37,800,000 ms since midnight.
      assertEquals(37800000, time.getAsInt());
      back.setTime(37800000);
      assertEquals("10:30:00", back.toString());

      // 00:30 in Berlin is still the day before in UTC
      long instant = ZonedDateTime.parse("2001-07-15T00:30+02:00[Europe/Berlin]").toInstant().toEpochMilli();
      Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      // 00:30 +02:00 on 2001-07-15 is 22:30 UTC on the 14th, so the UTC calendar yields day - 1.
      // With a null calendar the time is read in the Berlin default: 30 minutes, or 1,800,000 ms.
      assertEquals(day - 1, LocalDateUtil.getLocalDateAsLong(new java.sql.Date(instant), utc));
      assertEquals(1800000, LocalDateUtil.getLocalTimeAsLong(new java.sql.Time(instant), null));
      LocalDateUtil.setAsLocalDate(back, day, utc);
      // Set through a UTC calendar, the date's millis are exactly day * 86,400,000, UTC midnight
      // of that day.
      assertEquals(day * 86400000L, back.getDate().getTime());

      Variant ts = of(Variant.TIMESTAMP, "2001-07-15 10:30:00.123456789");
      // All nine nanosecond digits are kept and print back unchanged.
      assertEquals(123456789, ts.getTimestamp().getNanos());
      assertEquals("2001-07-15 10:30:00.123456789", ts.toString());
    }
    finally {
      TimeZone.setDefault(saved);
    }
  }

  @Test
  void nullStates() {
    Variant v = new Variant();
    // A fresh Variant is an unassigned null, and setting a null Date makes it an assigned null.
    // Both count as null, equal nullVariant, sort before INT -5 and give 0 from getAsInt.
    assertTrue(v.isUnassignedNull() && v.isNull());
    v.setDate((java.sql.Date) null);
    assertTrue(v.isAssignedNull() && v.isNull());
    assertEquals(v, Variant.nullVariant);
    assertTrue(v.compareTo(of(Variant.INT, "-5")) < 0);
    assertEquals(0, v.getAsInt());
  }

  @Test
  void compareAndEqualsAcrossTypes() {
    Variant five = of(Variant.INT, "5");
    // Numbers are equal by value across INT, LONG, BIGDECIMAL with scale 2 and DOUBLE. A STRING
    // "10" against INT 9 compares as a number (10 > 9), but two STRINGs compare as text ("10" <
    // "9").
    assertEquals(five, of(Variant.LONG, "5"));
    assertEquals(five, of(Variant.BIGDECIMAL, "5.00"));
    assertEquals(five, of(Variant.DOUBLE, "5"));
    assertTrue(five.compareTo(of(Variant.FLOAT, "5.5")) < 0);
    assertTrue(of(Variant.STRING, "10").compareTo(of(Variant.INT, "9")) > 0);
    assertTrue(of(Variant.STRING, "10").compareTo(of(Variant.STRING, "9")) < 0);
    assertNotEquals(five, of(Variant.STRING, "five"));
    // A DATE equals a TIMESTAMP at midnight of that day, yet one nanosecond breaks TIMESTAMP
    // equality. Comparing a number with a DATE throws.
    assertEquals(of(Variant.DATE, "2001-07-15"), of(Variant.TIMESTAMP, "2001-07-15 00:00:00"));
    assertFalse(of(Variant.TIMESTAMP, "2001-07-15 00:00:00.000000001")
        .equals(of(Variant.TIMESTAMP, "2001-07-15 00:00:00")));
    assertThrows(IllegalArgumentException.class, () -> five.compareTo(of(Variant.DATE, "2001-07-15")));
  }
}
