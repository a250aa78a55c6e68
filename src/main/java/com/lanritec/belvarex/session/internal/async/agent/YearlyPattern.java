package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Execution pattern specialization - Yearly.
 *
 */
public class YearlyPattern extends ExecutionPattern
{

  private static final String VERSION = 
    ModuleVersion.register("$Id: YearlyPattern.java 120273 2015-01-14 07:29:27Z DevUserTwo $");
  private static final LogHelper oLog = new LogHelper(YearlyPattern.class);

  // Parameters that define the pattern.
  private boolean mUseMonthAndDay;
  /**
   * Month values are Calendar.MONTH constants, so they index DateFormatSymbols.getMonths()
   * directly.
   */
  private int mYearlyMonth; // January is 0
  private int mYearlyDay; // for mUseMonthAndDay
  private int mYearlyWeekSelection; // for !mUseMonthAndDay
  private int mYearlyDaySelection; // for !mUseMonthAndDay
  private int mYearlyMonthSelection; // January is 0


  // Cache the pattern's string representation, built at construction:
  private final String mStringRepresentation;


  
  int getmYearlyMonth() {
	return mYearlyMonth;
}


int getmYearlyDay() {
	return mYearlyDay;
}


int getmYearlyWeekSelection() {
	return mYearlyWeekSelection;
}


int getmYearlyDaySelection() {
	return mYearlyDaySelection;
}


int getmYearlyMonthSelection() {
	return mYearlyMonthSelection;
}

// return the string representation of the pattern:
  public String toString()
  {
    return mStringRepresentation;
  }

  protected YearlyPattern(String aLocale, ClipboardPage aPatternPage)
  {
    super(aPatternPage);
    StringBuilder sb = StringBuilderFactory.acquire(128);
    // mType is read from the page by the superclass. Any type other than this one uses the week,
    // day and month selection fields.
    mUseMonthAndDay = mType.equals("YEARLY-EVERYDAYOFMONTH");
    if (mUseMonthAndDay)
    {
      mYearlyMonth = PREngineProvider.getExec().getDateTimeUtils()
      .stringMonthToConstant(aLocale, aPatternPage.getString(".pyPattern.pyYearlyMonth"));
      mYearlyDay = aPatternPage.getProperty(".pyPattern.pyYearlyDay").toInteger();
      // Month names come from the default locale, while the month itself is parsed with aLocale.
      sb.append(new DateFormatSymbols().getMonths()[mYearlyMonth])
          .append(" ")
          .append(mYearlyDay)
          .append(" ").append("Every Year");
    }
    else
    {
      mYearlyWeekSelection =
        processWeekSelection(aPatternPage.getProperty(".pyPattern.pyYearlyWeekSelection"));
      mYearlyDaySelection =
        processDaySelection(aLocale, aPatternPage.getProperty(".pyPattern.pyYearlyDaySelection"));
      mYearlyMonthSelection = PREngineProvider.getExec().getDateTimeUtils()
      .stringMonthToConstant(aLocale,aPatternPage.getString(".pyPattern.pyYearlyMonthSelection"));
      sb.append("The ").append(
          aPatternPage.getProperty(".pyPattern.pyYearlyWeekSelection"))
          .append(" ").append(
              aPatternPage.getProperty(".pyPattern.pyYearlyDaySelection")).append(
                  " of ").append(
                      new DateFormatSymbols().getMonths()[mYearlyMonthSelection]).append(" Every Year ");
    }
    mStringRepresentation = StringBuilderFactory.exchangeForString(sb);
  }

  public Calendar getNextExecutionTime(PRThread aThread)
  {
    Calendar currentCal = GregorianCalendar.getInstance();
    if (mEventPage.getString("pyUseTimeZone").length() > 0)
    {
      currentCal.setTimeZone(TimeZone.getTimeZone(mEventPage.getString("pyUseTimeZone")));
    }
    int hourToRun = mStartDateTime.get(Calendar.HOUR_OF_DAY);
    int minuteToRun = mStartDateTime.get(Calendar.MINUTE);
    int secondToRun = mStartDateTime.get(Calendar.SECOND);
    Calendar calToRun = GregorianCalendar.getInstance();
    calToRun.setTimeZone(currentCal.getTimeZone());
    // Without an earlier run, the date is built in the current year and moved a year ahead if it
    // has already passed.
    if (mLastExecutionTime == null)
    {
      // First time through.
      return getFirstExecutionTime(currentCal, calToRun, hourToRun, minuteToRun, secondToRun, mUseMonthAndDay);
    }
    else
    {
      // The next run is one year after the last run, with the pattern's month and start time.
      calToRun.setTime(mLastExecutionTime.getTime());
      // getTime forces the fields from setTime to be computed before the individual set calls.
      calToRun.getTime();
      calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
      calToRun.set(Calendar.MONTH, mUseMonthAndDay ? mYearlyMonth : mYearlyMonthSelection);
      calToRun.set(Calendar.MINUTE, minuteToRun);
      calToRun.set(Calendar.SECOND, secondToRun);
      // Milliseconds are cleared so later comparisons are not off by a fraction of a second.
      calToRun.set(Calendar.MILLISECOND, 0);
      // The month and time are computed before the year is added, so the add works on the
      // pattern's date.
      calToRun.getTime();
      calToRun.add(Calendar.YEAR, 1);
      if (mUseMonthAndDay)
      {
        // The day is limited to the month's length in the target year. Example: day 31 in a 30-day
        // month becomes 30.
        int actualMaxDay = calToRun.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (mYearlyDay > actualMaxDay)
        {
          calToRun.set(Calendar.DAY_OF_MONTH, actualMaxDay);
        }
        else
        {
          calToRun.set(Calendar.DAY_OF_MONTH, mYearlyDay);
        }
        calToRun.getTime();
        return calToRun;
      }
      else
      {
        setFirstDayToRun(calToRun, mYearlyDaySelection, mYearlyWeekSelection);
        calToRun.getTime();
        return calToRun;
      }
    }
  }


  // Computes the first run: date and time in the current year, moved to next year if already past.
  Calendar getFirstExecutionTime(Calendar currentCal, Calendar calToRun,
      int hourToRun, int minuteToRun,
      int secondToRun, boolean useMonthAndDay)
  {
    setDateAndTimeToRun(hourToRun, minuteToRun, secondToRun, calToRun, useMonthAndDay);
    setYearToRun(currentCal, calToRun, useMonthAndDay);
    return calToRun;
  }


  /**
   * Calculate the year we should run on. If we've run the last valid date for this
   * agent in this year then we'll run next year. Otherwise we'll run this coming
   * valid date for this agent.
   */
  void setYearToRun(Calendar currentCal, Calendar calToRun, boolean useMonthAndDay)
  {
    // Run times equal to now are kept; only strictly earlier ones roll to next year.
    if (calToRun.before(currentCal))
    {
      // calToRun is a valid date in the past - we should increment this date by 1 year
      calToRun.add(Calendar.YEAR, 1);
      // getTime computes the new year before the day is chosen again.
      calToRun.getTime();
      if (!useMonthAndDay)
      {
        // The selected weekday in a given week falls on a different date each year, so it is
        // chosen again for the new year.
        setFirstDayToRun(calToRun, mYearlyDaySelection, mYearlyWeekSelection);
      }
      else
      {
        // A day limited to a short month this year, such as February 29, is tried again.
        calToRun.set(Calendar.DAY_OF_MONTH,
            Math.min(mYearlyDay, calToRun.getActualMaximum(Calendar.DAY_OF_MONTH)));
      }
    }
  }


  // Sets the pattern's month, day and time of day on calToRun.
  void setDateAndTimeToRun(int hourToRun, int minuteToRun, int secondToRun,
      Calendar calToRun, boolean useMonthAndDay)
  {
    if (useMonthAndDay)
    {
      // The day is limited to the month's length in this year, so it never rolls into the next
      // month.
      calToRun.set(Calendar.DAY_OF_MONTH, 1);
      calToRun.set(Calendar.MONTH, mYearlyMonth);
      calToRun.set(Calendar.DAY_OF_MONTH,
          Math.min(mYearlyDay, calToRun.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }
    else
    {
      calToRun.set(Calendar.MONTH, mYearlyMonthSelection);
      // The month must be set first, since the day is chosen within it.
      setFirstDayToRun(calToRun, mYearlyDaySelection, mYearlyWeekSelection);
    }
    calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
    calToRun.set(Calendar.MINUTE, minuteToRun);
    calToRun.set(Calendar.SECOND, secondToRun);
    calToRun.set(Calendar.MILLISECOND, 0);
    calToRun.getTime(); // force calculation
  }

}
