/*
 * Implements the engine's date helpers as thin wrappers around PRDateFormat, plus one shared
 * counter for unique timestamps. String inputs go through parseDateTimeString, which getDate,
 * isBefore, formatDateTime, addToDate, addMonthsToSameDay and the string date differences all use.
 * Each string is therefore tried first as an internal timestamp, then as an internal date, then in
 * the looser forms. Results are Date or millisecond values, or strings in the internal GMT
 * timestamp form of PRDateFormat.formatIDT. The only mutable state the class keeps is oLastUnique.
 */
package com.lanritec.belvarex.exec.internal.util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PerThreadCache;

/**
 * The engine's date and time services (see DateTimeUtils). Timestamps are the internal GMT form
 * yyyyMMdd'T'HHmmss.SSS GMT of PRDateFormat; other strings are read in the forms PRDateFormat
 * accepts, in the thread's locale and time zone. One instance serves all threads.
 */
public class PRDateTimeUtilsImpl implements PRDateTimeUtils
{
  public static final String VERSION = ModuleVersion.register("$Id: PRDateTimeUtilsImpl.java $");

  private static final PRDateTimeUtilsImpl oInstance = new PRDateTimeUtilsImpl();

  /**
   * A fixed GMT zone keeps the month arithmetic in addMonthsToSameDay independent of the server's
   * default time zone.
   */
  private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  /** The last value handed out by currentTimeUnique. */
  private static final AtomicLong oLastUnique = new AtomicLong();

  protected PRDateTimeUtilsImpl()
  {
  }

  /**
   * The shared instance. Declared as DateTimeUtils; callers that need the PRDateTimeUtils
   * members cast it.
   */
  public static DateTimeUtils getInstance()
  {
    return oInstance;
  }

  public String getCurrentTimeStamp()
  {
    return PRDateFormat.formatIDT(System.currentTimeMillis());
  }

  public long currentTimeUnique()
  {
    // The clock is read once before the loop; a retry after a lost race compares against the new
    // last value, not a new clock reading.
    long now = System.currentTimeMillis();
    while (true)
    {
      long last = oLastUnique.get();
      // Example: two calls in the same millisecond 1000 return 1000 and 1001. If the clock steps
      // back to 990, the result is still last + 1, so each value handed out is greater than the
      // one before.
      long next = now > last ? now : last + 1;
      // compareAndSet fails when another thread moved the counter in between. The loop then
      // retries with the new last value, so no two callers get the same number.
      if (oLastUnique.compareAndSet(last, next))
      {
        return next;
      }
    }
  }

  public long getCurrentTimeUnique()
  {
    return currentTimeUnique();
  }

  public String currentDate(String aPattern, String aTimeZone)
  {
    return PRDateFormat.format(null, aTimeZone, aPattern, new Date());
  }

  public String formatDateTimeStamp(Date aDate)
  {
    // Null in gives null out for all three stamp formatters, so callers need not check first.
    return aDate == null ? null : PRDateFormat.formatInternalDateTime(aDate);
  }

  public String formatDateStamp(Date aDate)
  {
    return aDate == null ? null : PRDateFormat.formatInternalDate(aDate);
  }

  public String formatTimeStamp(Date aDate)
  {
    return aDate == null ? null : PRDateFormat.formatInternalTime(aDate);
  }

  /**
   * Reads the datetime string as getDate does and formats it; a string that is no date comes
   * back as it was.
   */
  public String formatDateTime(String aDateTime, String aPattern, String aTimeZone, String aLocale)
  {
    // Example: formatDateTime("not a date", ...) returns "not a date" unchanged instead of
    // throwing.
    Date date = getDate(aDateTime);
    if (date == null)
    {
      return aDateTime;
    }
    return PRDateFormat.format(aLocale, aTimeZone, aPattern, date);
  }

  public Date parseDateTimeStamp(String aTimeStamp)
  {
    return PRDateFormat.parseInternalDateTime(aTimeStamp);
  }

  /**
   * The internal timestamp, the internal date (midnight GMT), then the XSD and the locale's
   * forms of PRDateFormat.parseIfDateTime.
   */
  public Date parseDateTimeString(String aDateTime)
  {
    // Blank input returns null before any parser is tried.
    if (aDateTime == null || aDateTime.trim().length() == 0)
    {
      return null;
    }
    // Order matters: the strict internal forms come first, so an internal timestamp is never read
    // by the looser parser. Each later parser runs only if the one before returned null.
    Date date = PRDateFormat.parseInternalDateTime(aDateTime);
    if (date == null)
    {
      date = PRDateFormat.parseInternalDate(aDateTime);
    }
    if (date == null)
    {
      date = PRDateFormat.parseIfDateTime(null, null, null, aDateTime);
    }
    return date;
  }

  public Long parseDateString(String aDate)
  {
    // Returns the epoch milliseconds boxed, or null when the text is not a date in the accepted
    // forms.
    Date date = PRDateFormat.parseIfDate(null, null, null, aDate);
    return date == null ? null : Long.valueOf(date.getTime());
  }

  public Date parseTimeOfDayString(String aTime)
  {
    return PRDateFormat.parseIfTime(null, null, null, aTime);
  }

  public Date getDate(String aDateTime)
  {
    return parseDateTimeString(aDateTime);
  }

  public boolean isBefore(String aFirst, String aSecond)
  {
    Date first = getDate(aFirst);
    Date second = getDate(aSecond);
    // Unlike the formatters, this has no fallback: an unreadable string is an error, and the
    // message names the first one that failed.
    if (first == null || second == null)
    {
      throw new IllegalArgumentException("Not a date: " + (first == null ? aFirst : aSecond));
    }
    return first.before(second);
  }

  public double dateTimeDifference(String aStart, String aEnd, String aPrecision)
  {
    // A blank start or end means now. The precision name is mapped through Precision.getPrecision.
    return dateTimeDifference(dateOrNow(aStart), dateOrNow(aEnd), Precision.getPrecision(aPrecision));
  }

  public double dateTimeDifference(Date aStart, Date aEnd, Precision aPrecision)
  {
    // The result is signed, so an end before the start gives a negative value. Example: if the end
    // is 5400000 ms after the start and the precision's getMillis is 3600000, the result is 1.5.
    return (double) (aEnd.getTime() - aStart.getTime()) / aPrecision.getMillis();
  }

  public double getDifferenceInDays(Date aStart, Date aEnd)
  {
    return dateTimeDifference(aStart, aEnd, Precision.DAYS);
  }

  public String addToDate(String aDateTime, String aDays, String aHours, String aMinutes, String aSeconds)
  {
    Date date = getDate(aDateTime);
    if (date == null)
    {
      throw new IllegalArgumentException("Not a date: " + aDateTime);
    }
    // Each amount may be fractional or negative, and a blank counts as zero. Example: aDays "1.5"
    // with aHours "-2" adds 1.5 days minus 2 hours, summed as a double of milliseconds.
    double millis = amount(aDays) * Precision.DAYS.getMillis()
        + amount(aHours) * Precision.HOURS.getMillis()
        + amount(aMinutes) * Precision.MINUTES.getMillis()
        + amount(aSeconds) * Precision.SECONDS.getMillis();
    // Math.round turns the double sum into whole milliseconds before adding. The result always
    // comes back in the internal timestamp form.
    return PRDateFormat.formatIDT(date.getTime() + Math.round(millis));
  }

  public String addMonthsToSameDay(String aDateTime, int aMonths)
  {
    Date date = getDate(aDateTime);
    if (date == null)
    {
      throw new IllegalArgumentException("Not a date: " + aDateTime);
    }
    // Example: 31 January plus 1 month gives the last day of February, with the time of day kept.
    // A negative aMonths moves back the same way.
    Calendar cal = new GregorianCalendar(GMT, Locale.US);
    cal.setTime(date);
    // Calendar.add keeps the day of month, or takes the last day of a shorter month.
    cal.add(Calendar.MONTH, aMonths);
    return PRDateFormat.formatIDT(cal.getTimeInMillis());
  }

  /**
   * Days since 1 January 1970 GMT (with the fraction of the day for a DateTime, the fraction
   * alone for a TimeOfDay); null when the text is no value of the type.
   */
  public BigDecimal dateStringToBigDecimal(String aValue, DateTypes aType)
  {
    // A null aType throws NullPointerException at the switch. DateTime, and any type not listed,
    // takes the default branch with the full parse order of parseDateTimeString.
    switch (aType)
    {
      case Date:
      {
        Date date = PRDateFormat.parseIfDate(null, null, null, aValue);
        return date == null ? null : BigDecimal.valueOf(PRDateFormat.toDoubleAsDate(date));
      }
      case TimeOfDay:
      {
        Date time = PRDateFormat.parseIfTime(null, null, null, aValue);
        return time == null ? null : BigDecimal.valueOf(PRDateFormat.toDoubleAsTime(time));
      }
      default:
      {
        Date dateTime = parseDateTimeString(aValue);
        return dateTime == null ? null : BigDecimal.valueOf(PRDateFormat.toDoubleAsDateTime(dateTime));
      }
    }
  }

  /**
   * The Calendar day constant (Calendar.SUNDAY ... Calendar.SATURDAY) of a weekday name, full or
   * abbreviated, in the locale (null: the thread's), ignoring case; -1 when it names no day.
   */
  public int stringDayToConstant(String aDay, String aLocale)
  {
    return lookupName(aDay, PRDateFormat.getWeekdays(aLocale), PRDateFormat.getShortWeekdays(aLocale), aLocale);
  }

  /**
   * The Calendar month constant (Calendar.JANUARY is 0) of a month name, full or abbreviated, in
   * the locale (null: the thread's), ignoring case; -1 when it names no month.
   */
  public int stringMonthToConstant(String aMonth, String aLocale)
  {
    return lookupName(aMonth, PRDateFormat.getMonths(aLocale), PRDateFormat.getShortMonths(aLocale), aLocale);
  }

  private static int lookupName(String aName, String[] aNames, String[] aShortNames, String aLocale)
  {
    if (aName == null)
    {
      return -1;
    }
    Locale locale = PerThreadCache.getLocale(2, aLocale);
    // Both the input and the table names are lowercased with the same locale, which is what makes
    // the match ignore case.
    String name = aName.trim().toLowerCase(locale);
    if (name.length() == 0)
    {
      return -1;
    }
    // Full names are tried before short names, so a name found in both tables returns its
    // full-name index.
    for (int i = 0; i < aNames.length; i++)
    {
      if (name.equals(aNames[i].toLowerCase(locale)))
      {
        return i;
      }
    }
    for (int i = 0; i < aShortNames.length; i++)
    {
      if (name.equals(aShortNames[i].toLowerCase(locale)))
      {
        return i;
      }
    }
    return -1;
  }

  private Date dateOrNow(String aDateTime)
  {
    // Blank input means now here, whereas getDate returns null for it.
    if (aDateTime == null || aDateTime.trim().length() == 0)
    {
      return new Date();
    }
    Date date = getDate(aDateTime);
    if (date == null)
    {
      throw new IllegalArgumentException("Not a date: " + aDateTime);
    }
    return date;
  }

  private static double amount(String aValue)
  {
    if (aValue == null || aValue.trim().length() == 0)
    {
      return 0;
    }
    // Non-numeric text throws NumberFormatException, which propagates out of addToDate.
    return Double.parseDouble(aValue.trim());
  }
}
