package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Specialized ExecutionPattern class for DAILY events.
 */
public class DailyPattern extends ExecutionPattern
{
    private static final String VERSION = ModuleVersion.register("$Id: DailyPattern.java 192547 2016-05-12 12:02:35Z AlexSample $");
    private static final LogHelper oLog = new LogHelper(DailyPattern.class);
    int mDailyInterval;
    boolean mWeekdaysOnly;
    protected final String mStringRepresentation;

    protected DailyPattern(final ClipboardPage aPatternPage)
    {
        super(aPatternPage);

        // The interval is used only when every-N-days is chosen; weekday-only patterns ignore it.
        mDailyInterval = aPatternPage.getProperty(".pyPattern.pyDailyInterval").toInteger();
        // Any DAILY type other than DAILY-EVERYNDAYS is treated as weekdays only.
        mWeekdaysOnly = !mType.equals("DAILY-EVERYNDAYS");

        final StringBuilder sb = StringBuilderFactory.acquire(128);

        sb.append("Daily, ");

        if (mWeekdaysOnly)
        {
            sb.append("weekdays only.");
        }
        else
        {
            sb.append("every " + mDailyInterval + " days.");
        }

        mStringRepresentation = StringBuilderFactory.exchangeForString(sb);
    }

    @Override
    public String toString()
    {
        return mStringRepresentation;
    }

    /**
     * Specialized code for calculating the next execution time for DAILY patterns.
     *
     * @param aThread
     *
     * @return Calendar instance populated with the next time the agent should be executed
     */
    @Override
    public Calendar getNextExecutionTime(PRThread aThread)
    {
        // Get current calendar based on current system time
        Calendar currentCal = GregorianCalendar.getInstance();

        // An empty time zone leaves the JVM default zone in place, so "now" and the start time
        // must agree on the zone for the comparisons below to hold.
        if ((mEventPage.getString("pyUseTimeZone")).length() > 0)
        {
            currentCal.setTimeZone(TimeZone.getTimeZone(mEventPage.getString("pyUseTimeZone")));
        }

        // Target hour and minute are taken from the start time
        int hourToRun = mStartDateTime.get(Calendar.HOUR_OF_DAY);
        int minuteToRun = mStartDateTime.get(Calendar.MINUTE);
        Calendar timeToRun = null;

        // A null last execution time means the agent has not run since this pattern was built.
        if (mLastExecutionTime == null)
        {
            // A future start time replaces "now", so the first run is never scheduled before the
            // configured start.
            currentCal = adjustCalendarForFutureStartTime(currentCal);

            // First time through, determine initial day to run
            int compareTimes = compareTimes(currentCal, mStartDateTime);

            // Equal or earlier time of day means today's slot has not been missed yet, so today is
            // tried first.
            if (compareTimes <= 0)
            {
                timeToRun = useTodayIfBest(currentCal, hourToRun, minuteToRun);

            }
            else
            {
                timeToRun = useNextBestDay(currentCal, hourToRun, minuteToRun, 1);
            }

        }
        else
        {
            // Later runs count forward from the actual last run, not from the start time, so drift
            // in run time carries forward.
            currentCal.setTime(mLastExecutionTime.getTime());

            // use next best day
            timeToRun = useNextBestDay(currentCal, hourToRun, minuteToRun, mDailyInterval);
        }

        return timeToRun;
    }

    /**
     * This method helps in finding out if current date passes the start date time. In case,
     * if start date time specified on the agent is in future, we use that as current system
     * time for further processing.
     */
    private Calendar adjustCalendarForFutureStartTime(Calendar aCurrentCalTime)
    {
        Calendar currentCalTime = aCurrentCalTime;
        // This mutates and returns the caller's calendar rather than a copy.
        if (currentCalTime.before(mStartDateTime))
        {
            currentCalTime.setTime(mStartDateTime.getTime());
        }

        return currentCalTime;
    }

    /**
     * Returns the given day at the run time, moved to Monday if it falls on a weekend
     * and only weekdays are allowed.
     */
    private Calendar useTodayIfBest(Calendar aCurrentCal, int aHourToRun, int aMinuteToRun)
    {

        // If Weekdays only option was selected
        if (mWeekdaysOnly)
        {
            Calendar calToRun = GregorianCalendar.getInstance(aCurrentCal.getTimeZone());

            calToRun.setTime(aCurrentCal.getTime());

            calToRun.set(Calendar.HOUR_OF_DAY, aHourToRun);
            calToRun.set(Calendar.MINUTE, aMinuteToRun);
            calToRun.set(Calendar.SECOND, 0);
            calToRun.set(Calendar.MILLISECOND, 0);

            // First time through, and weekdays option
            switch (calToRun.get(Calendar.DAY_OF_WEEK))
            {
                // Saturday plus 2 days gives Monday, Sunday plus 1 day gives Monday.
                case Calendar.SATURDAY:
                    calToRun.add(Calendar.DATE, 2);
                    break;

                case Calendar.SUNDAY:
                    calToRun.add(Calendar.DATE, 1);
                    break;

                default:
                    // If the day is any of Monday to Friday, execute the next days
                    // task today only.
                    break;
            } // switch

            return calToRun;

        }
        else
        {
            // Weekdays not checked. First time through
            Calendar calToRun = GregorianCalendar.getInstance(aCurrentCal.getTimeZone());
            calToRun.setTime(aCurrentCal.getTime());
            calToRun.set(Calendar.HOUR_OF_DAY, aHourToRun);
            calToRun.set(Calendar.MINUTE, aMinuteToRun);
            calToRun.set(Calendar.SECOND, 0);
            calToRun.set(Calendar.MILLISECOND, 0);

            return calToRun;  // Current Date, with updated HOUR & Minutes

        } // if-else
    }

    /**
     * Returns the next day to run at the run time: the next weekday if only weekdays
     * are allowed, otherwise the given day plus aDailyInterval days.
     */
    private Calendar useNextBestDay(
            Calendar aCurrentCal, int aHourToRun, int aMinuteToRun, int aDailyInterval)
    {
        // With weekdays only, the interval argument is ignored and the next weekday is always
        // used.
        if (mWeekdaysOnly)
        {
            Calendar calToRun = GregorianCalendar.getInstance(aCurrentCal.getTimeZone());
            calToRun.setTime(aCurrentCal.getTime());
            calToRun.set(Calendar.HOUR_OF_DAY, aHourToRun);
            calToRun.set(Calendar.MINUTE, aMinuteToRun);
            calToRun.set(Calendar.SECOND, 0);
            calToRun.set(Calendar.MILLISECOND, 0);

            switch (calToRun.get(Calendar.DAY_OF_WEEK))
            {
                // Friday plus 3 days and Saturday plus 2 days both land on Monday; every other day
                // advances one day, so Sunday gives Monday too.
                case Calendar.FRIDAY:
                    calToRun.add(Calendar.DATE, 3);
                    break;

                case Calendar.SATURDAY:
                    calToRun.add(Calendar.DATE, 2);
                    break;

                default:
                    // If the day is any of Sunday to Thursday, execute the next
                    // days task one day later.
                    calToRun.add(Calendar.DATE, 1);
                    break;
            } // switch

            return calToRun;

        }
        else
        {
            // Weekdays not checked
            Calendar calToRun = GregorianCalendar.getInstance(aCurrentCal.getTimeZone());
            calToRun.setTime(aCurrentCal.getTime());
            calToRun.set(Calendar.HOUR_OF_DAY, aHourToRun);
            calToRun.set(Calendar.MINUTE, aMinuteToRun);
            calToRun.set(Calendar.SECOND, 0);
            calToRun.set(Calendar.MILLISECOND, 0);

            // For example, a last run on the 30th with an interval of 3 gives the 2nd or 3rd of
            // the next month, since add rolls over the month.
            calToRun.add(Calendar.DATE, aDailyInterval);

            return calToRun;  // Date plus interval, with updated HOUR & Minutes
        }
    }

} // DailyPattern
