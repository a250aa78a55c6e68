/*
 * Finds the next yearly run by trying the pattern's month in the current year, then moving one
 * year forward until the run is strictly later; it reuses MonthlyRecurrencePattern.runTimeInMonth
 * for the day and time.
 */
package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.executor.jobscheduler.pattern.Month;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.Calendar;

/**
 * Runs once a year, on one day of the pattern's month at its time of day: a day of the month by
 * number, or a day such as the first Monday or the last weekend day.
 */
class YearlyRecurrencePattern extends AbstractRecurrencePattern {

    private static final LogHelper PATTERN_LOGGER = new LogHelper("RecurrencePattern");

    private final DayOfRecurrence dayOfRecurrence;
    private final Month month;

    YearlyRecurrencePattern(final Calendar clusterStartTime, final TimeOfDay startTimeOfRecurrence, final DayOfRecurrence dayOfRecurrence,
            final Month month, final Timer timerClock, final String jobName) {
        // The period passed to the superclass is 1; the yearly step is done here, not through the
        // period.
        super(clusterStartTime, startTimeOfRecurrence, 1, timerClock, jobName);
        this.dayOfRecurrence = dayOfRecurrence;
        this.month = month;
    }

    YearlyRecurrencePattern(final Calendar clusterStartTime, final TimeOfDay startTimeOfRecurrence, final int dayOfMonth, final Month month,
            final Timer timerClock, final String jobName) {
        this(clusterStartTime, startTimeOfRecurrence, new FixedDayOfMonth(dayOfMonth), month, timerClock, jobName);
    }

    @Override
    protected Calendar getNextRunTimeBasedOnCurrentTime(final Calendar currentTime) {
        final Calendar reference = getReferenceTime();
        int year = currentTime.get(Calendar.YEAR);
        // month.get() is added to year * 12 and split back by runTimeInMonth, so it must be a
        // zero-based month from 0 to 11 for the year to come out right.
        Calendar nextRunTime = MonthlyRecurrencePattern.runTimeInMonth(reference, year * 12 + month.get(), dayOfRecurrence);
        // The day is computed again for each year, so "first Monday of March" falls on different
        // dates. On 20 December 2024 the March 2024 run has passed, so March 2025 is returned.
        while (!nextRunTime.after(currentTime)) {
            year++;
            nextRunTime = MonthlyRecurrencePattern.runTimeInMonth(reference, year * 12 + month.get(), dayOfRecurrence);
        }
        if (PATTERN_LOGGER.isDebugEnabled()) {
            PATTERN_LOGGER.debug("Calculating next run time for yearly pattern. Job scheduler name: " + jobName + ", Current time: "
                    + currentTime.getTime() + ", Pattern: every " + month + " on " + dayOfRecurrence + ", Next run time: "
                    + nextRunTime.getTime());
        }
        return nextRunTime;
    }
}
