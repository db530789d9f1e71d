package com.borland.datastore;

import com.borland.dx.dataset.LocalDateUtil;
import com.borland.dx.dataset.Variant;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Date and time conversion helpers for the storage date/time formats.
 */
public class DateTimeUtil extends LocalDateUtil {

  /**
   * Get local timestamp from a standard timestamp.
   * @param timestamp the timestamp to convert
   * @param datetimeFormat the storage date time format to use
   * @param calendar optional calendar for time zone offsets, may be null
   * @return the timestamp milliseconds in the desired format, or -1 for an unsupported format
   *
   */
  public static long getTimestampAsLong(Timestamp timestamp, int datetimeFormat, Calendar calendar) {
    //** Extract just the portion without nanoseconds.
    int nanos = timestamp.getNanos();
    // Nanoseconds are cleared before getTime() so the result holds whole milliseconds only, and
    // restored afterwards so the caller's object is left as it was.
    timestamp.setNanos(0);
    long longval = timestamp.getTime();
    timestamp.setNanos(nanos);

    // Formats 2 and 3 keep the raw milliseconds; format 1 shifts by a time zone offset, and any
    // other code yields -1.
    switch (datetimeFormat) {
    case 1 :
      // A passed calendar adds its raw offset, while the default subtracts Variant's offset; the
      // setters below apply the opposite signs so that a stored value reads back to the same
      // instant.
      if(calendar != null) {
        //** Use passed calendar for time zone
        longval += calendar.getTimeZone().getRawOffset();
      } else {
        longval -= Variant.getTimeZoneOffset();
      }
      break;
    case 2 :
    case 3 :
      break;
    default :
      longval = -1;
    }
    return longval;
  }

  /**
   * Get local time from a standard absolute time using the specified simple storage date/time
   * format.
   * @param time the time to convert
   * @param datetimeFormat the storage date/time format used to capture the time
   * @param calendar optional calendar for time zone offsets, may be null
   * @return the time in the specified storage format, or -1 for an unsupported format
   *
   */
  public static long getTimeAsLong(Time time, int datetimeFormat, Calendar calendar) {
    long longval;
    switch (datetimeFormat) {
    // Format 1 stores the time shifted by a zone offset, format 2 stores it unchanged, and format
    // 3 hands the value to LocalDateUtil.
    case 1 :
      longval = time.getTime();
      if(calendar != null) {
        //** Use passed calendar for time zone
        longval += calendar.getTimeZone().getRawOffset();
      } else {
        longval -= Variant.getTimeZoneOffset();
      }
      break;
    case 2 :
      longval = time.getTime();
      break;
    case 3 :
      longval = LocalDateUtil.getLocalTimeAsLong(time, calendar);
      break;
    default :
      longval = -1;
    }
    return longval;
  }

  /**
   * Convenience method to return a local time from a time variant.
   */
  public static long getTimeAsLong(Variant vtime, int datetimeFormat) {
    // Format 3 values are kept as an int inside the Variant, so they are returned without
    // converting through a Time.
    if(datetimeFormat == 3) {
      return vtime.getAsInt();
    }
    return getTimeAsLong(vtime.getTime(), datetimeFormat, null);
  }

  /**
   * Get local date from a standard absolute date using the specified simple storage date/time
   * format.
   * @param date the date to convert
   * @param datetimeFormat the storage date/time format used to capture the date
   * @param calendar optional calendar for time zone offsets, may be null
   * @return the date in the specified storage format, or -1 for an unsupported format
   *
   */
  public static long getDateAsLong(Date date, int datetimeFormat, Calendar calendar) {
    long longval;
    switch (datetimeFormat) {
    // Same format rules as getTimeAsLong; for example, with a calendar whose raw offset is
    // +3600000, a date at 0 ms is stored as 3600000.
    case 1 :
      longval = date.getTime();
      if(calendar != null) {
        //** Use passed calendar for time zone
        longval += calendar.getTimeZone().getRawOffset();
      } else {
        longval -= Variant.getTimeZoneOffset();
      }
      break;
    case 2 :
      longval = date.getTime();
      break;
    case 3 :
      longval = LocalDateUtil.getLocalDateAsLong(date, calendar);
      break;
    default :
      longval = -1;
    }
    return longval;
  }

  /**
   * Convenience method to return a local date from a date variant.
   */
  public static long getDateAsLong(Variant vdate, int datetimeFormat) {
    // Format 3 dates are kept as an int inside the Variant, so no Date object is built.
    if(datetimeFormat == 3) {
      return vdate.getAsInt();
    }
    return getDateAsLong(vdate.getDate(), datetimeFormat, null);
  }

  /**
   * Set a local timestamp into a Variant using a standard timestamp.
   * @param vts the Variant object to accept the timestamp
   * @param tsLong the timestamp to convert
   * @param type passed through to Variant.setTimestamp
   * @param datetimeFormat the dataStore's date time format code
   * @param calendar optional calendar for time zone offsets, may be null
   */
  public static void setAsTimestamp(Variant vts, long tsLong, int type, int datetimeFormat, Calendar calendar) {

    // Only format 1 values carry a zone shift; this reverses the shift applied when the value was
    // stored, and all other codes pass through unchanged.
    if(datetimeFormat == 1) {
      if(calendar != null) {
        //** Use passed calendar for time zone
        tsLong -= calendar.getTimeZone().getRawOffset();
      } else {
        tsLong += Variant.getTimeZoneOffset();
      }
    }
    vts.setTimestamp(tsLong, type);
  }

  /**
   * Set a local time into a Variant using a standard simple date/time format.
   * @param vtime the Variant object to accept the time
   * @param timeLong the time to convert
   * @param datetimeFormat the dataStore's date time format code
   * @param calendar optional calendar for time zone offsets, may be null
   */
  public static void setAsTime(Variant vtime, long timeLong, int datetimeFormat, Calendar calendar) {
    // Each case reverses the matching case of getTimeAsLong; unknown formats leave vtime
    // untouched.
    switch (datetimeFormat) {
    case 1 :
      if(calendar != null) {
        //** Use passed calendar for time zone
        timeLong -= calendar.getTimeZone().getRawOffset();
      } else {
        timeLong += Variant.getTimeZoneOffset();
      }
      vtime.setTime(timeLong);
      break;
    case 2 :
      vtime.setTime(timeLong);
      break;
    case 3 :
      // Without a calendar, the format 3 value is narrowed to int, which matches the int that
      // getTimeAsLong(Variant, int) returns for this format.
      if(calendar == null) {
        vtime.setTime((int)timeLong);
      } else {
        LocalDateUtil.setAsLocalTime(vtime, timeLong, calendar);
      }
      break;
    default :
      break;
    }
  }

  /**
   * Set a local date into a Variant using a standard simple date/time format.
   * @param vdate the Variant object to accept the date
   * @param dateLong the date to convert
   * @param datetimeFormat the dataStore's date time format code
   * @param calendar optional calendar for time zone offsets, may be null
   */
  public static void setAsDate(Variant vdate, long dateLong, int datetimeFormat, Calendar calendar) {
    // Each case reverses the matching case of getDateAsLong; unknown formats leave vdate
    // untouched.
    switch (datetimeFormat) {
    case 1 :
      if(calendar != null) {
        //** Use passed calendar for time zone
        dateLong -= calendar.getTimeZone().getRawOffset();
      } else {
        dateLong += Variant.getTimeZoneOffset();
      }
      vdate.setDate(dateLong);
      break;
    case 2 :
      vdate.setDate(dateLong);
      break;
    case 3 :
      // Without a calendar, the format 3 value is narrowed to int, the same form that
      // getDateAsLong(Variant, int) reads back.
      if(calendar == null) {
        vdate.setDate((int)dateLong);
      } else {
        LocalDateUtil.setAsLocalDate(vdate, dateLong, calendar);
      }
      break;
    default :
      break;
    }
  }

  /**
   * Get the connection's date time format.
   */
  public static int getFormat(DataStoreConnection sc) {
    // The format code is read from the store header, so every connection to one store uses the
    // same code.
    return sc.dataStore.storeHeader.dateTimeFormat;
  }
}
