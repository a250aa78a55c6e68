package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;

import java.util.Calendar;

/**
 * This is an abstract class of periodic pattern. All patterns that repeat at fixed intervals should extend
 * this class and implement the method {@link PeriodicPattern#getTimeUnit()}. The calculation of next run
 * time occurs by adding the recurrence period to the current time.
 */
/**
 * 对于执行周期为固定时间单位的定时作业，如：每秒做一次...
 */
public abstract class PeriodicPattern extends AbstractRecurrencePattern {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper RECURRENCEPATTERN_LIFECYCLELOGGER = new LogHelper("RecurrencePattern");

    PeriodicPattern(final int recurrencePeriod, final Timer timerClock, final String jobName) {
        super(recurrencePeriod, timerClock, jobName);
    }

    /**
     * If the current time is at or after the last run time then the next run time has to be calculated by adding
     * the recurrence period to the current time. On the first call the current time becomes the next run time.
     */
    private boolean shouldCalculateNextRunTime(final Calendar currentTime) {
        // With no reference time yet, the given time with milliseconds cleared becomes the next
        // run time, so the first call returns the current time itself. Note that this mutates the
        // caller's Calendar.
        if (getPreviousRunTime() == null) {
            if (RECURRENCEPATTERN_LIFECYCLELOGGER.isDebugEnabled()) {
                RECURRENCEPATTERN_LIFECYCLELOGGER.debug("calculating next runtime, for the first time");
            }
            currentTime.set(Calendar.MILLISECOND, 0);
            setNextRunTime(currentTime);
            return false;
        }

        // A current time equal to the stored run time counts as reached, so the period is added
        // and the job does not return the same instant twice.
        return !currentTime.before(getPreviousRunTime());
    }

    private void setNextRunTime(final Calendar nextRunTime) {
        setReferenceTime(nextRunTime);
    }

    @Override
    public Calendar getPreviousRunTime() {
        return getReferenceTime();
    }

    @Override
    protected Calendar getNextRunTimeBasedOnCurrentTime(final Calendar currentTime) {
        if (!shouldCalculateNextRunTime(currentTime)) {
            // The stored reference time serves both as the previous and the next run time in this
            // class.
            final Calendar latestNextRunTime = getPreviousRunTime();
            if (RECURRENCEPATTERN_LIFECYCLELOGGER.isDebugEnabled()) {
                RECURRENCEPATTERN_LIFECYCLELOGGER.debug(
                        "Calculating next runtime for periodic pattern. Job scheduler name: " + super.jobName +
                                ", Current time (" + currentTime.getTime() +
                                ") is before next run time, so next run time is: "
                                + latestNextRunTime.getTime());
            }
            // A clone is returned so callers cannot move the stored reference time by mutating the
            // result.
            return (Calendar) latestNextRunTime.clone();
        }
        final Calendar latestNextRunTime = (Calendar) currentTime.clone();
        // Milliseconds are cleared before adding, so runs land on whole seconds. For example,
        // 10:00:05.730 with a 30 second period gives 10:00:35.000.
        latestNextRunTime.set(Calendar.MILLISECOND, 0);
        // The next run is counted from the current time, not from the last scheduled run, so late
        // calls shift the schedule instead of catching up.
        latestNextRunTime.add(getTimeUnit(), getRecurrencePeriod());
        setNextRunTime(latestNextRunTime);
        if (RECURRENCEPATTERN_LIFECYCLELOGGER.isDebugEnabled()) {
            RECURRENCEPATTERN_LIFECYCLELOGGER.debug("Calculating next runtime. Current time : "
                    + currentTime.getTime() + "\nNext run time is: " + latestNextRunTime.getTime());
        }
        return latestNextRunTime;
    }

    //
    // ----------------------- abstract methods
    //

    /**
     * @return The Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH etc
     */
    protected abstract int getTimeUnit();
}
