/*
 * Declares the date and time service of a thread together with two small lookups: Precision turns
 * the one-letter unit codes that callers pass as strings into a length in milliseconds, and
 * DateTypes turns a type name into an enum constant. Only the two enums and the 12-hour pattern
 * rewrite in formatDateTime carry code here; every other member is left to the implementing class.
 */
package com.lanritec.belvarex.pub.util;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Date and time services of a thread: the engine's timestamp form (yyyyMMdd'T'HHmmss.SSS GMT),
 * parsing of date, datetime and time-of-day strings, date arithmetic and differences.
 * Obtained through getDateTimeUtils() of the thread or the public API.
 */
public interface DateTimeUtils
{
  /**
   * Unit in which dateTimeDifference reports its result. Each has the one-letter code the
   * callers pass as a string.
   */
  public enum Precision
  {
    /**
     * 86400000 ms is 24 * 60 * 60 * 1000; each unit's length is the next smaller one multiplied by
     * its count, down to 1 ms.
     */
    DAYS("D", 86400000L),
    HOURS("H", 3600000L),
    MINUTES("m", 60000L),
    SECONDS("s", 1000L),
    MILLISECONDS("S", 1L);

    private final String mCode;
    private final long mMillis;

    private Precision(String aCode, long aMillis)
    {
      mCode = aCode;
      mMillis = aMillis;
    }

    /** The one-letter code of this unit. */
    public String getCode()
    {
      return mCode;
    }

    /** Length of one unit in milliseconds. */
    public long getMillis()
    {
      return mMillis;
    }

    /**
     * The unit for a code. "D", "H", "m", "s" and "S" match exactly; otherwise "d", "h" and
     * "M" (minutes) are accepted case-insensitively. A null or empty code means days.
     */
    public static Precision getPrecision(String aCode)
    {
      // A blank code, after trimming, defaults to days rather than failing.
      if (aCode == null || aCode.trim().length() == 0)
      {
        return DAYS;
      }
      String code = aCode.trim();
      // The exact, case-sensitive match comes first, which is what tells "m" (minutes) from "M",
      // and "s" (seconds) from "S" (milliseconds).
      for (Precision p : values())
      {
        if (p.mCode.equals(code))
        {
          return p;
        }
      }
      // Only the first character decides here, so "Days", "hour" and "min" all resolve; any text
      // starting with s or S that is not exactly "s" or "S", such as "sec", throws.
      switch (Character.toUpperCase(code.charAt(0)))
      {
        case 'D': return DAYS;
        case 'H': return HOURS;
        case 'M': return MINUTES;
        default: throw new IllegalArgumentException("Unknown precision: " + aCode);
      }
    }
  }

  /**
   * The kinds of date value a property can hold.
   */
  public enum DateTypes
  {
    Date,
    DateTime,
    TimeOfDay;

    /**
     * The type of the given name, ignoring case (also "Time" for TimeOfDay), or null when the
     * name is none of them.
     */
    public static DateTypes lookup(String aName)
    {
      if (aName == null)
      {
        return null;
      }
      // The name is trimmed, so " datetime " gives DateTime; a blank name matches nothing and
      // yields null.
      String name = aName.trim();
      for (DateTypes t : values())
      {
        if (t.name().equalsIgnoreCase(name))
        {
          return t;
        }
      }
      // Checked after the enum names, so the alias "Time" also maps to TimeOfDay.
      if ("Time".equalsIgnoreCase(name))
      {
        return TimeOfDay;
      }
      return null;
    }
  }

  /** The current time as a GMT timestamp, yyyyMMdd'T'HHmmss.SSS GMT. */
  public String getCurrentTimeStamp();

  /** The current time in milliseconds, never the same value twice. */
  public long currentTimeUnique();

  /** The current date formatted with the pattern in the named time zone (null: the default). */
  public String currentDate(String aPattern, String aTimeZone);

  /** Formats the date as a GMT timestamp, yyyyMMdd'T'HHmmss.SSS GMT. */
  public String formatDateTimeStamp(Date aDate);

  /** Formats the date as a date stamp, yyyyMMdd. */
  public String formatDateStamp(Date aDate);

  /** Formats the time of day of the date, HHmmss. */
  public String formatTimeStamp(Date aDate);

  /**
   * Formats a datetime string with the pattern (null: the default display form) in the time
   * zone and locale (null: those of the thread).
   */
  public String formatDateTime(String aDateTime, String aPattern, String aTimeZone, String aLocale);

  /** As above; without 24-hour support the pattern's hours H become h with an am/pm marker. */
  public default String formatDateTime(String aDateTime, String aPattern, String aTimeZone, String aLocale, boolean aSupport24Hour)
  {
    // Rewrites only when 24-hour support is off and the pattern has an H: "HH:mm" becomes "hh:mm
    // a", while "HH:mm a" becomes "hh:mm a" with no second marker; a null pattern passes through
    // unchanged.
    String pattern = aSupport24Hour || aPattern == null || aPattern.indexOf('H') < 0 ? aPattern : aPattern.replace('H', 'h') + (aPattern.indexOf('a') < 0 ? " a" : "");
    return formatDateTime(aDateTime, pattern, aTimeZone, aLocale);
  }

  /** Parses a GMT timestamp; null when the text is no timestamp. */
  public Date parseDateTimeStamp(String aTimeStamp);

  /** Parses a datetime string in any of the accepted forms; null when none fits. */
  public Date parseDateTimeString(String aDateTime);

  /** Parses a date string; its milliseconds, or null when the text is no date. */
  public Long parseDateString(String aDate);

  /** Parses a time-of-day string; null when the text is no time. */
  public Date parseTimeOfDayString(String aTime);

  /** The date of a date, datetime or timestamp string; null when the text is none. */
  public Date getDate(String aDateTime);

  /** Whether the first datetime string lies before the second. */
  public boolean isBefore(String aFirst, String aSecond);

  /**
   * aEnd minus aStart in the unit of aPrecision (see Precision.getPrecision). An empty start or
   * end means now.
   */
  public double dateTimeDifference(String aStart, String aEnd, String aPrecision);

  /** aEnd minus aStart in the given unit. */
  public double dateTimeDifference(Date aStart, Date aEnd, Precision aPrecision);

  /** aEnd minus aStart in days. */
  public double getDifferenceInDays(Date aStart, Date aEnd);

  /**
   * Adds the days, hours, minutes and seconds (empty: zero) to the datetime string and gives
   * back the GMT timestamp.
   */
  public String addToDate(String aDateTime, String aDays, String aHours, String aMinutes, String aSeconds);

  /**
   * Adds months to the datetime string keeping the day of month (or the last day of a shorter
   * month); gives back the GMT timestamp.
   */
  public String addMonthsToSameDay(String aDateTime, int aMonths);

  /** The numeric form of a date, datetime or time-of-day string of the given type. */
  public BigDecimal dateStringToBigDecimal(String aValue, DateTypes aType);
}
