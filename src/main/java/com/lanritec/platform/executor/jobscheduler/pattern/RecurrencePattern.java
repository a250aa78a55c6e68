package com.lanritec.platform.executor.jobscheduler.pattern;

import java.util.Calendar;

/**
 * This interface provides a contract for various patterns based on which a Job can be scheduled
 */
public interface RecurrencePattern {

    /**
     * API should return the next runtime based on the pattern.
     *
     * It will return the earliest pattern occurrence after the current time.
     */
    Calendar getNextRunTime();

    /**
     * API should return the last pattern occurrence time.
     */
    Calendar getPreviousRunTime();

    /**
     * This method should update the next run time for pattern
     * Also returns the previous time based on which next run time is calculated.
     */
    Calendar updateNextRunTime(Calendar newNextRunTime);

    /**
     * Returns the reference time based on which runtime calculations are made.
     */
    Calendar getReferenceTime();
    
    /**
     * Returns the current system time for a given pattern.
     */
    Calendar getCurrentTime();
}
