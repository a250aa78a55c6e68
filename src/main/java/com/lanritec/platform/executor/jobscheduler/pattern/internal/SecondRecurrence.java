package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;

import java.util.Calendar;

/**
 * This pattern repeats every 'x' seconds from the last run time
 *
 *
 */
public class SecondRecurrence extends PeriodicPattern {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    SecondRecurrence(final int recurrencePeriod, final Timer timerClock, final String jobName) {
        super(recurrencePeriod, timerClock, jobName);
    }

    // add to second
    @Override
    protected int getTimeUnit() {
        // Each call moves the next run forward by the recurrence period in seconds.
        return Calendar.SECOND;
    }
}
