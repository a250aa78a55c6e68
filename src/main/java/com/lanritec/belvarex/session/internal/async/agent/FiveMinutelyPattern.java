package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Specialized ExecutionPattern class for events run every five minutes.
 */
public class FiveMinutelyPattern extends ExecutionPattern
{
  private static final String VERSION = ModuleVersion.register("$Id: FiveMinutelyPattern.java 52476 2013-04-22 08:37:03Z SamPlaceholder $");

  private static final LogHelper oLog = new LogHelper(FiveMinutelyPattern.class);

  protected final String mStringRepresentation;

  protected FiveMinutelyPattern(final ClipboardPage aEventPage)
  {
    super(aEventPage);
    
    mStringRepresentation = "Every 5 minutes";
  }

  /**
   * Returns the next time to start this agent.
   *
   * @param aThread The requestor thread
   *
   * @return Calendar with the next time the execution should be started
   */
  @Override
  public Calendar getNextExecutionTime(PRThread aThread)
  {
    // Get current calendar based on current system time
    Calendar currentCal = GregorianCalendar.getInstance();
    
    if ((mEventPage.getString("pyUseTimeZone")).length() > 0)
    {
        currentCal.setTimeZone(TimeZone.getTimeZone(mEventPage.getString("pyUseTimeZone")));
    }    

    // "run" time: use time (hour, min & sec) from start date time
    int hourToRun = mStartDateTime.get(Calendar.HOUR_OF_DAY);
    int minuteToRun = mStartDateTime.get(Calendar.MINUTE);
    int secondToRun = mStartDateTime.get(Calendar.SECOND);

    // The calendar we'll return
    Calendar calToRun = GregorianCalendar.getInstance();
    // The result uses the agent's time zone so the hour and minute fields below are set in that
    // zone.
    calToRun.setTimeZone(currentCal.getTimeZone());

    // First time through, use StartDateTime slot
    if (mLastExecutionTime == null)
    {
      // first time through. check if the start time has passed
      // yet: if not go with that. if it has, add five minutes.
      calToRun.setTime(currentCal.getTime());

      // today's date with the start time
      calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
      calToRun.set(Calendar.MINUTE, minuteToRun);
      // Unlike the hourly pattern, the start second is kept here.
      calToRun.set(Calendar.SECOND, secondToRun);
      calToRun.set(Calendar.MILLISECOND, 0);

      int compareTimes = compareTimes(currentCal, mStartDateTime);

      // Only one step of 5 minutes is added, so a start time of 09:00 checked at 11:00 gives 09:05
      // today, which is already past.
      if (compareTimes > 0)
      {
          // start time has passed, so add five minutes
          calToRun.add(Calendar.MINUTE, 5);
      }
    }
    else
    {
      // Otherwise, set calToRun to time last run, plus five minutes
      calToRun.setTime(mLastExecutionTime.getTime());
      // For example a last run at 10:02:47 with a start second of 0 gives 10:07:00.
      calToRun.add(Calendar.MINUTE, 5);

      // last execution time may have had seconds/millis set for time
      // cutover; set them back to good defaults
      calToRun.set(Calendar.SECOND, secondToRun);
      calToRun.set(Calendar.MILLISECOND, 0);
    }

    return calToRun;
  }

  /**
   * This is used to build the Event List entry for this Agent.
   * Returns a string representation of the ExecutionPattern
   * (`Every 5 minutes').
   */
  @Override
  public String toString()
  {
    return mStringRepresentation;
  }
}
