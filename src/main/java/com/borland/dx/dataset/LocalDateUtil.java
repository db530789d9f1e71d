package com.borland.dx.dataset;

import java.sql.Date;
import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Conversions between an instant and the "local" form of dates and times that Variant's int
 * form uses (see the top of Variant): a date is the local day number counted from 1970-01-01, a
 * time the milliseconds since local midnight. The calendar gives the time zone of the local
 * fields; a null calendar means the default zone.
 */
public class LocalDateUtil {

  static final long MS_PER_DAY = 86400000L;

  /**
   * The local day number of a date in the calendar's zone.
   */
  public static long getLocalDateAsLong(Date date, Calendar calendar) {
    return localDay(date.getTime(), zone(calendar));
  }

  /**
   * The milliseconds since local midnight of a time in the calendar's zone.
   */
  public static long getLocalTimeAsLong(Time time, Calendar calendar) {
    return localTime(time.getTime(), zone(calendar));
  }

  /**
   * Sets variant to the local midnight, in the calendar's zone, of a local day number.
   */
  public static void setAsLocalDate(Variant variant, long localDate, Calendar calendar) {
    // Day 1 starts at local 86400000; the instant is local midnight of that day.
    variant.setDate(localToMillis(localDate * MS_PER_DAY, zone(calendar)));
  }

  /**
   * Sets variant to a time of day, in the calendar's zone, given as milliseconds since local
   * midnight.
   */
  public static void setAsLocalTime(Variant variant, long localTime, Calendar calendar) {
    variant.setTime(localToMillis(localTime, zone(calendar)));
  }

  static TimeZone zone(Calendar calendar) {
    // A null calendar reads the default zone at each call, so a change of the default takes effect
    // at once.
    return calendar == null ? TimeZone.getDefault() : calendar.getTimeZone();
  }

  static int localDay(long millis, TimeZone zone) {
    // floorDiv, so instants before 1970 give negative days: local -1 ms is day -1, not day 0.
    return (int) Math.floorDiv(millis + zone.getOffset(millis), MS_PER_DAY);
  }

  static int localTime(long millis, TimeZone zone) {
    // floorMod keeps the result in 0 to 86399999 before 1970 too: local -1 ms gives 86399999.
    return (int) Math.floorMod(millis + zone.getOffset(millis), MS_PER_DAY);
  }

  /**
   * The instant whose local fields in zone, counted as milliseconds from 1970-01-01 00:00, are
   * local. A local time that a forward shift of the clock skips is moved forward by the shift,
   * as a lenient calendar does.
   */
  static long localToMillis(long local, TimeZone zone) {
    // The first guess uses the offset at local minus the raw offset, which is near the true
    // instant.
    long first = local - zone.getOffset(local - zone.getRawOffset());
    int offset = zone.getOffset(first);
    // The offset of the guess maps it back to local, so local exists exactly here.
    if (first == local - offset) {
      return first;
    }
    long second = local - offset;
    // If neither guess is consistent, local lies in a forward shift and the later one is taken.
    // With raw +1h going to +2h at local 02:00, local 02:30 gives 01:30 UTC, which reads as 03:30.
    return local - zone.getOffset(second) == second ? second : Math.max(first, second);
  }
}
