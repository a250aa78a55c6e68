/*
 * Computes when a monthly recurring job should next run, in one of two modes chosen once in the
 * constructor from the pattern type. One mode uses a fixed day of the month every N months. The
 * other uses a week and weekday selection, placed by setFirstDayToRun, every M months.
 * getNextExecutionTime works in the event's time zone and takes hour and minute from the start
 * time; it finds the first upcoming slot when nothing has run yet, and otherwise steps the
 * interval forward from the last execution.
 */
package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MonthlyPattern extends ExecutionPattern
{
  @SuppressWarnings("nls")
  private static final String VERSION = ModuleVersion
      .register("$Id: MonthlyPattern.java 40574 2012-11-30 18:39:25Z devuser1 $");

  private static final LogHelper oLog = new LogHelper(MonthlyPattern.class);

  /**
   * True only for the one type string checked in the constructor; it selects which group of fields
   * below is set, and the other group stays zero.
   */
  private boolean mUseDayOfMonth;
  /**
   * May exceed a month's length, for example 31; each use clamps it to that month's actual
   * maximum.
   */
  private int mDayOfMonth;
  private int mDayOfMonthInterval;
  private int mMonthlyWeekSelection;
  private int mMonthlyDaySelection;
  private int mMonthInterval;

  /**
   * Built once in the constructor from the pattern page, so toString does no work per call.
   */
  private final String mStringRepresentation;

  @Override
  public String toString()
  {
    return mStringRepresentation;
  }

  @SuppressWarnings("nls")
  protected MonthlyPattern(String aLocale, ClipboardPage aPatternPage)
  {
    super(aPatternPage);
    StringBuilder sb = StringBuilderFactory.acquire(128);
    mUseDayOfMonth = mType.equals("MONTHLY-EVERYNDAYOFEVERYMMONTHS");
    if(mUseDayOfMonth)
    {
      mDayOfMonth = aPatternPage.getProperty(".pyPattern.pyDayOfMonth").toInteger();
      mDayOfMonthInterval = aPatternPage.getProperty(".pyPattern.pyDayOfMonthInterval").toInteger();
      sb.append("The ").append(mEventPage.getString(".pyPattern.pyDayOfMonth"));
      sb.append(" day of every ");
      sb.append(mDayOfMonthInterval);
      sb.append(" months");
    }
    else
    {
      mMonthlyWeekSelection = processWeekSelection(aPatternPage.getProperty(".pyPattern.pyMonthlyWeekSelection"));
      mMonthlyDaySelection = processDaySelection(aLocale, aPatternPage.getProperty(".pyPattern.pyMonthlyDaySelection"));
      mMonthInterval = aPatternPage.getProperty(".pyPattern.pyMonthlyInterval").toInteger();
      sb.append("The ").append(aPatternPage.getProperty(".pyPattern.pyMonthlyWeekSelection")).append(" ").append(
          aPatternPage.getProperty(".pyPattern.pyMonthlyDaySelection")).append(" of every ").append(mMonthInterval).append(
          " months.");
    }
    mStringRepresentation = StringBuilderFactory.exchangeForString(sb);
  }

  @Override
  public Calendar getNextExecutionTime(PRThread aThread)
  {
    Calendar currentCal = GregorianCalendar.getInstance();
    if(mEventPage.getString("pyUseTimeZone").length() > 0)
    {
      currentCal.setTimeZone(TimeZone.getTimeZone(mEventPage.getString("pyUseTimeZone")));
    }
    int hourToRun = mStartDateTime.get(Calendar.HOUR_OF_DAY);
    int minuteToRun = mStartDateTime.get(Calendar.MINUTE);
    Calendar calToRun = GregorianCalendar.getInstance();
    calToRun.setTimeZone(currentCal.getTimeZone());
    if(mLastExecutionTime == null)
    {
      if(mUseDayOfMonth)
      {
        // Clamps the wanted day to this month, so 31 becomes 30 in a 30-day month instead of
        // skipping that month.
        int dayToRun = Math.min(mDayOfMonth, currentCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The wanted day is still ahead this month, so it runs on that day at the start time of
        // day.
        if(currentCal.get(Calendar.DAY_OF_MONTH) < dayToRun)
        {
          calToRun.set(Calendar.DAY_OF_MONTH, dayToRun);
          calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
          calToRun.set(Calendar.MINUTE, minuteToRun);
          calToRun.set(Calendar.SECOND, 0);
          calToRun.set(Calendar.MILLISECOND, 0);
          return calToRun;
        }
        else if(dayToRun == currentCal.get(Calendar.DAY_OF_MONTH))
        {
          // On the wanted day itself, it runs today only when compareTimes(current, start) returns
          // zero or less; otherwise control falls through to the next-month case.
          int compareTimes = compareTimes(currentCal, mStartDateTime);
          if(compareTimes <= 0)
          {
            calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
            calToRun.set(Calendar.MINUTE, minuteToRun);
            calToRun.set(Calendar.SECOND, 0);
            calToRun.set(Calendar.MILLISECOND, 0);
            return calToRun;
          }
        }
        // This month's slot has passed, so the calculation starts again from now and moves one
        // month on.
        calToRun.setTime(currentCal.getTime());
        calToRun.set(Calendar.DAY_OF_MONTH, dayToRun);
        calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
        calToRun.set(Calendar.MINUTE, minuteToRun);
        calToRun.set(Calendar.SECOND, 0);
        calToRun.set(Calendar.MILLISECOND, 0);
        calToRun.add(Calendar.MONTH, 1);
        // Re-clamps for the new month. With mDayOfMonth 31 in a 28-day February, dayToRun is 28,
        // adding a month gives March 28, and this line restores March 31.
        calToRun.set(Calendar.DAY_OF_MONTH, Math.min(mDayOfMonth, calToRun.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return calToRun;
      }
      else
      {
        setFirstDayToRun(calToRun, mMonthlyDaySelection, mMonthlyWeekSelection);
        // getTime makes Calendar resolve the fields set by setFirstDayToRun before the time-of-day
        // fields are overwritten.
        calToRun.getTime();
        calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
        calToRun.set(Calendar.MINUTE, minuteToRun);
        calToRun.set(Calendar.SECOND, 0);
        calToRun.set(Calendar.MILLISECOND, 0);
        // If the chosen date and time are already past, it moves to next month and picks the
        // matching day again.
        if(calToRun.before(currentCal))
        {
          calToRun.add(Calendar.MONTH, 1);
          setFirstDayToRun(calToRun, mMonthlyDaySelection, mMonthlyWeekSelection);
        }
      }
    }
    else
    {
      // The interval counts from the last execution time, not from now; the first-run branch above
      // ignores the interval entirely.
      calToRun.setTime(mLastExecutionTime.getTime());
      calToRun.add(Calendar.MONTH, (mUseDayOfMonth ? mDayOfMonthInterval : mMonthInterval));
      calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
      calToRun.set(Calendar.MINUTE, minuteToRun);
      calToRun.set(Calendar.SECOND, 0);
      calToRun.set(Calendar.MILLISECOND, 0);
      if(mUseDayOfMonth)
      {
        // add(MONTH) turns Jan 31 plus one month into Feb 28, so setting the day here brings later
        // months back to 31 instead of staying at 28.
        int actualMaxDay = calToRun.getActualMaximum(Calendar.DAY_OF_MONTH);
        if(mDayOfMonth > actualMaxDay)
        {
          calToRun.set(Calendar.DAY_OF_MONTH, actualMaxDay);
        }
        else
        {
          calToRun.set(Calendar.DAY_OF_MONTH, mDayOfMonth);
        }
      }
      else
      {
        setFirstDayToRun(calToRun, mMonthlyDaySelection, mMonthlyWeekSelection);
      }
    }
    return calToRun;
  }

}
