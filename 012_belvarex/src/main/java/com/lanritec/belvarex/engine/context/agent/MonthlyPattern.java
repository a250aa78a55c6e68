package com.lanritec.belvarex.engine.context.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * MonthlyPattern is responsible for generating the next run based on a monthly schedule,
 * either a specific day of the month or a selected day of a given week of the month.
 */
public class MonthlyPattern extends ExecutionPattern
{

  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

  /**
   * The version.
   */
  public static final String VERSION = ModuleVersion.register("$Id: MonthlyPattern.java,v 1.16 2006/04/26 21:11:01 devuser Exp $");


  private static final LogHelper oLog = new LogHelper(MonthlyPattern.class);

  /**
   * True only for MONTHLY-EVERYNDAYOFEVERYMMONTHS; each mode reads only its own fields, the rest
   * stay 0.
   */
  private boolean mUseDayOfMonth; // if false, use the following...
  private int mDayOfMonth; // day of month to run
	private int mDayOfMonthInterval; // when specific day specified,
  	   // this is how many months apart to run

  private int mMonthlyWeekSelection; // corresponds to which week of the month to run
	private int mMonthlyDaySelection; // corresponds to which day of the week to run
  									  // used when specific day is not set
	private int mMonthInterval; // when mUseDayOfMonth is false, how many months apart to set, ignored otherwise
  private final String mStringRepresentation;

  public String toString()
  {
  	return mStringRepresentation;
  }
  /**
   * @param aLocale the locale used to interpret day names
   * @param aPatternPage ClipboardPage containing the event that defines the schedule for the given periodic requester
   */
  protected MonthlyPattern(String aLocale, ClipboardPage aPatternPage)
  {
    super(aPatternPage);
    StringBuffer sb = StringBufferFactory.acquire(128);
    //if type is monthly_everyndaysofeverymonths, then set date field
    mUseDayOfMonth = mType.equals("MONTHLY-EVERYNDAYOFEVERYMMONTHS");
    if(mUseDayOfMonth)
    {
      mDayOfMonth = aPatternPage.getProperty(".pyPattern.pyDayOfMonth").toInteger();
      mDayOfMonthInterval = aPatternPage.getProperty(".pyPattern.pyDayOfMonthInterval").toInteger();
      sb.append("The ").append(mEventPage.getString(".pyPattern.pyDayOfMonth"));
      sb.append(" day of every ").append(mDayOfMonthInterval).append(" months");
    }
    else //week and day of week together...
    {
      mMonthlyWeekSelection = processWeekSelection(aPatternPage.getProperty(".pyPattern.pyMonthlyWeekSelection"));
      mMonthlyDaySelection = processDaySelection(aLocale, aPatternPage.getProperty(".pyPattern.pyMonthlyDaySelection"));
      mMonthInterval = aPatternPage.getProperty(".pyPattern.pyMonthlyInterval").toInteger();
      sb.append("The ");
      sb.append(aPatternPage.getProperty(".pyPattern.pyMonthlyWeekSelection")).append(" ");
      sb.append(aPatternPage.getProperty(".pyPattern.pyMonthlyDaySelection")).append(" of ");
      sb.append("every ").append(mMonthInterval).append(" months.");
    }
    mStringRepresentation = StringBufferFactory.exchangeForString(sb);
  }

  

  public Calendar getNextExecutionTime(PRThread aThread)
  {
    Calendar currentCal = GregorianCalendar.getInstance(gmtZone);
    int hourToRun = mStartDateTime.get(Calendar.HOUR_OF_DAY);
    int minuteToRun = mStartDateTime.get(Calendar.MINUTE);
    if(mLastExecutionTime == null) //it has not run yet
    {
    	// see if a specific day of month to run ...
      Calendar calToRun = GregorianCalendar.getInstance(gmtZone);
      if(mUseDayOfMonth)
      {
      	// if the day of the month specified is in the future
        if (currentCal.get(Calendar.DATE) < mDayOfMonth)	//it's BEFORE day of month
        {
          calToRun.set(Calendar.DATE, mDayOfMonth); // note we don't change the month here
          calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
          calToRun.set(Calendar.MINUTE, minuteToRun);
          calToRun.set(Calendar.SECOND, 0);
          calToRun.set(Calendar.MILLISECOND, 0);
          return calToRun;	//it's done
        }
        else	//it's TODAY or LATER...
        {
          if (mDayOfMonth == currentCal.get(Calendar.DATE)) //it's TODAY...
          {
             //it's time for TODAY
            int compareTimes = compareTimes(currentCal, mStartDateTime);
            // Today is the run day and the time has not yet passed (or is exactly now), so run
            // today.
            if(compareTimes <= 0)
            {
              calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
              calToRun.set(Calendar.MINUTE, minuteToRun);
              calToRun.set(Calendar.SECOND, 0);
              calToRun.set(Calendar.MILLISECOND, 0);
              return calToRun;
            }
          }
          //it's TODAY but past the time, OR it's a LATER DAY... both cases run on day given with default interval
          calToRun.setTime(currentCal.getTime());
          calToRun.set(Calendar.DAY_OF_MONTH, mDayOfMonth);
          calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
          calToRun.set(Calendar.MINUTE, minuteToRun);
          calToRun.set(Calendar.SECOND, 0);
          calToRun.set(Calendar.MILLISECOND, 0);
          // Setting the day first then adding one month; for example, day 15 on the 20th of March
          // gives 15 April. A day past the month's length rolls over when set, before the month is
          // added.
          calToRun.add(Calendar.MONTH, 1);
          return calToRun;
        }
      }
      else // it's not specific day of month
      {
        // find the day of the given month (e.g. 3rd Thursday)
        setFirstDayToRun(calToRun, mMonthlyDaySelection, mMonthlyWeekSelection);
        // Compares full instants, but the calendar still carries the current time of day here, so
        // a match on today counts as not before now and is kept even if the run hour has passed.
        if (calToRun.before(currentCal))
        {
          calToRun.add(Calendar.MONTH, 1);
          // The month is advanced first, then the day search repeats, since the selected weekday
          // falls on a different date in the next month.
          setFirstDayToRun(calToRun, mMonthlyDaySelection, mMonthlyWeekSelection);
        }
        // Forces field recomputation after the day search so the time set below applies to the
        // resolved date.
        calToRun.getTime(); // remake for the next portions
        calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
        calToRun.set(Calendar.MINUTE, minuteToRun);
        calToRun.set(Calendar.SECOND, 0);
        calToRun.set(Calendar.MILLISECOND, 0);
        return calToRun;
      }
    }
    else	// it has run previously so we have a last execution time.
    {
      Calendar calToRun = GregorianCalendar.getInstance(gmtZone);
      calToRun.setTime(mLastExecutionTime.getTime());
    	//use addMonthsToSameDay to add whole months (rather than a number of days)
      DateTimeUtils dtu = aThread.getDateTimeUtils();
      // Adds whole months through the thread's DateTimeUtils string form, so the next run is
      // counted from the last actual run, not from the schedule.
      calToRun.setTime(dtu.parseDateTimeStamp(dtu.addMonthsToSameDay(dtu.formatDateTimeStamp(calToRun.getTime()), mUseDayOfMonth? mDayOfMonthInterval : mMonthInterval)));
      calToRun.set(Calendar.HOUR_OF_DAY, hourToRun);
      calToRun.set(Calendar.MINUTE, minuteToRun);
      calToRun.set(Calendar.SECOND, 0);
      calToRun.set(Calendar.MILLISECOND, 0);
      if(mUseDayOfMonth)
      {
        // Clamps to the month's length; for example, day 31 in a 30-day month runs on the 30th.
        int actualMaxDay = calToRun.getActualMaximum(Calendar.DATE);
        if (mDayOfMonth > actualMaxDay) // the month is too short, use its last day
        {
          calToRun.set(Calendar.DATE, actualMaxDay);
        }
        else
        {
          calToRun.set(Calendar.DATE, mDayOfMonth); // note we don't change the month here
        }
      }
      else //only change days if specific day is NOT being used
        setFirstDayToRun(calToRun, mMonthlyDaySelection, mMonthlyWeekSelection);

      return calToRun;
    }
  }
}
