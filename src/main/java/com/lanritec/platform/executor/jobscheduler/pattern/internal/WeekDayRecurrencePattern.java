/*
 * Finds the next weekday run by setting the current date, in the reference time zone, to the
 * reference hour and minute, then moving forward a day at a time until the time is later and not
 * on a weekend.
 */
package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.Calendar;

/**
 * Runs every weekday, Monday to Friday, at the time of day of the pattern.
 */
class WeekDayRecurrencePattern extends AbstractRecurrencePattern {

    WeekDayRecurrencePattern(final Calendar clusterStartTime, final TimeOfDay startTimeOfRecurrence, final Timer timerClock,
            final String jobName) {
        super(clusterStartTime, startTimeOfRecurrence, 1, timerClock, jobName);
    }

    @Override
    protected Calendar getNextRunTimeBasedOnCurrentTime(final Calendar currentTime) {
        final Calendar reference = getReferenceTime();
        final Calendar nextRunTime = Calendar.getInstance(reference.getTimeZone());
        nextRunTime.setTimeInMillis(currentTime.getTimeInMillis());
        nextRunTime.set(Calendar.HOUR_OF_DAY, reference.get(Calendar.HOUR_OF_DAY));
        nextRunTime.set(Calendar.MINUTE, reference.get(Calendar.MINUTE));
        trimSecondsAndMillis(nextRunTime);
        // From a Friday at 18:00 with a 09:00 reference, Friday 09:00 has passed and Saturday and
        // Sunday are weekend days, so Monday 09:00 is returned; hour and minute are set again
        // after each step to hold that time of day.
        while (!nextRunTime.after(currentTime) || isWeekend(nextRunTime)) {
            nextRunTime.add(Calendar.DATE, 1);
            nextRunTime.set(Calendar.HOUR_OF_DAY, reference.get(Calendar.HOUR_OF_DAY));
            nextRunTime.set(Calendar.MINUTE, reference.get(Calendar.MINUTE));
        }
        return nextRunTime;
    }

    private static boolean isWeekend(final Calendar day) {
        final int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }
}
