/*
 * Turns the monthly fields of a clipboard page into a RecurrencePattern from the factory at
 * construction, choosing the form by whether pyDayOfMonth is filled. Invalid values stop
 * construction with JobSchedulerConfigException. The static parsers for week selection, day name
 * and day number are shared with YearlySchedule, so both accept the same spellings.
 */
package com.lanritec.platform.executor.jobscheduler.internal.scheduletype;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobSchedulerConfigException;
import com.lanritec.platform.executor.jobscheduler.pattern.DayOfWeek;
import com.lanritec.platform.executor.jobscheduler.pattern.DayPrefix;
import com.lanritec.platform.executor.jobscheduler.pattern.DayRepresentationMode;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

/**
 * Builds a monthly recurrence from the clipboard page, in one of two forms: a fixed day of the
 * month (pyDayOfMonth) every pyDayOfMonthInterval months, or a day picked by its place in the month
 * (pyMonthlyWeekSelection: First ... Fourth, Last; pyMonthlyDaySelection: a day of the week, or Day,
 * Weekday, Weekend day) every pyMonthlyInterval months.
 */
public class MonthlySchedule implements JobSchedule {

    private static final String VERSION = "$Id$";

    /**
     * Kept only for toString; it comes from pyDayOfMonthInterval or pyMonthlyInterval depending on
     * the form.
     */
    private final int monthlyInterval;
    private final RecurrencePattern rPattern;

    public MonthlySchedule(final String jobName, final TimeOfDay startTime, final ClipboardPage pattern,
                           final RecurrencePatternFactory recurrencePatternFactory)
            throws JobSchedulerConfigException {
        final String dayOfMonth = pattern.getString("pyDayOfMonth");
        // A non-empty pyDayOfMonth decides the form, and the positional fields below are then
        // never read.
        if (!dayOfMonth.isEmpty()) {
            // The interval is not range-checked here; it goes straight to the factory.
            monthlyInterval = pattern.getInteger("pyDayOfMonthInterval");
            rPattern = recurrencePatternFactory.getMonthlyPattern(monthlyInterval,
                    parseDayOfMonth(dayOfMonth, "pyDayOfMonth"), startTime, jobName);
            return;
        }
        monthlyInterval = pattern.getInteger("pyMonthlyInterval");
        final DayPrefix prefix = getDayPrefix(pattern.getString("pyMonthlyWeekSelection"), "pyMonthlyWeekSelection");
        final String daySelection = pattern.getString("pyMonthlyDaySelection");
        // Spaces are dropped before the mode lookup, so "Weekend day" is looked up as
        // "Weekendday"; a null result sends the value to the day-of-week path, where "Tuesday" or
        // "tue" resolve.
        final DayRepresentationMode dayMode = DayRepresentationMode.getRepFromName(daySelection.replace(" ", ""));
        if (dayMode != null) {
            rPattern = recurrencePatternFactory.getMonthlyPattern(monthlyInterval, prefix, dayMode, startTime, jobName);
        } else {
            rPattern = recurrencePatternFactory.getMonthlyPattern(monthlyInterval, prefix,
                    getDayOfWeek(daySelection, "pyMonthlyDaySelection"), startTime, jobName);
        }
    }

    /**
     * "First", "Second", "Third", "Fourth" or "Last", in any case.
     */
    static DayPrefix getDayPrefix(final String weekSelection, final String propertyName)
            throws JobSchedulerConfigException {
        // Trims the input and compares it case-insensitively with every DayPrefix constant name,
        // so " second " gives SECOND; a null input throws NullPointerException at trim.
        for (final DayPrefix prefix : DayPrefix.values()) {
            if (prefix.name().equalsIgnoreCase(weekSelection.trim())) {
                return prefix;
            }
        }
        throw new JobSchedulerConfigException("value is invalid: " + propertyName + " must be First, Second, Third, Fourth or Last.");
    }

    /**
     * Resolves full names or prefixes of three letters or more through getNameFromAlias, e.g.
     * "Mon" to MONDAY; valueOf cannot fail because that method only returns constant names.
     */
    static DayOfWeek getDayOfWeek(final String daySelection, final String propertyName)
            throws JobSchedulerConfigException {
        final String day = DayOfWeek.getNameFromAlias(daySelection);
        if (day == null) {
            throw new JobSchedulerConfigException("value is invalid: " + propertyName + " must name a day.");
        }
        return DayOfWeek.valueOf(day);
    }

    /**
     * Accepts a trimmed whole number from 1 to 31 for any month, so 31 passes here and
     * FixedDayOfMonth later caps it for shorter months; "0", "32", "x" and "" all give the same
     * config exception.
     */
    static int parseDayOfMonth(final String dayOfMonth, final String propertyName)
            throws JobSchedulerConfigException {
        try {
            final int day = Integer.parseInt(dayOfMonth.trim());
            if (day >= 1 && day <= 31) {
                return day;
            }
        } catch (final NumberFormatException e) {
            // reported below
        }
        throw new JobSchedulerConfigException("value is invalid: " + propertyName + " must be a day of the month (1-31).");
    }

    @Override
    public RecurrencePattern getRecurrence() {
        return rPattern;
    }

    /**
     * Shows only the interval, not which day the schedule picks.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("monthly-interval", monthlyInterval)
                .toString();
    }
}
