package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * This implementation is used to calculate the next run time for daily
 * recurrence pattern.
 */
public class DailyRecurrencePattern extends AbstractRecurrencePattern {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper PATTERN_LOGGER = new LogHelper("RecurrencePattern");

    /**
     * Constructs a daily recurrence pattern with the given value of daily
     * recurrence period.
     * 
     * @param periodInDays
     */
    public DailyRecurrencePattern(final Calendar clusterStartTime, final TimeOfDay startTimeOfRecurrence,
            final int periodInDays, final Timer timerClock, String jobName) {
        super(clusterStartTime, startTimeOfRecurrence, periodInDays, timerClock, jobName);
        
    }

    /**
     * Constructs a daily recurrence pattern.
     * 
     */
    public DailyRecurrencePattern(final Calendar clusterStartTime, final TimeOfDay startTimeOfRecurrence,
    		final Timer timerClock, String jobName) {
        this(clusterStartTime, startTimeOfRecurrence, 1, timerClock, jobName);
    }

    @Override
    protected Calendar getNextRunTimeBasedOnCurrentTime(Calendar currentTime) {

    	// The reference time must be set here; a pattern built without a start time would fail at
    	// this point.
    	long originalReferenceTime = this.getReferenceTime().getTimeInMillis();

    	//trim time to minutes
        currentTime = trimSecondsAndMillis(currentTime);

        long nextRun = currentTime.getTimeInMillis();

        Calendar nextRunTime = (Calendar) currentTime.clone();
        // With a period of one day, a current time of 10:00 and a reference of 09:30 give an
        // offset of 23h30m, so the next run is at 09:30 the next day.
        long offset = getOffsetToNextRun(nextRunTime, TimeUnit.DAYS, TimeUnit.MILLISECONDS);
        nextRunTime.setTimeInMillis(nextRunTime.getTimeInMillis() + offset);
        // Between now and the next run the wall clock may shift, so the run is adjusted to keep
        // the same local time of day.
        if (usingDayLightTime(currentTime) && !usingDayLightTime(nextRunTime)) {
            
            // leaving daylight time before the next run
            nextRunTime.add(Calendar.MILLISECOND, getReferenceTime().get(Calendar.DST_OFFSET));
            
        } else if (!usingDayLightTime(currentTime) && usingDayLightTime(nextRunTime)) {
            
            // entering daylight time before the next run
            shiftDayLightTimeOffset(nextRunTime);
        }

        if (PATTERN_LOGGER.isDebugEnabled()) {
            PATTERN_LOGGER.debug(constructMessageForLogging(
                    getReferenceTime().getTime(), currentTime.getTime(), nextRunTime.getTime()));
        }

        return nextRunTime;
    }

    /**
     * Shifts the next run time back by its DST offset if the shifted time is
     * still in daylight time.
     *
     * @param nextRun Calendar
     */
    private void shiftDayLightTimeOffset(Calendar nextRun) {
        // Moves back by the DST offset only if the result is still in daylight time, so a run near
        // the changeover is not pushed across it.
        int dayLightSavingTimeOffset = nextRun.get(Calendar.DST_OFFSET);
        Calendar nextRunShiftedBackByDayLightTimeOffset = (Calendar) nextRun.clone();
        nextRunShiftedBackByDayLightTimeOffset.add(Calendar.MILLISECOND, -dayLightSavingTimeOffset);

        if (usingDayLightTime(nextRunShiftedBackByDayLightTimeOffset)) {
            nextRun.add(Calendar.MILLISECOND, -dayLightSavingTimeOffset);
        }
    }

    private boolean usingDayLightTime(Calendar nextRunTime) {
        return nextRunTime.getTimeZone().inDaylightTime(nextRunTime.getTime());
    }

    /**
     * Returns how far the given time is from the next period boundary, counted from the reference
     * time and corrected when exactly one of the two instants is in daylight time.
     */
    protected long getOffsetToNextRun(final Calendar upTillTime, final TimeUnit timeUnit, final TimeUnit internalTimeUnit) {
        long timeDiff = upTillTime.getTimeInMillis() - this.getReferenceTime().getTimeInMillis();

        if (usingDayLightTime(this.getReferenceTime()) && !usingDayLightTime(upTillTime)) {
            // reference time is in daylight time, the given time is not
            timeDiff -= this.getReferenceTime().get(Calendar.DST_OFFSET);
        } else if (!usingDayLightTime(this.getReferenceTime()) && usingDayLightTime(upTillTime)) {
            // the given time is in daylight time, reference time is not
            timeDiff += upTillTime.get(Calendar.DST_OFFSET);
        }
        // How far from the next recurrence period boundary are we
        long interval = internalTimeUnit.convert(getRecurrencePeriod(), timeUnit);
        // The offset is kept as a long, so periods of 25 days or more in milliseconds are not
        // truncated. When the time lies exactly on a boundary, the offset is a full interval, so the
        // run moves to the next boundary and not to now.
        long timeOffset = interval - timeDiff % interval;

        return timeOffset;
    }

    private String constructMessageForLogging(final Date referenceTime, final Date currentTime, final Date nextRun) {
        return "Calculating next run time for daily pattern. Period: " + recurrencePeriod +
                ", Job scheduler name: " + jobName +
                ", Reference time: " + referenceTime +
                ", Current time: " + currentTime +
                ", Next run time: " + nextRun;
    }
}
