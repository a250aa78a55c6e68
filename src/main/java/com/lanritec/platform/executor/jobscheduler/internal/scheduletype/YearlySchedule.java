/*
 * Turns the yearly fields of a clipboard page into a RecurrencePattern from the factory at
 * construction, using the fixed-day form when pyYearlyDay is filled. Week-selection, day-name and
 * day-number parsing come from MonthlySchedule; only month parsing is local. Any invalid value
 * stops construction with JobSchedulerConfigException.
 */
package com.lanritec.platform.executor.jobscheduler.internal.scheduletype;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobSchedulerConfigException;
import com.lanritec.platform.executor.jobscheduler.pattern.DayPrefix;
import com.lanritec.platform.executor.jobscheduler.pattern.DayRepresentationMode;
import com.lanritec.platform.executor.jobscheduler.pattern.Month;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

/**
 * Builds a yearly recurrence from the clipboard page, in one of two forms: a fixed day
 * (pyYearlyDay) of a month (pyYearlyMonth), or a day picked by its place (pyYearlyWeekSelection,
 * pyYearlyDaySelection, as in a monthly schedule) in a month (pyYearlyMonthSelection).
 */
public class YearlySchedule implements JobSchedule {

    private static final String VERSION = "$Id$";

    /**
     * Kept for toString; it is read from pyYearlyMonth in the fixed form and from
     * pyYearlyMonthSelection in the positional one.
     */
    private final Month month;
    private final RecurrencePattern rPattern;

    public YearlySchedule(final String jobName, final TimeOfDay startTime, final ClipboardPage pattern,
                          final RecurrencePatternFactory recurrencePatternFactory)
            throws JobSchedulerConfigException {
        final String yearlyDay = pattern.getString("pyYearlyDay");
        if (!yearlyDay.isEmpty()) {
            month = getMonth(pattern.getString("pyYearlyMonth"), "pyYearlyMonth");
            // Day and month are checked separately, so pyYearlyDay 31 with February is accepted,
            // and FixedDayOfMonth later caps it at the 28th or 29th.
            rPattern = recurrencePatternFactory.getYearlyPattern(
                    MonthlySchedule.parseDayOfMonth(yearlyDay, "pyYearlyDay"), month, startTime, jobName);
            return;
        }
        month = getMonth(pattern.getString("pyYearlyMonthSelection"), "pyYearlyMonthSelection");
        final DayPrefix prefix = MonthlySchedule.getDayPrefix(pattern.getString("pyYearlyWeekSelection"), "pyYearlyWeekSelection");
        final String daySelection = pattern.getString("pyYearlyDaySelection");
        // As in MonthlySchedule, spaces are removed for the mode lookup, and a miss falls back to
        // a day-of-week name.
        final DayRepresentationMode dayMode = DayRepresentationMode.getRepFromName(daySelection.replace(" ", ""));
        if (dayMode != null) {
            rPattern = recurrencePatternFactory.getYearlyPattern(prefix, dayMode, month, startTime, jobName);
        } else {
            rPattern = recurrencePatternFactory.getYearlyPattern(prefix,
                    MonthlySchedule.getDayOfWeek(daySelection, "pyYearlyDaySelection"), month, startTime, jobName);
        }
    }

    /**
     * A month by its name or its first three letters ("March", "mar"), in any case.
     */
    private static Month getMonth(final String label, final String propertyName) throws JobSchedulerConfigException {
        // Compares only the first three letters of the trimmed, upper-cased label with the start
        // of each Month name, in declaration order; "march" becomes "MAR", so "Marchxyz" matches
        // too, while "Ma" fails for being shorter than three.
        final String name = label.trim().toUpperCase();
        if (name.length() >= 3) {
            for (final Month m : Month.values()) {
                if (m.name().startsWith(name.substring(0, 3))) {
                    return m;
                }
            }
        }
        throw new JobSchedulerConfigException("value is invalid: " + propertyName + " must name a month.");
    }

    @Override
    public RecurrencePattern getRecurrence() {
        return rPattern;
    }

    /**
     * Shows only the month, not the day.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("month", month)
                .toString();
    }
}
