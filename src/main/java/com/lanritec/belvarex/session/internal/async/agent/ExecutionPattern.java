package com.lanritec.belvarex.session.internal.async.agent;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 *<p>
 *  The ExecutionPattern class represents the execution pattern of an agent.
 *  It is used by agents to determine the next time they should execute.
 *</p>
 */
public abstract class ExecutionPattern
{
    private static final String VERSION = ModuleVersion.register("$Id: ExecutionPattern.java 96391 2014-07-03 11:09:17Z RobinExample $");
    private static final LogHelper oLog = new LogHelper(ExecutionPattern.class);
    protected String mType;
    protected ClipboardPage mEventPage;
    protected Calendar mStartDateTime;
    protected Calendar mLastExecutionTime;

    /**
     * Constructor for the ExecutionPattern.  Sets up the ExecutionPattern from the given arguments.
     *
     * @param aEventPage the agent's definition page, as found in the clipboard
     */
    protected ExecutionPattern(final ClipboardPage aEventPage)
    {
        // The type is upper-cased so the prefix checks in getInstance and the DAILY-EVERYNDAYS
        // test are case-insensitive.
        mType = StringUtils.toUpperCase(null, aEventPage.getString(".pyPattern.pyType"));
        mEventPage = aEventPage;

        if ((mEventPage.getString("pyUseTimeZone")).length() > 0)
        {
            mStartDateTime = GregorianCalendar.getInstance(TimeZone.getTimeZone(mEventPage.getString("pyUseTimeZone")));
        }
        else
        {
            mStartDateTime = GregorianCalendar.getInstance();
        }

        // An empty start hour means the full start date and time come from pyStartDateTime instead
        // of the hour, minute and second fields.
        if (mEventPage.getString("pyStartHour").length() == 0)
        {
            mStartDateTime.setTime((mEventPage).getProperty("pyStartDateTime").toDate());
        }
        else
        {
            int hour = mEventPage.getInteger("pyStartHour");

            // With no AM/PM given the hour is read as 24-hour, for example 15 is 3 PM.
            if ("".equalsIgnoreCase(mEventPage.getString("pyStartAmPm")))
            {
                if (hour >= 12)
                {
                    mStartDateTime.set(Calendar.AM_PM, Calendar.PM);
                }
                else
                {
                    mStartDateTime.set(Calendar.AM_PM, Calendar.AM);
                }
            }
            else if ("PM".equalsIgnoreCase(mEventPage.getString("pyStartAmPm")))
            {
                mStartDateTime.set(Calendar.AM_PM, Calendar.PM);
            }
            else
            {
                mStartDateTime.set(Calendar.AM_PM, Calendar.AM);
            }

            // HOUR is the 12-hour field, so 24-hour input is reduced, for example 15 becomes 3
            // with PM already set.
            if (hour >= 12)
            {
                hour -= 12;
            }

            mStartDateTime.set(Calendar.HOUR, hour);
            mStartDateTime.set(Calendar.MINUTE, mEventPage.getInteger("pyStartMinute"));
            mStartDateTime.set(Calendar.SECOND, mEventPage.getInteger("pyStartSecond"));
        }

        // A start time already in the past is moved to today's date, keeping its time of day, so
        // only the time of day matters after that.
        if (mStartDateTime.getTime().getTime() < System.currentTimeMillis())
        {
            Calendar currentCal = GregorianCalendar.getInstance();
            mStartDateTime.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
            mStartDateTime.set(Calendar.MONTH, currentCal.get(Calendar.MONTH));
            mStartDateTime.set(Calendar.DATE, currentCal.get(Calendar.DATE));
        }

        // Forces the calendar fields to be recomputed; the result is not needed
        mStartDateTime.getTime();

        mLastExecutionTime = null;
    }

    /**
     * Determines the correct type of ExecutionPattern (daily, weekly, monthly, yearly, hourly,
     * every five minutes) from the agent definition and instantiates it.
     *
     * @param aLocale the user's locale
     * @param aEventPage the agent's definition page
     *
     * @return the ExecutionPattern for this agent definition
     */
    public static ExecutionPattern getInstance(String aLocale, ClipboardPage aEventPage)
    {
        // determine which pattern this agent uses
        if (aEventPage.getStringIfPresent(".pyPattern.pyType") == null)
        {
            throw new InvalidParameterException("pyType is not defined",
                                                "ExecutionPattern",
                                                "getExecutionPattern",
                                                "unrecognized");
        }

        // Only the prefix is tested, so for example DAILY-EVERYNDAYS and other DAILY variants all
        // map to DailyPattern.
        String type = StringUtils.toUpperCase(null, aEventPage.getString(".pyPattern.pyType"));

        if (type.startsWith("DAILY"))
        {
            return new DailyPattern(aEventPage);
        }
        else if (type.startsWith("WEEKLY"))
        {
            return new WeeklyPattern(aLocale, aEventPage);
        }
        else if (type.startsWith("MONTHLY"))
        {
            return new MonthlyPattern(aLocale, aEventPage);
        }
        else if (type.startsWith("YEARLY"))
        {
            return new YearlyPattern(aLocale, aEventPage);
        }
        else if (type.startsWith("HOURLY"))
        {
            return new HourlyPattern(aEventPage);
        }
        else if (type.startsWith("EVERY5MINUTES"))
        {
            return new FiveMinutelyPattern(aEventPage);
        }
        else
        {
            throw new InvalidParameterException("pyType == '" + type + "'",
                                            "ExecutionPattern",
                                            "getExecutionPattern",
                                            "unrecognized");
        }
    }

    /**
     * Abstract method.  Will return the date/time when the agent should next execute.
     *
     * @param aThread The requestor thread
     *
     * @return Calendar instance populated with the next time the agent should be executed
     */
    abstract public Calendar getNextExecutionTime(PRThread aThread);

    /**
     * Notes the agent is/has been run.
     * <p>
     * The last execution time is updated using the current system time.
     * </p>
     */
    public void noteExecution()
    {
        // This uses the default time zone, not pyUseTimeZone.
        mLastExecutionTime = GregorianCalendar.getInstance();
    }

    /**
     * Is the given calendar instance for today's date?
     */
    protected boolean isToday(final Calendar aCalendar)
    {
        // Today is taken in the default time zone, whatever zone the given calendar uses.
        final Calendar today = GregorianCalendar.getInstance();

        return (aCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
        (aCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH)) &&
        (aCalendar.get(Calendar.DATE) == today.get(Calendar.DATE));
    }

    /**
     * Compare the times of day (hour and minute only) of two calendars,
     * according to following return values:
     * <ul>
     * <li>Returns 0 if the two times are equal</li>
     * <li>Returns a negative number if aLeftCalendar is BEFORE aRightCalendar</li>
     * <li>Returns a positive number if aLeftCalendar is AFTER aRightCalendar</li>
     * </ul>
     */
    protected int compareTimes(final Calendar aLeftCalendar, final Calendar aRightCalendar)
    {
        return compareTimes(aLeftCalendar, aRightCalendar, 0);
    }

    /**
     * Compare the times of day (hour and minute only) of two calendars,
     * according to following return values:
     * <ul>
     * <li>Returns 0 if the two times are equal, or if, within the same hour, the left time is less than aMinuteBuffer minutes after the right time.</li>
     * <li>Returns a negative number if aLeftCalendar is BEFORE aRightCalendar</li>
     * <li>Returns a positive number if aLeftCalendar is AFTER aRightCalendar and by more than aMinuteBuffer minutes</li>
     * </ul>
     */
    protected int compareTimes(final Calendar aLeftCalendar, final Calendar aRightCalendar,
                                final int aMinuteBuffer)
    {
        final int leftH = aLeftCalendar.get(Calendar.HOUR_OF_DAY);
        final int leftM = aLeftCalendar.get(Calendar.MINUTE);
        final int rightH = aRightCalendar.get(Calendar.HOUR_OF_DAY);
        final int rightM = aRightCalendar.get(Calendar.MINUTE);

        if (leftH == rightH)
        {
            if (leftM < rightM)
            {
                return -1;
            }
            else if (leftM == rightM)
            {
                return 0;
            }
            else
            {
                // Within the same hour, a left time up to aMinuteBuffer - 1 minutes after the
                // right counts as equal; for example with a buffer of 5, 10:04 against 10:00 gives
                // 0 but 10:05 gives 1.
                if ((aMinuteBuffer > 0) && (((leftM - aMinuteBuffer) < rightM)))
                {
                    return 0;
                }
                else if (leftM > rightM)
                {
                    return 1;
                }
            }
        }

        // Different hours are decided by hour alone; seconds are never compared.
        if (leftH < rightH)
        {
            return -1;
        }

        return 1;
    }

    /**
     * Converts a string indicating which day should be executed into an integer
     * that can be used by setFirstDayToRun
     * <ul>
     * <li> 1-7 for SUN-SAT</li>
     * <li> -1 for LAST/FIRST (aWeekSelection) day of the Month</li>
     * <li> -2 for LAST/FIRST (aWeekSelection) weekday of the Month</li>
     * <li> -3 for LAST/FIRST (aWeekSelection) weekend day of the Month</li>
     * <li> -4 for invalid selection</li>
     * </ul>
     */
    protected int processDaySelection(String aLocale, final ClipboardProperty aProperty)
    {
        final String daySelection = StringUtils.toUpperCase(null, aProperty.toString());

        final int dayNumber = PREngineProvider.getExec().getDateTimeUtils().stringDayToConstant(aLocale, daySelection);

        // A non-negative result is taken as a weekday constant, 1 to 7 for Sunday to Saturday.
        if (dayNumber >= 0)
        {
            return dayNumber;
        }

        if (daySelection.equals("DAY"))
        {
            return -1;
        }

        if (daySelection.equals("WEEKDAY"))
        {
            return -2;
        }

        if (daySelection.equals("WEEKENDDAY"))
        {
            return -3;
        }

        return -4;
    }

    /**
     * Converts the `week number', i.e., first, second, etc (used by
     * setFirstDayToRun).  Returns the converted integer value (0 for
     * LAST, i.e., count back from the end of the month, rather than
     * forward)
     * @param aProperty - this should represent either FIRST, SECOND, THIRD, FOURTH or LAST
     */
    protected int processWeekSelection(final ClipboardProperty aProperty)
    {
        // Any unrecognised value is treated as LAST.
        int actualWeekSelection = 0; // default to LAST

        final String weekSelection = StringUtils.toUpperCase(null, aProperty.toString());

        if (weekSelection.equals("FIRST"))
        {
            actualWeekSelection = 1;
        }
        else if (weekSelection.equals("SECOND"))
        {
            actualWeekSelection = 2;
        }
        else if (weekSelection.equals("THIRD"))
        {
            actualWeekSelection = 3;
        }
        else if (weekSelection.equals("FOURTH"))
        {
            actualWeekSelection = 4;
        }
        else if (weekSelection.equals("LAST"))
        {
            actualWeekSelection = 0;
        }

        return actualWeekSelection;
    }

    /**
     * Set up the specified date to be the n-th day of that week in
     * that month (IF aWeekSelection == 0 then to the LAST
     * occurrence of that day in that month
     *
     * @param aCal Set up the specified date (must have month and date) to be
     *   the n-th occurrence of that week in that month
     * @param aWeekSelection indicates FIRST, SECOND, etc (use zero for LAST)
     */
    protected void setFirstDayToRun(final Calendar aCal, final int aDaySelection, final int aWeekSelection)
    {
        int day = 0;
        boolean cont = true;

        switch (aDaySelection)
        {
            // if aDaySelection is 1-7
            default:

                // The forward loop does not check for the end of the month; for example a
                // fifth-occurrence selection would pass into the next month, though
                // processWeekSelection yields at most 4.
                if (aWeekSelection > 0)
                {
                    aCal.set(Calendar.DATE, 1);

                    for (;;)
                    {
                        int dayOfWeek = aCal.get(Calendar.DAY_OF_WEEK);

                        if (dayOfWeek == aDaySelection)
                        {
                            day++;

                            if (day == aWeekSelection)
                            {
                                break;
                            }
                        }

                        aCal.add(Calendar.DATE, 1);
                    }
                }
                else // LAST
                {
                     // now go back
                    aCal.set(Calendar.DATE, aCal.getActualMaximum(Calendar.DATE));

                    for (;;)
                    {
                        int dayOfWeek = aCal.get(Calendar.DAY_OF_WEEK);

                        if (dayOfWeek == aDaySelection)
                        {
                            break;
                        }

                        aCal.add(Calendar.DATE, -1);
                    }
                }

                break;

            case -1:

                if (aWeekSelection > 0)
                {
                    // For "day" the week number is used directly as the day of the month, for
                    // example SECOND gives the 2nd.
                    aCal.set(Calendar.DATE, aWeekSelection);
                }
                else
                {
                    aCal.set(Calendar.DATE, aCal.getActualMaximum(Calendar.DATE));
                }

                break;

            case -2: // Weekday

                cont = true;

                if (aWeekSelection > 0)
                {
                    aCal.set(Calendar.DATE, 1);

                    day = 0;

                    while (cont)
                    {
                        switch (aCal.get(Calendar.DAY_OF_WEEK))
                        {
                            case Calendar.SATURDAY:
                            case Calendar.SUNDAY:
                                break; // weekend day

                            default:
                                day++;

                                if (day == aWeekSelection)
                                {
                                    cont = false;

                                }

                                break;
                        } // switch

                        if (cont)
                        {
                            aCal.add(Calendar.DATE, 1);
                        }
                    } // while
                }
                else // LAST
                {
                   // now go back
                    aCal.set(Calendar.DATE, aCal.getActualMaximum(Calendar.DATE));

                    while (cont)
                    {
                        switch (aCal.get(Calendar.DAY_OF_WEEK))
                        {
                            case Calendar.SATURDAY:
                            case Calendar.SUNDAY:
                                break; // weekend day

                            default:
                                cont = false;
                                break;
                        } // switch

                        if (cont)
                        {
                            aCal.add(Calendar.DATE, -1);
                        }
                    } // while
                }

                break;

            case -3: // Weekend (Saturday or Sunday)

                cont = true;

                if (aWeekSelection > 0)
                {
                    aCal.set(Calendar.DATE, 1);

                    day = 0;

                    while (cont)
                    {
                        switch (aCal.get(Calendar.DAY_OF_WEEK))
                        {
                            case Calendar.SATURDAY:
                            case Calendar.SUNDAY:
                                day++;

                                if (day == aWeekSelection)
                                {
                                    cont = false;

                                }

                                break;

                            default:
                                break; // week day
                        }

                        // switch

                        if (cont)
                        {
                            aCal.add(Calendar.DATE, 1);
                        }
                    } // while
                }
                else // LAST
                {
                   // now go back
                    aCal.set(Calendar.DATE, aCal.getActualMaximum(Calendar.DATE));

                    while (cont)
                    {
                        switch (aCal.get(Calendar.DAY_OF_WEEK))
                        {
                            case Calendar.SATURDAY:
                            case Calendar.SUNDAY:
                                cont = false;
                                break; // weekend day

                            default:
                                break; // week day
                        } // switch

                        if (cont)
                        {
                            aCal.add(Calendar.DATE, -1);
                        }
                    } // while
                }

                break;

            // Only the value -4 throws; any other negative value falls to the default branch.
            case -4:
                throw new InvalidParameterException("ExecutionPattern is not recognized!");
        } // switch
    }

    /**
     * This is used to build the Event List entry for this Agent.
     * Returns a string representation of the ExecutionPattern (e.g.
     * `Hourly, every hour' or `Every 5 minutes').
     */
    @Override
    public abstract String toString();

    @VisibleForTesting
    public void setLastExecutionTime(Date mLastExecutionDateTime) {
        // This mutates the existing calendar, so it needs a prior execution or it fails on the
        // null field.
        mLastExecutionTime.setTime(mLastExecutionDateTime);
    }

    @VisibleForTesting
    public Calendar getStartDateTime() {
        // The live calendar is returned, so callers that change it change this pattern.
        return mStartDateTime;
    }

    @VisibleForTesting
    public Calendar getLastExecutionTime() {
        return mLastExecutionTime;
    }
} // ExecutionPattern
