package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;

import java.util.Calendar;

/**
 * This class handles minute based periodic patterns.
 * 
 */
public class MinuteRecurrence extends PeriodicPattern {
    /**
     * Recurs every given number of minutes.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Constructs a minute recurrence pattern with the given value of minute
     * recurrence period.
     * 
     * @param periodInMins
     */

    public MinuteRecurrence(final int periodInMins, final Timer timerClock, String jobName) {
        super(periodInMins, timerClock, jobName);
    }

    @Override
    protected int getTimeUnit() {
        return Calendar.MINUTE;
    }
}
