package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.Calendar;
import java.util.Optional;

/**
 * Base for patterns that measure runs from a reference time. Once set, the reference time advances
 * to each run time accepted through updateNextRunTime.
 */
public abstract class AbstractRecurrencePattern implements RecurrencePattern {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper RECURRENCEPATTERN_LIFECYCLELOGGER = new LogHelper("RecurrencePattern");

    /**
     * Variable represents the clock that is used in the calculating the runtime.
     * 
     */
    private final Timer timerClock;

    /**
     * Variable represents the base time based on which new run time calculations
     * are done. For example, if the base time is 2:00 PM with a hourly recurrence
     * then successive runtimes will be 3:00 PM, 4:00 PM and so on.
     * 
     */
    private Calendar referenceTime;

    /**
     * Recurrence period, in the time unit of the pattern.
     * 
     */
    final int recurrencePeriod;

    String jobName;

    /**
     * Constructor used for initializing a pattern whose reference time is derived
     * from the cluster start time and the start time of day of the recurrence.
     */
    AbstractRecurrencePattern(final Calendar clusterStartTime, final TimeOfDay startTimeOfRecurrence,
            final int recurrencePeriod, final Timer timerClock, String jobName) {

    	// The period must be set before anything that uses it, since subclasses compute run
    	// offsets from it.
    	this.recurrencePeriod = recurrencePeriod;
        referenceTime = createReferenceTime(clusterStartTime, startTimeOfRecurrence);
        this.timerClock = timerClock;

        this.jobName = jobName;
    }

    /**
     * Constructor used for initializing patterns without a start time of day. The
     * reference time is not set here and remains null.
     */
     AbstractRecurrencePattern(final int recurrencePeriod, final Timer timerClock, String jobName) {

        this.timerClock = timerClock;
        this.recurrencePeriod = recurrencePeriod;

        this.jobName = jobName;
    }

    @Override
    public Calendar getNextRunTime() {
        return getNextRunTimeBasedOnCurrentTime(getCurrentTime());
    }

    @Override
    public Calendar getPreviousRunTime() {
        if (referenceTime == null) {
            if (RECURRENCEPATTERN_LIFECYCLELOGGER.isDebugEnabled()) {
                RECURRENCEPATTERN_LIFECYCLELOGGER.debug("calculating next runtime, for the first time");
            }
            return getNextRunTime();
        }
        return referenceTime;
    }
    
    /**
     * Stores the given calendar itself, without cloning, and returns the reference time it
     * replaces, which may be null.
     */
    public Calendar updateNextRunTime(final Calendar nextRunTime) {
        Calendar previousTime = referenceTime;
        referenceTime = nextRunTime;
        return previousTime;
    }
    
    /**
     * Clones so later changes to the caller's calendar do not move the reference time.
     */
    protected void setReferenceTime(final Calendar calendar) {
        this.referenceTime = (Calendar) calendar.clone();
    }
    private Calendar createReferenceTime(final Calendar clusterStartTime ,
                                         final TimeOfDay recurrenceTimeFromScheduler) {
        if (RECURRENCEPATTERN_LIFECYCLELOGGER.isDebugEnabled()) {
            RECURRENCEPATTERN_LIFECYCLELOGGER.debug("Cluster start Time: "+ clusterStartTime.getTime());
        }

        // Works in the recurrence's time zone so that the hour and minute fields refer to that
        // zone's wall clock.
        Calendar referenceTime = Calendar.getInstance(recurrenceTimeFromScheduler.getTimeZone());
        referenceTime.setTimeInMillis(clusterStartTime.getTimeInMillis());
        // Non-lenient, so an out-of-range field raises an error when the calendar is next read
        // instead of rolling over.
        referenceTime.setLenient(false);
        referenceTime = trimSecondsAndMillis(referenceTime);
        referenceTime.set(Calendar.MINUTE, recurrenceTimeFromScheduler.getMinuteOfHour());
        referenceTime.set(Calendar.HOUR_OF_DAY, recurrenceTimeFromScheduler.getHourOfDay());
        // Steps back one day so the first reference lies before the cluster start. Example: a
        // start at 10:00 on the 5th with a 09:30 recurrence gives a reference of 09:30 on the 4th,
        // and the first run comes out at 09:30 on the 5th.
        referenceTime.add(Calendar.DATE, -1);

        return referenceTime;
    }

    /**
     * Mutates and returns the same calendar, so pass a copy when the original must stay intact.
     */
    Calendar trimSecondsAndMillis(Calendar referenceTime) {
        referenceTime.set(Calendar.MILLISECOND, 0);
        referenceTime.set(Calendar.SECOND, 0);
        return referenceTime;
    }

    public Calendar getReferenceTime() {
        return referenceTime;
    }

    protected abstract Calendar getNextRunTimeBasedOnCurrentTime(final Calendar currentTime);

    /**
     * Uses the reference time's zone when one exists, and the default zone otherwise. An injected
     * timer supplies the instant, which lets tests control the clock.
     */
    public Calendar getCurrentTime() {
        Calendar cal = Optional.ofNullable(getReferenceTime())
                .map(rt -> Calendar.getInstance(rt.getTimeZone()))
                .orElseGet(Calendar::getInstance);
        if (this.timerClock != null) {
            cal.setTimeInMillis(this.timerClock.now());
        }
        cal.setLenient(false);
        return cal;
    }

    public int getRecurrencePeriod() {
        return recurrencePeriod;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("referenceTime", Optional.ofNullable(referenceTime).map(Calendar::getTime).orElse(null))
                .add("recurrencePeriod", recurrencePeriod)
                .add("jobName", jobName)
                .toString();
    }
}
