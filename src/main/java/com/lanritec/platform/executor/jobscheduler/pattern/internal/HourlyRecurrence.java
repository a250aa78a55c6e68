package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;

import java.util.Calendar;

/**
 * Recurs every given number of hours. Calendar.HOUR adds the same amount as HOUR_OF_DAY.
 */
public class HourlyRecurrence extends PeriodicPattern {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Constructs a hourly recurrence pattern with the given value of hourly
     * recurrence period.
     * 
     * @param periodInHours
     */

    HourlyRecurrence (final int periodInHours, final Timer timerClock, String jobName) {
        super(periodInHours, timerClock, jobName);
    }

    @Override
    protected int getTimeUnit() {
        return Calendar.HOUR;
    }
}
