/*
 * Builds an hour, minute or second recurrence from a schedule page: the pyTimeUnitOptions string
 * picks the factory method, and the page's pyStartHour integer is passed as the period in that
 * unit. Seconds periods below MIN_SECONDS_INTERVAL are raised to it with a warning before the
 * pattern is made, and the value actually used is kept for getStartHour and toString. Any other
 * unit string throws a configuration exception naming the job.
 */
package com.lanritec.platform.executor.jobscheduler.internal.scheduletype;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobSchedulerConfigException;
import com.lanritec.platform.executor.jobscheduler.internal.config.TimeUnitOptions;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;

public class MultipleTimesDaySchedule implements JobSchedule {

    private static final String VERSION = "$Id$";
    private final static LogHelper LOGGER = new LogHelper("RecurrencePattern");

    /**
     * Lower bound applied to the seconds unit only; hour and minute periods are passed through
     * without any bound.
     */
    @VisibleForTesting
    static final int MIN_SECONDS_INTERVAL = 5;

    private final String timeUnitOptions;
    private final int scheduleInterval;
    private final RecurrencePattern rPattern;

    public MultipleTimesDaySchedule(final String jobName, final ClipboardPage pattern,
                                    final RecurrencePatternFactory recurrencePatternFactory)
            throws JobSchedulerConfigException {

        int startHour = pattern.getInteger("pyStartHour");
        this.timeUnitOptions = pattern.getString("pyTimeUnitOptions");

        if (TimeUnitOptions.HOUR.getValue().equals(timeUnitOptions)) {
            rPattern = recurrencePatternFactory.getHourlyPattern(startHour, jobName);
        } else if (TimeUnitOptions.MINUTES.getValue().equals(timeUnitOptions)) {
            rPattern = recurrencePatternFactory.getMinutePattern(startHour, jobName);
        } else if (TimeUnitOptions.SECONDS.getValue().equals(timeUnitOptions)) {
            // For example a configured value of 3 seconds is logged and replaced by 5, so the
            // pattern is built with a 5 second period.
            if (startHour < MIN_SECONDS_INTERVAL) {
                LOGGER.warn("[%s] Recurrence interval can't be shorter then %d seconds.", jobName, MIN_SECONDS_INTERVAL);
                startHour = MIN_SECONDS_INTERVAL;
            }
            rPattern = recurrencePatternFactory.getSecondsPattern(startHour, jobName);
        } else {
            throw new JobSchedulerConfigException(String.format("[%s] Unable to identify time Unit Option: %s", jobName, timeUnitOptions));
        }
        // Assigned after the branches so it records the clamped value rather than the raw page
        // value.
        scheduleInterval = startHour;
    }

    public int getStartHour() {
        return scheduleInterval;
    }

    public String getTimeUnitOptions() {
        return timeUnitOptions;
    }

    @Override
    public RecurrencePattern getRecurrence() {
        return rPattern;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("time-unit-options", timeUnitOptions)
                .add("schedule-interval", scheduleInterval)
                .toString();
    }

}
