/*
 * Holds one shared instance and forwards every DateTimeUtils method and the static helpers to the
 * object that PRDateTimeUtilsImpl.getInstance() returns. That object is cast to
 * exec.external.util.PRDateTimeUtils before use. No state is kept here: impl() is called anew for
 * each method, so the delegate used is whatever getInstance() gives at that moment. All parsing,
 * formatting and arithmetic happen in the delegate.
 */
package com.lanritec.belvarex.util;

import java.math.BigDecimal;
import java.util.Date;

import com.lanritec.belvarex.exec.internal.util.PRDateTimeUtilsImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

/**
 * The date and time utilities as the engine's runtime classes reach them: getInstance() for the
 * DateTimeUtils services, and static helpers for unique times and for reading day and month
 * names. The work is done by exec.internal.util.PRDateTimeUtilsImpl.
 */
public class PRDateTimeUtils implements DateTimeUtils
{
  public static final String VERSION = ModuleVersion.register("$Id: PRDateTimeUtils.java $");

  /**
   * Created when the class loads; the protected constructor allows subclasses, but getInstance
   * always returns this one object.
   */
  private static final PRDateTimeUtils oInstance = new PRDateTimeUtils();

  /**
   * Throws ClassCastException when the delegate does not implement
   * exec.external.util.PRDateTimeUtils, and every method here goes through it.
   */
  private static com.lanritec.belvarex.exec.external.util.PRDateTimeUtils impl()
  {
    return (com.lanritec.belvarex.exec.external.util.PRDateTimeUtils) PRDateTimeUtilsImpl.getInstance();
  }

  protected PRDateTimeUtils()
  {
  }

  /** The shared instance; callers cast it to PRDateTimeUtils where they keep it as one. */
  public static DateTimeUtils getInstance()
  {
    return oInstance;
  }

  /** The current time in milliseconds, never the same value twice. */
  public static long getCurrentTimeUnique()
  {
    return impl().getCurrentTimeUnique();
  }

  /** Calendar.SUNDAY ... Calendar.SATURDAY for a weekday name in the locale; -1 for none. */
  public static int stringDayToConstant(String aLocale, String aDay)
  {
    // The public order is locale first, the delegate's is day first; the arguments are swapped
    // here so callers keep passing (locale, day).
    return impl().stringDayToConstant(aDay, aLocale);
  }

  /** Calendar.JANUARY ... Calendar.DECEMBER for a month name in the locale; -1 for none. */
  public static int stringMonthToConstant(String aLocale, String aMonth)
  {
    // Swaps the arguments in the same way as the weekday lookup: locale first here, month first in
    // the delegate.
    return impl().stringMonthToConstant(aMonth, aLocale);
  }

  public String getCurrentTimeStamp()
  {
    return impl().getCurrentTimeStamp();
  }

  /**
   * Instance counterpart of the static getCurrentTimeUnique, but forwarded to a different delegate
   * method, currentTimeUnique.
   */
  public long currentTimeUnique()
  {
    return impl().currentTimeUnique();
  }

  public String currentDate(String aPattern, String aTimeZone)
  {
    return impl().currentDate(aPattern, aTimeZone);
  }

  public String formatDateTimeStamp(Date aDate)
  {
    return impl().formatDateTimeStamp(aDate);
  }

  public String formatDateStamp(Date aDate)
  {
    return impl().formatDateStamp(aDate);
  }

  public String formatTimeStamp(Date aDate)
  {
    return impl().formatTimeStamp(aDate);
  }

  public String formatDateTime(String aDateTime, String aPattern, String aTimeZone, String aLocale)
  {
    return impl().formatDateTime(aDateTime, aPattern, aTimeZone, aLocale);
  }

  public Date parseDateTimeStamp(String aTimeStamp)
  {
    return impl().parseDateTimeStamp(aTimeStamp);
  }

  public Date parseDateTimeString(String aDateTime)
  {
    return impl().parseDateTimeString(aDateTime);
  }

  public Long parseDateString(String aDate)
  {
    return impl().parseDateString(aDate);
  }

  public Date parseTimeOfDayString(String aTime)
  {
    return impl().parseTimeOfDayString(aTime);
  }

  public Date getDate(String aDateTime)
  {
    return impl().getDate(aDateTime);
  }

  public boolean isBefore(String aFirst, String aSecond)
  {
    return impl().isBefore(aFirst, aSecond);
  }

  public double dateTimeDifference(String aStart, String aEnd, String aPrecision)
  {
    return impl().dateTimeDifference(aStart, aEnd, aPrecision);
  }

  /**
   * Overload taking Date values and the Precision enum, where the one above takes strings and a
   * precision name.
   */
  public double dateTimeDifference(Date aStart, Date aEnd, Precision aPrecision)
  {
    return impl().dateTimeDifference(aStart, aEnd, aPrecision);
  }

  public double getDifferenceInDays(Date aStart, Date aEnd)
  {
    return impl().getDifferenceInDays(aStart, aEnd);
  }

  public String addToDate(String aDateTime, String aDays, String aHours, String aMinutes, String aSeconds)
  {
    return impl().addToDate(aDateTime, aDays, aHours, aMinutes, aSeconds);
  }

  public String addMonthsToSameDay(String aDateTime, int aMonths)
  {
    return impl().addMonthsToSameDay(aDateTime, aMonths);
  }

  public BigDecimal dateStringToBigDecimal(String aValue, DateTypes aType)
  {
    return impl().dateStringToBigDecimal(aValue, aType);
  }
}
