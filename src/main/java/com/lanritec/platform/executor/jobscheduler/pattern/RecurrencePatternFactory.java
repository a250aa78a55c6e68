package com.lanritec.platform.executor.jobscheduler.pattern;

import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.Set;

/**
 * Creates the recurrence patterns used by the schedule types. Each period is a count of the unit
 * in its name, and jobName is passed through for logging.
 */
public interface RecurrencePatternFactory {

    /**
     * Returns an instance of seconds based recurrence pattern.
     */

    RecurrencePattern getSecondsPattern(final int periodInSeconds, final String jobName);   

    /**
     * Returns an instance of minute based recurrence pattern.
     */
    RecurrencePattern getMinutePattern(final int periodInMins, final String jobName);

    /**
     * Returns a hourly based recurrence pattern.
     */
    RecurrencePattern getHourlyPattern(int periodInHours, final String jobName);

    /**
     * Returns a day based recurrence pattern.
     */
    RecurrencePattern getDailyPattern(final int periodInDays, final TimeOfDay startTime, final String jobName);
    
    /**
     * Returns day based recurrence pattern on weekdays/weekends.
     */
    RecurrencePattern getWeekDayPattern(final TimeOfDay startTime, final String jobName);

    /**
     * Returns a week based recurrence pattern.
     */
    RecurrencePattern getWeeklyPattern(final int periodInWeeks, final Set<DayOfWeek> days, final TimeOfDay startTime,
            final String jobName);

    /**
     * Returns a monthly recurrence pattern.
     */
    RecurrencePattern getMonthlyPattern(final int periodInMonths, final DayPrefix prefix,
            final DayRepresentationMode dayRepMode, final TimeOfDay AtTimeofDay, final String jobName);

    /**
     * Returns a monthly recurrence pattern.
     */
    RecurrencePattern getMonthlyPattern(final int periodInMonths, final DayPrefix prefix, final DayOfWeek day,
            final TimeOfDay AtTimeofDay, final String jobName);

    /**
     * Returns a monthly recurrence pattern.
     */
    RecurrencePattern getMonthlyPattern(final int periodInMonths, final int dayOfMonthWeek, final TimeOfDay AtTimeofDay,
           final String jobName);        
    
    /**
     * Returns a yearly recurrence pattern.
     */
    
   RecurrencePattern getYearlyPattern(final DayPrefix prefix,
            final DayRepresentationMode dayRepMode, final Month month, final TimeOfDay AtTimeofDay,
            final String jobName);

    /**
     * Returns a yearly recurrence pattern.
     */
   RecurrencePattern getYearlyPattern(final DayPrefix prefix, final DayOfWeek day,
            final Month month, final TimeOfDay AtTimeofDay, final String jobName);
  
   /**
    * Returns a yearly recurrence pattern.
    */
  RecurrencePattern getYearlyPattern(final int dayOfMonthWeek, final Month month,  final TimeOfDay AtTimeofDay,
        final String jobName);
}
