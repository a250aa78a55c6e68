package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Execution pattern specialization - Weekly.
 * 
 * @version $Revision: 105742 $
 */
public class WeeklyPattern extends ExecutionPattern
{

  private static final String VERSION =
    ModuleVersion.register("$Id: WeeklyPattern.java 105742 2014-09-19 09:26:22Z DevUserOne $");

  private static final LogHelper oLog = new LogHelper(WeeklyPattern.class);

  private static final DateTimeUtils gDTU = PREngineProvider.getExec().getDateTimeUtils();

  // Parameters that define the pattern:

  private int mWeeklyInterval;

  /**
   * Index 0 is Sunday, because every index used here is Calendar.DAY_OF_WEEK minus 1 (SUNDAY is
   * 1).
   */
  private boolean[] mDaySelection = new boolean[7]; // true if enabled on this day of the week == 0-based date.getDay()

  // caches for the first enabled day of week, and last (used to decide when to jump ahead);
  private int mFirstDayOfWeekToRun = -1;

  /**
   * The constructor always sets this, because it rejects a pattern with no selected day.
   */
  private int mLastDayOfWeekToRun;

  // Cache the pattern's string representation, built at construction:
  private final String mStringRepresentation;

  // return the string representation of the pattern:
  public String toString()
  {
    return mStringRepresentation;
  }

  protected WeeklyPattern(String aLocale, ClipboardPage aPatternPage)
  {
    super(aPatternPage);
    mWeeklyInterval = aPatternPage.getProperty(".pyPattern.pyWeeklyInterval").toInteger();
    String daySelectionDelimited = aPatternPage.getString(".pyPattern.pyDaySelection");
    StringTokenizer st = new StringTokenizer(daySelectionDelimited, ",");
    // Exactly seven values are required, Sunday first. StringTokenizer skips empty entries, so
    // "1,,0" counts as two tokens and is rejected.
    if (st.countTokens() != 7) // wrong number of values
      throw new InvalidParameterException(".pyPattern.pyDaySelection", "WeeklyPattern", "initialization",
          "must have 7 comma delimited values: " + daySelectionDelimited);
    int i = 0;
    boolean haveAnySelectedDays = false;
    while (st.hasMoreTokens())
    {
      String token = st.nextToken();
      mDaySelection[i] = StringUtils.interpretBoolean(token);
      if (mDaySelection[i])
      { // enabled
        haveAnySelectedDays = true;
        // Days are scanned in order, so this ends as the highest selected index and
        // mFirstDayOfWeekToRun as the lowest.
        mLastDayOfWeekToRun = i; // day of the week == 0-based date.getDay()
        if (mFirstDayOfWeekToRun < 0) mFirstDayOfWeekToRun = i;
      }
      ++i;
    }
    if (!haveAnySelectedDays)
      throw new InvalidParameterException(".pyPattern.pyDaySelection", "WeeklyPattern", "ctor",
          "Must enable execution for at least one day of the week; no days selected in pattern: "
              + daySelectionDelimited);

    StringBuilder sb = StringBuilderFactory.acquire(128);
    // The interval is shown as it is, so an interval of 1 reads "Every 1 weeks".
    sb.append("Every ").append(mWeeklyInterval).append(" weeks on ");

    // The name array is indexed by Calendar day constants. Day index i uses name i + 1, so index 0
    // (Sunday) uses weekDayNames[1].
    String[] weekDayNames = PRDateFormat.getWeekdays(aLocale);
    boolean havePrevious = false;
    if (mDaySelection[0])
    {
      sb.append(weekDayNames[1]);
      havePrevious = true;
    }

    if (mDaySelection[1])
    {
      if (havePrevious) sb.append(", ");
      sb.append(weekDayNames[2]);
      havePrevious = true;
    }

    if (mDaySelection[2])
    {
      if (havePrevious) sb.append(", ");
      sb.append(weekDayNames[3]);
      havePrevious = true;
    }

    if (mDaySelection[3])
    {
      if (havePrevious) sb.append(", ");
      sb.append(weekDayNames[4]);
      havePrevious = true;
    }

    if (mDaySelection[4])
    {
      if (havePrevious) sb.append(", ");
      sb.append(weekDayNames[5]);
      havePrevious = true;
    }

    if (mDaySelection[5])
    {
      if (havePrevious) sb.append(", ");
      sb.append(weekDayNames[6]);
      havePrevious = true;
    }

    if (mDaySelection[6])
    {
      if (havePrevious) sb.append(", ");
      sb.append(weekDayNames[7]);
      havePrevious = true;
    }

    mStringRepresentation = StringBuilderFactory.exchangeForString(sb);
  }

  public void noteExecution()
  {
    // An empty pyUseTimeZone means the JVM default time zone.
    if (mEventPage.getString("pyUseTimeZone").length() > 0)
    {
      mLastExecutionTime = GregorianCalendar.getInstance(TimeZone.getTimeZone(mEventPage.getString("pyUseTimeZone")));
    }
    else
    {
      mLastExecutionTime = GregorianCalendar.getInstance(); // now
    }
  }

  public Calendar getNextExecutionTime(PRThread aThread)
  {
    Calendar currentCal = null;
    if (mEventPage.getString("pyUseTimeZone").length() > 0)
    {
      currentCal = GregorianCalendar.getInstance(TimeZone.getTimeZone(mEventPage.getString("pyUseTimeZone")));
    }
    else
    {
      currentCal = GregorianCalendar.getInstance();
    }
    return getNextExecutionTime(aThread, currentCal);
  }

  public Calendar getNextExecutionTime(PRThread aThread, Calendar aCurrentCalendar)
  {
    // The clone keeps the caller's calendar unchanged; adjustCalendarForFutureStartTime changes
    // the calendar it is given.
    Calendar currentCal = (Calendar) aCurrentCalendar.clone();
    int hourToRun = mStartDateTime.get(Calendar.HOUR_OF_DAY);
    int minuteToRun = mStartDateTime.get(Calendar.MINUTE);
    int secondToRun = mStartDateTime.get(Calendar.SECOND);
    currentCal = adjustCalendarForFutureStartTime(currentCal);
    // After a run, "today" is the weekday of the last execution, not of the current time, so
    // scheduling moves on from that run.
    int todayIdx = mLastExecutionTime != null ? mLastExecutionTime.get(Calendar.DAY_OF_WEEK) - 1 : currentCal
        .get(Calendar.DAY_OF_WEEK) - 1;
    if (oLog.isInfoEnabled()) oLog.info("Scheduling " + toString());
    // See if this is our day to run and if the current time is prior to our run
    // time. If those conditions are met then return today
    Calendar calToRun = currentCal;

    // if today's day of week is selected, carry on:
    if (mDaySelection[todayIdx])
    {
      if (oLog.isInfoEnabled()) oLog.info("Today is a selected day to run, checking time to run.");
      int compareTimes = 0;

      // Non-negative only when the start time is not before currentCal. After the adjustment
      // above, that means the start is still in the future or exactly now.
      compareTimes = mStartDateTime.compareTo(calToRun);
      if (compareTimes >= 0)
      {
        // We still have some time today to run
        if (oLog.isInfoEnabled()) oLog.info("Current time is prior to scheduled time to run, checking previous execution.");
        if (mLastExecutionTime == null)
        {
          // Hasn't been run today. Run today. Otherwise it's the last day of the week
          // so we handle that later
          calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
          calToRun.set(Calendar.MINUTE, minuteToRun);
          calToRun.set(Calendar.SECOND, secondToRun);
          // If the time to run is before the current time.. never mind.
          compareTimes = calToRun.compareTo(aCurrentCalendar);
          if (compareTimes >= 0)
          {
            if (oLog.isInfoEnabled())
            {
              oLog.info("Will run today at " + gDTU.formatTimeStamp(calToRun.getTime()));
            }
            return calToRun;
          }
          else
          {
            if (oLog.isInfoEnabled())
            {
              oLog.info(
                  "Skip today's run as calculated date time = %s , is before current date time = %s ",
                  gDTU.formatTimeStamp(calToRun.getTime()),
                  gDTU.formatTimeStamp(aCurrentCalendar.getTime()));
            }
            // Skip today's run.
          }

        }
        else
        {
          if (oLog.isInfoEnabled()) oLog.info("Already ran today at " + gDTU.formatTimeStamp(mLastExecutionTime.getTime()));
        }
      }
    }

    // If we've gotten this far that means we've already run today or today isn't a
    // good day to run, so find the next day to run
    if (oLog.isInfoEnabled()) oLog.info("Choosing new day");
    int day = todayIdx;
    // The search steps forward from the last run's date, not from now.
    if (mLastExecutionTime != null) // started executing at some point, get date from then
      calToRun.setTime(mLastExecutionTime.getTime());

    // while not a valid day to run, keep jumping ahead until we get one.
    for (;;)
    {
      // if it's last day to run this week, we can jump by a week interval:
      if (day == mLastDayOfWeekToRun)
      {
        // On the last selected day of a week, this skips the weeks between runs instead of
        // stepping one day at a time.
        if (oLog.isInfoEnabled()) oLog.info("Today is last day to run this week.  Jumping " + mWeeklyInterval
            + " weeks ahead.");
        // add n weeks - 7 days per week
        calToRun.add(Calendar.DAY_OF_MONTH, 7 * mWeeklyInterval);
        // update the calendar, but ignore day of week then set to be correct.
        calToRun.getTime();
        // first valid day to run is the first day of the next week
        calToRun.set(Calendar.DAY_OF_WEEK, mFirstDayOfWeekToRun + 1);
      }
      else
      {
        // go to next day:
        if (oLog.isInfoEnabled()) oLog.info("Jumping one day");
        calToRun.add(Calendar.DAY_OF_MONTH, 1);
      }
      // The loop always ends, because at least one day is selected and each pass moves the date
      // forward.
      day = calToRun.get(Calendar.DAY_OF_WEEK) - 1;
      if (mDaySelection[day]) break;
    }
    if (oLog.isInfoEnabled()) oLog.info("Found valid future day");
    // Only the time of day is replaced; milliseconds carry over from the base calendar.
    calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
    calToRun.set(Calendar.MINUTE, minuteToRun);
    calToRun.set(Calendar.SECOND, secondToRun);
    if (oLog.isInfoEnabled()) oLog.info("Will run next at " + gDTU.formatDateTimeStamp(calToRun.getTime()));
    return calToRun;
  }

  /**
   * This changes the calendar passed in and returns that same object. It moves the time up to the
   * start time when the start lies in the future.
   */
  private Calendar adjustCalendarForFutureStartTime(Calendar aCurrentCalTime)
  {
    Calendar currentCalTime = aCurrentCalTime;
    if (currentCalTime.before(mStartDateTime))
    {
      currentCalTime.setTime(mStartDateTime.getTime());
    }
    return currentCalTime;
  }


}
