/*
 * Finds the next monthly run after a given time by counting months as one index (year * 12 +
 * month) from the reference time. It jumps to the period that holds the current month, then steps
 * forward one period at a time until the run is strictly later. runTimeInMonth, also used by
 * YearlyRecurrencePattern, turns a month index into a run time.
 */
package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.Calendar;

/**
 * Runs on one day of every n-th month, counted from the month of the reference time, at the time
 * of day of the pattern: a day of the month by number, or a day such as the second Tuesday or the
 * last weekday.
 */
class MonthlyRecurrencePattern extends AbstractRecurrencePattern {

    private static final LogHelper PATTERN_LOGGER = new LogHelper("RecurrencePattern");

    private final DayOfRecurrence dayOfRecurrence;

    MonthlyRecurrencePattern(final Calendar clusterStartTime, final TimeOfDay startTimeOfRecurrence, final DayOfRecurrence dayOfRecurrence,
            final int periodInMonths, final Timer timerClock, final String jobName) {
        super(clusterStartTime, startTimeOfRecurrence, periodInMonths, timerClock, jobName);
        // The check can only come after the super call; without it, a zero period would divide by
        // zero when the current period is located.
        if (periodInMonths < 1) {
            throw new IllegalArgumentException("The period of a monthly pattern must be at least one month: " + periodInMonths);
        }
        this.dayOfRecurrence = dayOfRecurrence;
    }

    MonthlyRecurrencePattern(final Calendar clusterStartTime, final TimeOfDay startTimeOfRecurrence, final int dayOfMonth,
            final int periodInMonths, final Timer timerClock, final String jobName) {
        // A day number is wrapped in FixedDayOfMonth, which rejects days outside 1 to 31 and caps
        // them for short months.
        this(clusterStartTime, startTimeOfRecurrence, new FixedDayOfMonth(dayOfMonth), periodInMonths, timerClock, jobName);
    }

    @Override
    protected Calendar getNextRunTimeBasedOnCurrentTime(final Calendar currentTime) {
        final Calendar reference = getReferenceTime();
        final int referenceMonth = monthIndex(reference);
        // Clamped to zero, so a current time before the reference month starts the search at the
        // reference month itself.
        final int monthsSinceReference = Math.max(0, monthIndex(currentTime) - referenceMonth);
        // The month of the current period, then the following periods until a run lies ahead.
        int month = referenceMonth + (monthsSinceReference / recurrencePeriod) * recurrencePeriod;
        // With the reference in March 2024 (index 24290), period 3 and now in October 2024
        // (24297), 7 / 3 * 3 = 6 gives September 2024; if that run has passed, December 2024
        // follows. A run exactly at currentTime is skipped.
        Calendar nextRunTime = runTimeInMonth(reference, month, dayOfRecurrence);
        while (!nextRunTime.after(currentTime)) {
            month += recurrencePeriod;
            nextRunTime = runTimeInMonth(reference, month, dayOfRecurrence);
        }
        if (PATTERN_LOGGER.isDebugEnabled()) {
            PATTERN_LOGGER.debug("Calculating next run time for monthly pattern. Job scheduler name: " + jobName + ", Reference time: "
                    + reference.getTime() + ", Current time: " + currentTime.getTime() + ", Pattern: every " + recurrencePeriod
                    + " month(s) on " + dayOfRecurrence + ", Next run time: " + nextRunTime.getTime());
        }
        return nextRunTime;
    }

    /**
     * Months count on across years: December 2023 is 24287 and January 2024 is 24288.
     */
    static int monthIndex(final Calendar calendar) {
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    /**
     * @return the run on the pattern's day of the month (counted as year * 12 + month), at the
     *         reference time's hour and minute in its time zone
     */
    static Calendar runTimeInMonth(final Calendar reference, final int monthIndex, final DayOfRecurrence dayOfRecurrence) {
        final int year = monthIndex / 12;
        final int month = monthIndex % 12;
        final Calendar runTime = Calendar.getInstance(reference.getTimeZone());
        runTime.clear();
        // clear() leaves the milliseconds at zero and the seconds are set to zero, so runs fall on
        // whole minutes at the reference's hour and minute.
        runTime.set(year, month, dayOfRecurrence.getDay(year, month), reference.get(Calendar.HOUR_OF_DAY), reference.get(Calendar.MINUTE), 0);
        // Reading the time makes Calendar compute its fields now, so the returned instance is
        // already resolved.
        runTime.getTimeInMillis();
        return runTime;
    }
}
