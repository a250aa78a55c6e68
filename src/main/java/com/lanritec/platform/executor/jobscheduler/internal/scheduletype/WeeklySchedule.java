/*
 * Builds a weekly recurrence from a schedule page by reading each entry of the pyDaysSelected
 * list, mapping its pyLabel through DayOfWeek aliases into a set of days, and handing that set
 * with the pyWeeklyInterval period and start time to the factory. Validation failures from the
 * shared utility are rethrown as JobSchedulerConfigException, so callers see a single exception
 * type.
 */
package com.lanritec.platform.executor.jobscheduler.internal.scheduletype;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.executor.internal.config.AsyncProcessorConfigException;
import com.lanritec.platform.executor.internal.util.ValidationUtils;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobSchedulerConfigException;
import com.lanritec.platform.executor.jobscheduler.pattern.DayOfWeek;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WeeklySchedule implements JobSchedule {

    private final static String VERSION = "$Id$";

    private final int weeklyInterval;
    private final RecurrencePattern rPattern;

    public WeeklySchedule(final String jobName, final TimeOfDay startTime, final ClipboardPage pattern,
                          final RecurrencePatternFactory recurrencePatternFactory)
            throws JobSchedulerConfigException {

        final ClipboardProperty property = pattern.getProperty("pyDaysSelected");
        final Iterator<ClipboardProperty> iterator = property.iterator();
        // A set, so a day selected twice is kept once.
        final Set<DayOfWeek> weeksSet = new HashSet<>();
        while (iterator.hasNext()) {
            final ClipboardProperty next = iterator.next();
            final ClipboardPage innerPage = next.getPageValue();
            String weekString = innerPage.getString("pyLabel");
            String weekDay = null;
            try {
                // An alias that resolves to null or empty fails this check and is rethrown below
                // with a fixed message; the resolved name must match a DayOfWeek constant or
                // valueOf throws IllegalArgumentException.
                weekDay = ValidationUtils.notNullOrEmpty(DayOfWeek.getNameFromAlias(weekString), "pyLabel");
            } catch (final AsyncProcessorConfigException e) {
                throw new JobSchedulerConfigException("value is invalid: pyLabel must not be null or empty.");
            }
            if (!weekDay.isEmpty()) {
                weeksSet.add(DayOfWeek.valueOf(weekDay));
            }
        }

        try {
            // A list with no entries leaves the set empty, which this check rejects before any
            // pattern is built.
            ValidationUtils.notEmpty(weeksSet, "pyDaysSelected");
        } catch (final AsyncProcessorConfigException e) {
            throw new JobSchedulerConfigException("value is invalid: pyDaysSelected must not be null or empty.");
        }

        // Read only after the days are validated, so an empty selection fails first.
        weeklyInterval = pattern.getInteger("pyWeeklyInterval");

        rPattern = recurrencePatternFactory
                .getWeeklyPattern(weeklyInterval, weeksSet, startTime, jobName);
    }

    @Override
    public RecurrencePattern getRecurrence() {
        return rPattern;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("weekly-interval", weeklyInterval)
                .toString();
    }

}
