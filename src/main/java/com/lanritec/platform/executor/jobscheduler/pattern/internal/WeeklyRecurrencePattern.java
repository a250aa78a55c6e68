package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.pattern.DayOfWeek;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * This recurrence pattern introduces the repetition of a job on the specified days of the week
 * <p>
 *
 * 1. At the first run, calculate the first date according to the reference time and the start
 * time (hours and minutes).
 * <p>
 * 2.Clone current execution time to calculate the next execution time
 * <p>
 * 3.Move to the first configured day of the next execution week. If that is before the current
 * time, pick the next configured day of the current week, or of the following execution week.
 *
 *
 */
public class WeeklyRecurrencePattern extends AbstractRecurrencePattern {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private Set<DayOfWeek> recurrenceDays;
    private Calendar firstRunAfterReferenceTime;

    private static final LogHelper RECURRENCEPATTERN_LIFECYCLELOGGER = new LogHelper("RecurrencePattern");

    WeeklyRecurrencePattern(final Calendar clusterStartTime, final TimeOfDay startTimeOfRecurrence,
            final Set<DayOfWeek> recurrenceDays, final int recurrencePeriod, final Timer timerClock, final String jobName) {
        super(clusterStartTime, startTimeOfRecurrence, recurrencePeriod, timerClock, jobName);
        // A TreeSet iterates the days in natural order, and getDayToRun relies on that order to
        // find the first configured day at or after a given day.
        this.recurrenceDays = new TreeSet<>(recurrenceDays);
        // This is computed once at construction. Every later week offset is measured from the week
        // that contains this first run.
        firstRunAfterReferenceTime = getFirstRunAfterReferenceTime(getReferenceTime());
    }

    @Override
    protected Calendar getNextRunTimeBasedOnCurrentTime(final Calendar currentTime) {
        // The same instance is returned, not a copy, until the first run has passed.
        if (currentTime.before(firstRunAfterReferenceTime)) {
            return firstRunAfterReferenceTime;
        }

        Calendar nextExecutionTime = (Calendar) currentTime.clone();
        // This steps back to the first day of the current week. For example, DAY_OF_WEEK 4 gives
        // an add of -3.
        nextExecutionTime.add(Calendar.DATE, 1 - nextExecutionTime.get(Calendar.DAY_OF_WEEK));
        updateHourAndMinuteFromReferenceTime(nextExecutionTime);
        // This skips forward to the nearest week that is a whole multiple of the period after the
        // first execution week.
        nextExecutionTime.add(Calendar.DATE,
                getDaysToFirstDayOfNextExecutionWeek(nextExecutionTime));
        int dayToRun = getDayToRun(nextExecutionTime.get(Calendar.DAY_OF_WEEK));
        nextExecutionTime.add(Calendar.DATE, dayToRun - nextExecutionTime.get(Calendar.DAY_OF_WEEK));
        // If the chosen day in that week has already passed, for example because the current week
        // is itself an execution week, a later day is chosen instead.
        if (nextExecutionTime.before(currentTime)) {
            handleCurrentWeek(currentTime, nextExecutionTime);
        }
        if (RECURRENCEPATTERN_LIFECYCLELOGGER.isDebugEnabled()) {
            RECURRENCEPATTERN_LIFECYCLELOGGER.debug(constructMessageForLogging(currentTime, nextExecutionTime));
        }
        return nextExecutionTime;
    }

    private String constructMessageForLogging(final Calendar currentTime, final Calendar nextExecutionTime) {
        return "Calculating next run time for weekly pattern. Job scheduler name: " + jobName +
                ", Reference time: " + getReferenceTime().getTime() + ", Current time: " + currentTime.getTime() +
                ", Pattern : For every " + getRecurrencePeriod() + "week(s) on " + recurrenceDays +
                ", Next run time: " + nextExecutionTime.getTime();
    }

    private int getDaysToFirstDayOfNextExecutionWeek(final Calendar currentTime) {
        Calendar firstDayOfFirstExecutionWeek = (Calendar) firstRunAfterReferenceTime.clone();
        firstDayOfFirstExecutionWeek
                .add(Calendar.DATE, 1 - firstRunAfterReferenceTime.get(Calendar.DAY_OF_WEEK));
        Calendar firstDayOfCurrentWeek = (Calendar) currentTime.clone();
        firstDayOfCurrentWeek.add(Calendar.DATE, 1 - firstDayOfCurrentWeek.get(Calendar.DAY_OF_WEEK));
        // Local wall-clock milliseconds are truncated to days, because the week starts share the
        // hour and minute but not the UTC offset across daylight saving shifts.
        long daysFromFirstDayOfFirstExecutionTime = TimeUnit.MILLISECONDS
                .toDays(toLocalMillis(firstDayOfCurrentWeek))
                - TimeUnit.MILLISECONDS.toDays(toLocalMillis(firstDayOfFirstExecutionWeek));
        // This is a day difference between week starts. With a period of 2 and a difference of 7,
        // 14 - 7 = 7 days are added to reach the next execution week.
        if (daysFromFirstDayOfFirstExecutionTime % (7 * getRecurrencePeriod()) > 0) {
            return (int) (7 * getRecurrencePeriod() - daysFromFirstDayOfFirstExecutionTime
                    % (7 * getRecurrencePeriod()));
        }
        return 0;
    }

    private static long toLocalMillis(final Calendar calendar) {
        return calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET);
    }

    private void handleCurrentWeek(final Calendar currentTime, final Calendar nextExecutionTime) {
        int dayToRun;
        if (nextExecutionTime.get(Calendar.DAY_OF_WEEK) != currentTime.get(Calendar.DAY_OF_WEEK)
                && canRunOnCurrentDay(currentTime)) {
            dayToRun = getDayToRun(currentTime.get(Calendar.DAY_OF_WEEK));
        } else {
            // Passing the day after today finds the next configured day, and getDayToRun wraps
            // around to the first day if none is later.
            dayToRun = getDayToRun(currentTime.get(Calendar.DAY_OF_WEEK) + 1);
        }

        if (dayToRun > nextExecutionTime.get(Calendar.DAY_OF_WEEK)) {
            nextExecutionTime.add(Calendar.DATE, dayToRun - nextExecutionTime.get(Calendar.DAY_OF_WEEK));
        } else {
            // If there is no later day this week, the code wraps to the configured day in the next
            // execution week, a full period of weeks ahead.
            nextExecutionTime.add(Calendar.DATE,
                    dayToRun - nextExecutionTime.get(Calendar.DAY_OF_WEEK) + 7 * getRecurrencePeriod());
        }
    }

    private boolean isTimeBeforeReferenceTime(final int hours, final int minutes) {
        // This returns true when the given hour and minute are strictly earlier than the reference
        // time of day, so today's slot is still ahead.
        if (getReferenceTime().get(Calendar.HOUR_OF_DAY) > hours) {
            return true;
        } else if (getReferenceTime().get(Calendar.HOUR_OF_DAY) == hours
                && getReferenceTime().get(Calendar.MINUTE) > minutes) {
            return true;
        }
        return false;
    }

    private boolean canRunOnCurrentDay(final Calendar currentExecutionTime) {
        return isConfiguredToRunOn(currentExecutionTime.get(Calendar.DAY_OF_WEEK)) && isTimeBeforeReferenceTime(
                currentExecutionTime.get(Calendar.HOUR_OF_DAY), currentExecutionTime.get(Calendar.MINUTE));
    }

    private Calendar getFirstRunAfterReferenceTime(final Calendar referenceTime) {
        int dayOfWeek = referenceTime.get(Calendar.DAY_OF_WEEK);
        int dayToRun = getDayToRun(dayOfWeek);
        Calendar executionTime = updateHourAndMinuteFromReferenceTime((Calendar) referenceTime.clone());
        // If no configured day remains this week, getDayToRun wraps to an earlier day number, and
        // 7 is added to move into the following week.
        if (dayToRun >= referenceTime.get(Calendar.DAY_OF_WEEK)) {
            executionTime.add(Calendar.DATE, dayToRun - referenceTime.get(Calendar.DAY_OF_WEEK));
        } else {
            executionTime.add(Calendar.DATE,
                    dayToRun - referenceTime.get(Calendar.DAY_OF_WEEK) + 7);
        }
        return executionTime;
    }

    private Calendar updateHourAndMinuteFromReferenceTime(final Calendar executionTime) {
        executionTime.set(Calendar.HOUR_OF_DAY, getReferenceTime().get(Calendar.HOUR_OF_DAY));
        executionTime.set(Calendar.MINUTE, getReferenceTime().get(Calendar.MINUTE));
        return trimSecondsAndMillis(executionTime);
    }

    /**
     * Finds the next day to run the job
     * <p>
     * If the current day matches any of the days in {@link #recurrenceDays} set, same day is
     * returned. Otherwise the next day that comes in the list is returned, wrapping around to the
     * first configured day.
     *
     * @param aDayOfWeek
     * @return the next day
     */
    @VisibleForTesting
    int getDayToRun(final int aDayOfWeek) {
        int nextDayToRun = 0;
        int firstDay = 0;
        for (DayOfWeek configuredDayOfWeek : recurrenceDays) {
            if (firstDay == 0) {
                firstDay = configuredDayOfWeek.get();
            }
            // Days are compared as Calendar DAY_OF_WEEK numbers. This relies on DayOfWeek.get()
            // returning values on that same scale.
            if (aDayOfWeek <= configuredDayOfWeek.get()) {
                nextDayToRun = configuredDayOfWeek.get();
                break;
            }
        }
        // A result of 0 means no configured day is at or after the given day, so the first
        // configured day is used. An empty set returns 0.
        if (nextDayToRun == 0) {
            nextDayToRun = firstDay;
        }
        return nextDayToRun;
    }

    private boolean isConfiguredToRunOn(final int aDayOfWeek) {
        for (DayOfWeek configuredDayOfWeek : recurrenceDays) {
            if (aDayOfWeek == configuredDayOfWeek.get()) {
                return true;
            }
        }
        return false;
    }

}
