package com.lanritec.platform.executor.jobscheduler.pattern.internal;

/**
 * Interface to obtain the target day on which the runtime should be set in
 * order to calculate the next run time for Monthly and yearly pattern types.
 * 
 */
public interface DayOfRecurrence {

    /**
     * Determine on what day of the month the runtime should be set.
     * 
     * Note: This method needs to take into account the calendar specific definition of
     * getActualMaximum which determines what a Month consists of
     */
    int getDay(final int year, final int month);
}
