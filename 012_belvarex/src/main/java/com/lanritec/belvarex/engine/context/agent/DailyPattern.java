package com.lanritec.belvarex.engine.context.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A DailyPattern provides a means of computing the next time the requester wishes to run
 * based on a purely daily-based schedule.
 */
public class DailyPattern extends ExecutionPattern
{

  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

  /**
   * The version.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DailyPattern.java,v 1.14 2006/04/26 21:11:01 devuser Exp $");


  private static final LogHelper oLog = new LogHelper(DailyPattern.class);

  /**
   * Used only when mWeekdaysOnly is false; any type other than DAILY-EVERYNDAYS ignores it and
   * runs the next weekday.
   */
  int mDailyInterval;
  boolean mWeekdaysOnly;
  protected final String mStringRepresentation;
  /**
   * The constructor gathers the needed properties from the event and saves them
   * @param aPatternPage ClipboardPage containing the event that defines the schedule
   */
  protected DailyPattern(ClipboardPage aPatternPage)
  {
    super(aPatternPage);
    mDailyInterval = aPatternPage.getProperty(".pyPattern.pyDailyInterval").toInteger();
    // Only the exact type DAILY-EVERYNDAYS honours the interval; every other DAILY variant becomes
    // weekdays-only.
    mWeekdaysOnly = !mType.equals("DAILY-EVERYNDAYS");

    StringBuffer sb = StringBufferFactory.acquire(128);
    sb.append("Daily, ");
    if (mWeekdaysOnly)
      sb.append("weekdays only.");
    else
      sb.append("every ").append(mDailyInterval).append(" days.");
    mStringRepresentation = StringBufferFactory.exchangeForString(sb);
  }

  public String toString()
  {
  	return mStringRepresentation;
  }

  /**
   * Gets the next  time to run according to this schedule. Note it uses the last execution time
   * first to compute the next date, then applies the time specified within the day.
   * @param aThread the PRThread
   * @return a Calendar represent the next execution time.
   */
  public Calendar getNextExecutionTime(PRThread aThread)
  {
    Calendar currentCal = GregorianCalendar.getInstance(gmtZone);
    int hourToRun = mStartDateTime.get(Calendar.HOUR_OF_DAY);
    int minuteToRun = mStartDateTime.get(Calendar.MINUTE);

    Calendar timeToRun = null;
    // it's the first time so we look to the start time
    if (mLastExecutionTime == null)
    {
      // Only hour and minute are compared, so a start time still ahead today (or equal to now)
      // runs today, otherwise tomorrow.
      int compareTimes = compareTimes(currentCal, mStartDateTime);
      if (compareTimes <= 0)
        timeToRun = useTodayIfBest(currentCal, hourToRun, minuteToRun);
      else
        timeToRun = useNextBestDay(currentCal, hourToRun, minuteToRun, 1);
    }
    else // it has already run so we look to the last execution time
    {
      // Having already run today means the next run is mDailyInterval days out; a last run on any
      // earlier day is treated as overdue, so today's slot is used.
      if (isToday(mLastExecutionTime))
        timeToRun = useNextBestDay(currentCal, hourToRun, minuteToRun, mDailyInterval);
      else
        timeToRun = useTodayIfBest(currentCal, hourToRun, minuteToRun);
    }

    return timeToRun;
  }

  /**
   * Today at the given hour and minute with seconds zeroed; in weekdays-only mode a weekend date
   * moves to Monday (Saturday +2, Sunday +1). The result may already be in the past.
   */
  private Calendar useTodayIfBest(Calendar aCurrentCal, int aHourToRun, int aMinuteToRun)
  {
    if (mWeekdaysOnly)
    {
      Calendar calToRun = GregorianCalendar.getInstance(gmtZone);
      calToRun.setTime(aCurrentCal.getTime());
      calToRun.set(Calendar.HOUR_OF_DAY, aHourToRun);
      calToRun.set(Calendar.MINUTE, aMinuteToRun);
      calToRun.set(Calendar.SECOND, 0);
      calToRun.set(Calendar.MILLISECOND, 0);
      // DAY_OF_WEEK is read after the hour is set, in GMT, so the weekday is that of the GMT date.
      switch (calToRun.get(Calendar.DAY_OF_WEEK))
      {
        case Calendar.SUNDAY:
          calToRun.add(Calendar.DATE, 1);
          break;
        case Calendar.SATURDAY:
          calToRun.add(Calendar.DATE, 2);
          break;
        default:
          break;
      };
      return calToRun;
    }
    else // not weekdays only, simply use today
    {
      Calendar calToRun = GregorianCalendar.getInstance(gmtZone);
      calToRun.setTime(aCurrentCal.getTime());
      calToRun.set(Calendar.HOUR_OF_DAY, aHourToRun);
      calToRun.set(Calendar.MINUTE, aMinuteToRun);
      calToRun.set(Calendar.SECOND, 0);
      calToRun.set(Calendar.MILLISECOND, 0);
      return calToRun;
    }
  }

  /**
   * Weekdays-only mode ignores aDailyInterval and always gives the next weekday: Friday +3,
   * Saturday +2, any other day +1, so Sunday goes to Monday.
   */
  private Calendar useNextBestDay(Calendar aCurrentCal, int aHourToRun, int aMinuteToRun, int aDailyInterval)
  {
    if (mWeekdaysOnly)
    {
      Calendar calToRun = GregorianCalendar.getInstance(gmtZone);
      calToRun.setTime(aCurrentCal.getTime());
      calToRun.set(Calendar.HOUR_OF_DAY, aHourToRun);
      calToRun.set(Calendar.MINUTE, aMinuteToRun);
      calToRun.set(Calendar.SECOND, 0);
      calToRun.set(Calendar.MILLISECOND, 0);
      switch (calToRun.get(Calendar.DAY_OF_WEEK))
      {
        case Calendar.FRIDAY:
          calToRun.add(Calendar.DATE, 3);
          break;
        case Calendar.SATURDAY:
          calToRun.add(Calendar.DATE, 2);
          break;
        default:
          calToRun.add(Calendar.DATE, 1);
          break;
      };
      return calToRun;
    }
    else // not weekdays only simply add the interval to today
    {
      Calendar calToRun = GregorianCalendar.getInstance(gmtZone);
      calToRun.setTime(aCurrentCal.getTime());
      calToRun.set(Calendar.HOUR_OF_DAY, aHourToRun);
      calToRun.set(Calendar.MINUTE, aMinuteToRun);
      calToRun.set(Calendar.SECOND, 0);
      calToRun.set(Calendar.MILLISECOND, 0);
      // For example, an interval of 3 from Monday at 09:00 gives Thursday at 09:00; an interval of
      // 0 or below gives today or an earlier day.
      calToRun.add(Calendar.DATE, aDailyInterval);
      return calToRun;
    }
  }
}
