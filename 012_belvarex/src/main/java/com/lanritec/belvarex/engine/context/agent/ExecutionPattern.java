package com.lanritec.belvarex.engine.context.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The ExecutionPattern provides a method for determining, according to the specified pattern,
 * when the next time to run is. This is computed on demand so it is dependent whether the client
 * keeps track of the last run time and uses the value as is appropriate.
 */
public abstract class ExecutionPattern
{

  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

  /**
   * The version.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ExecutionPattern.java,v 1.18 2006/04/26 21:11:01 devuser Exp $");


  private static final LogHelper oLog = new LogHelper(ExecutionPattern.class);

  protected String mType;
  protected ClipboardPage mEventPage;
  protected Calendar mStartDateTime;
  protected Calendar mLastExecutionTime;
  /**
   * All calendars here are built in GMT, so day boundaries, weekdays and the hour to run are GMT
   * values, not local ones.
   */
  protected final TimeZone gmtZone = TimeZone.getTimeZone("GMT");
  /**
   * The constructor simply gathers basic elements for all patterns and stores them.
   *
   * @param aEventPage the ClipboardPage that is the event defining the pattern
   */
  protected ExecutionPattern(ClipboardPage aEventPage)
  {
    //put the event into the enclosed instance variable to allow subclasses to use it

    this.mType = StringUtils.toUpperCase(null, aEventPage.getString(".pyPattern.pyType"));
    this.mEventPage = aEventPage;
    // set the start time off of the start date / time of the event
    mStartDateTime = GregorianCalendar.getInstance(gmtZone);
    // Only the hour and minute of this value are used later by the patterns shown; the date part
    // matters only for the move to today below.
    mStartDateTime.setTime(mEventPage.getProperty("pyStartDateTime").toDate());

    // if the start time has already passed, move it to today's date
    if(mStartDateTime.getTime().getTime() < System.currentTimeMillis()){
    	Calendar currentCal = GregorianCalendar.getInstance(gmtZone);
    	mStartDateTime.set(Calendar.YEAR,currentCal.get(Calendar.YEAR));
    	mStartDateTime.set(Calendar.MONTH,currentCal.get(Calendar.MONTH));
    	mStartDateTime.set(Calendar.DATE,currentCal.get(Calendar.DATE));
    	// Forces the calendar to recompute its fields after the set() calls, so later get() calls
    	// see the new date.
    	mStartDateTime.getTime();
    }
    // Null means not yet run; subclasses use this to pick first-run logic until noteExecution is
    // called.
    mLastExecutionTime = null;

  }

  /**
   * Creates an appropriate subclass of ExecutionPattern to handle the specific pattern defined
   * by the event ClipboardPage argument.
   *
   * @param aLocale the locale used to interpret day names
   * @param aEventPage the ClipboardPage that is the event defining the pattern
   * @return the appropriate subclass of ExecutionPattern
   */
  public static ExecutionPattern getInstance(String aLocale, ClipboardPage aEventPage)
  {
  	// A missing type fails here as an InvalidParameterException rather than as a null error in a
  	// constructor.
  	if(aEventPage.getStringIfPresent(".pyPattern.pyType") == null)
  		throw new InvalidParameterException("pyType is not defined",
										"ExecutionPattern",
										"getExecutionPattern",
										"unrecognized");
  	else
  	{
	    String type = StringUtils.toUpperCase(null, aEventPage.getString(".pyPattern.pyType"));
	    // Matching is by prefix, so any type starting DAILY goes to DailyPattern, which then
	    // decides weekdays-only by exact type.
	    if (type.startsWith("DAILY"))
	      return new DailyPattern(aEventPage);
	    if(type.startsWith("WEEKLY"))
	      return new WeeklyPattern(aLocale, aEventPage);
	    if(type.startsWith("MONTHLY"))
	      return new MonthlyPattern(aLocale, aEventPage);
	    if(type.startsWith("YEARLY"))
	      return new YearlyPattern(aLocale, aEventPage);
	    throw new InvalidParameterException("pyType == '"+type+"'",
								"ExecutionPattern",
								"getExecutionPattern",
								"unrecognized");
  	}
  }

  /**
   * Computes the next time to run according to this pattern.
   */
  public abstract Calendar getNextExecutionTime(PRThread aThread);
  /**
   * After the run is complete, the process should call this function
   */
  public void noteExecution()
  {
    // Records the current time rather than the scheduled time, so a late run shifts the base for
    // the next computation.
    mLastExecutionTime = GregorianCalendar.getInstance(gmtZone);
  }
  //~ Protected Methods
  // ----------------------------------------------------------------------------------------------------
  protected boolean isToday(Calendar aCalendar)
  {
    // Compared in GMT fields, so a time near midnight can count as today or not differently from
    // local time.
    Calendar today = GregorianCalendar.getInstance(gmtZone);
    return aCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            aCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
            aCalendar.get(Calendar.DATE) == today.get(Calendar.DATE);
  }

/**
 * Compares the time elements of each to see which is greater
 *
 * @param aLeftCalendar left hand Calendar
 * @param aRightCalendar right hand Calendar
 * @return -1 if aLeftCalendar before aRightCalendar, 0 if equal, 1 if aLeftCalendar after aRightCalendar
 */
  protected int compareTimes(Calendar aLeftCalendar, Calendar aRightCalendar)
  {
    int leftH = aLeftCalendar.get(Calendar.HOUR_OF_DAY);
    int leftM = aLeftCalendar.get(Calendar.MINUTE);
    int rightH = aRightCalendar.get(Calendar.HOUR_OF_DAY);
    int rightM = aRightCalendar.get(Calendar.MINUTE);
    // Seconds and milliseconds are ignored; 09:30:59 equals 09:30:00 here.
    if (leftH == rightH)
    {
      if (leftM < rightM)
        return -1;
      else if (leftM == rightM)
        return 0;
      else if (leftM > rightM)
        return 1;
    }
    if (leftH < rightH)
      return -1;
    return 1;

  }

/**
 * Determines the day index corresponding to the day selection of the given property.
 *
 * <DL>
 * <DT>Index</DT> <DD>Day Value</DD>
 * <DT>-1</DT> <DD>Day</DD>
 * <DT>-2</DT> <DD>Weekday</DD>
 * <DT>-3</DT> <DD>Weekend</DD>
 * <DT>1</DT> <DD>Sunday</DD>
 * <DT>2</DT> <DD>Monday</DD>
 * <DT>3</DT> <DD>Tuesday</DD>
 * <DT>4</DT> <DD>Wednesday</DD>
 * <DT>5</DT> <DD>Thursday</DD>
 * <DT>6</DT> <DD>Friday</DD>
 * <DT>7</DT> <DD>Saturday</DD>
 * <DT>-4 </DT><DD>(anything else)</DD>
 * </DL>
 *
 * @param aLocale the locale used to interpret day names
 * @param aProperty the clipboard property holding the day selection
 * @return <ul>
 * <li>-1 if "day" was specified,
 * <li>-2 for Weekday
 * <li>-3 for Weekend
 * <li>the number of the day in the java.util.Calendar if these were specified,
 * <li>otherwise -4
 * </ul>
 */
  protected int processDaySelection(String aLocale, ClipboardProperty aProperty)
  {
    String daySelection = StringUtils.toUpperCase(null, aProperty.toString());
    int dayNumber = PRDateTimeUtils.stringDayToConstant(aLocale, daySelection);
    // A recognised weekday name wins over the keywords; a negative result from the lookup means it
    // is not a day name.
    if (dayNumber >= 0)
      return dayNumber;
    else if (daySelection.equals("DAY"))
      return -1;
    else if (daySelection.equals("WEEKDAY"))
      return -2;
    else if (daySelection.equals("WEEKENDDAY"))
      return -3;
    else
      return -4;
  } 
  /**
   * Returns the index  corresponding to which "week" of the month this property
   * indicates.
   *
   * <DL>
   * <DT>Index</DT> <DD>Week</DD>
   * <DT>0</DT> <DD>Last</DD>
   * <DT>1</DT> <DD>First</DD>
   * <DT>2</DT> <DD>Second</DD>
   * <DT>3</DT> <DD>Third</DD>
   * <DT>4</DT> <DD>Fourth</DD>
   * </DL>
   *
   * @param aProperty the clipboard property to interpret
   * @return the week index, 0 if not recognized
   */
  protected int processWeekSelection(ClipboardProperty aProperty)
  {
    // Unrecognised text falls through to 0, which callers treat the same as LAST.
    int actualWeekSelection = 0;
    String weekSelection = StringUtils.toUpperCase(null, aProperty.toString());
    if (weekSelection.equals("FIRST"))
      actualWeekSelection = 1;
    else if (weekSelection.equals("SECOND"))
      actualWeekSelection = 2;
    else if (weekSelection.equals("THIRD"))
      actualWeekSelection = 3;
    else if (weekSelection.equals("FOURTH"))
      actualWeekSelection = 4;
    else if (weekSelection.equals("LAST"))
      actualWeekSelection = 0;

    return actualWeekSelection;
  } 

  /**
  * Moves the given Calendar to the day of its month that matches the given
  * day and week selection.
  *
  * @param aCal the Calendar object to be modified
  * @param aDaySelection day of the selected week
  * @param aWeekSelection the number of the week 'next' refers to
  */
  protected void setFirstDayToRun(Calendar aCal, int aDaySelection, int aWeekSelection)
  {
    // Only the day of month moves; the month set on aCal before the call is the month searched,
    // except that a nonzero week selection past what the month holds runs on into the next month.
    switch (aDaySelection)
    {
      case -3: // weekend day
      {
        boolean cont = true;
        int day = 0;
        if (aWeekSelection > 0)
        {
          // With a week selection of N, steps forward from the 1st counting weekend days until the
          // Nth; for example, the 2nd weekend day of a month starting Saturday is Sunday the 2nd.
          aCal.set(Calendar.DAY_OF_MONTH, 1);
          while (cont)
          {
            switch (aCal.get(Calendar.DAY_OF_WEEK))
            {
              case Calendar.SUNDAY:
              case Calendar.SATURDAY:
                day++;
                if (day == aWeekSelection)
                  cont = false; //found it
                break;
              default:
                break;
            }
            if (cont)
              aCal.add(Calendar.DAY_OF_MONTH, 1);
          }
        }
        else // last weekend day selected
        {
          // Last weekend day: steps back from the month's final day until Saturday or Sunday, at
          // most six steps.
          aCal.set(Calendar.DAY_OF_MONTH, aCal.getActualMaximum(Calendar.DAY_OF_MONTH));
          while(cont)
          {
            switch (aCal.get(Calendar.DAY_OF_WEEK))
            {
              case Calendar.SUNDAY:
              case Calendar.SATURDAY:
                cont = false; //found
                break;
              default:
                break;
            }
            if(cont)
              aCal.add(Calendar.DAY_OF_MONTH, -1);
          }
        }
        break;
      }
      case -2: // week day was specified
      {
        boolean cont = true;
        int day = 0;
        if (aWeekSelection > 0)
        {
          aCal.set(Calendar.DAY_OF_MONTH, 1);
          while (cont)
          {
            switch (aCal.get(Calendar.DAY_OF_WEEK))
            {
              case Calendar.SATURDAY:
              case Calendar.SUNDAY:
                break;
              default:
                day++;
                if (day == aWeekSelection)
                  cont = false; //found it
                break;
            }
            if (cont)
              aCal.add(Calendar.DAY_OF_MONTH, 1);
          }
        }
        else // last weekday selected
        {
          // Last weekday: steps back from the month's final day past at most two weekend days.
          aCal.set(Calendar.DAY_OF_MONTH, aCal.getActualMaximum(Calendar.DAY_OF_MONTH));
          while(cont)
          {
            switch (aCal.get(Calendar.DAY_OF_WEEK))
            {
              case Calendar.SATURDAY:
              case Calendar.SUNDAY:
                break;
              default:
                cont = false; //found
                break;
            }
            if(cont)
              aCal.add(Calendar.DAY_OF_MONTH, -1);
          }
        }
        break;
      }
      case -1: // "day" was specified
        if (aWeekSelection > 0)
        {
          // A week selection of N here means calendar date N, so FIRST to FOURTH map to the 1st to
          // 4th of the month.
          aCal.set(Calendar.DATE, aWeekSelection);
        }
        else // last day of the month was specified
        {
          aCal.set(Calendar.DATE, aCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        break;

      // Expects a Calendar DAY_OF_WEEK value 1 to 7; -4 or any other value matches no day and the
      // loops never end.
      default: // a specific day of the week was specified
        if (aWeekSelection > 0)
        {
          int day = 0;
          aCal.set(Calendar.DAY_OF_MONTH, 1);
          while (true)
          {
            int dayOfWeek = aCal.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == aDaySelection)
            {
              // The Nth matching weekday; the 4th always falls within the month since every month
              // has at least 28 days.
              if (++day == aWeekSelection) // see if we hit the mark
                return;
            }
            aCal.add(Calendar.DAY_OF_MONTH, 1);
          }
        }
        else // last day of the month selected
        {
          aCal.set(Calendar.DAY_OF_MONTH, aCal.getActualMaximum(Calendar.DAY_OF_MONTH));
          while (true)
          {
            int dayOfWeek = aCal.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == aDaySelection)
              return;
            aCal.add(Calendar.DAY_OF_MONTH, -1);
          }
        }
    };
  }

  public abstract String toString();
}
