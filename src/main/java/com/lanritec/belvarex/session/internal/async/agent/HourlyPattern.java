package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 *<p>
 * Specialized ExecutionPattern class for HOURLY events.
 *</p>
 */
public class HourlyPattern extends ExecutionPattern
{
  private static final String VERSION = ModuleVersion.register("$Id: HourlyPattern.java 52476 2013-04-22 08:37:03Z SamPlaceholder $");

  private static final LogHelper oLog = new LogHelper(HourlyPattern.class);

  protected final String mStringRepresentation;

  protected HourlyPattern(final ClipboardPage aEventPage)
  {
    super(aEventPage);
    
    mStringRepresentation = "Hourly, every hour";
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
    calToRun.setTimeZone(currentCal.getTimeZone());

    // First time through, use StartDateTime slot
    if (mLastExecutionTime == null)
    {
      // first time through. check if the start time has passed
      // yet: if not go with that. if it has, add an hour.
      calToRun.setTime(currentCal.getTime());

      // today's date with the start hour and minute
      calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
      calToRun.set(Calendar.MINUTE, minuteToRun);
      // The first run is aligned to the whole minute, while later runs use the start second.
      calToRun.set(Calendar.SECOND, 0);
      calToRun.set(Calendar.MILLISECOND, 0);

      int compareTimes = compareTimes(currentCal, mStartDateTime);

      // Only one hour is added, so a start of 09:00 checked at 11:30 gives 10:00 today, which is
      // already past.
      if (compareTimes > 0)
      {
          // start time has passed, so add one hour
          calToRun.add(Calendar.HOUR_OF_DAY, 1);
      }
      
      return calToRun;
    }
    else
    {
      // Otherwise, set calToRun to time last run, plus hourly interval (i.e., plus one hour)
      calToRun.setTime(mLastExecutionTime.getTime());
      calToRun.add(Calendar.HOUR_OF_DAY, 1);
      // The minute snaps back to the start minute, for example a last run at 10:07 with a start
      // minute of 0 gives 11:00.
      calToRun.set(Calendar.MINUTE, minuteToRun);

      // last execution time may have had seconds/millis set for time
      // cutover; set them back to good defaults
      calToRun.set(Calendar.SECOND, secondToRun);
      calToRun.set(Calendar.MILLISECOND, 0);

      return calToRun;  // Last Execution Hour + 1, with Start Minutes
    }
  }

  /**
   * This is used to build the Event List entry for this Agent.
   * Returns a string representation of the ExecutionPattern (e.g.
   * `Hourly, every hour').
   */
  @Override
  public String toString()
  {
    return mStringRepresentation;
  }
}
