/*
 * Turns a schedule page into a daily recurrence: the page's pyDayFrequency string selects a
 * DailyOptions value, and that option builds the RecurrencePattern from the page, factory, start
 * time and job name. An unrecognised frequency stops construction, so a built instance holds both
 * an option and a pattern.
 */
package com.lanritec.platform.executor.jobscheduler.internal.scheduletype;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.jobscheduler.internal.config.DailyOptions;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobSchedulerConfigException;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

public class DailySchedule implements JobSchedule {

    private static final String VERSION = "$Id$";

    private DailyOptions option;
    private RecurrencePattern rPattern;

    public DailySchedule(final String jobName, final TimeOfDay startTime,
                         final ClipboardPage pattern,
                         final RecurrencePatternFactory recurrencePatternFactory) throws JobSchedulerConfigException {

        rPattern = null;

        String dayFrequency = pattern.getString("pyDayFrequency");
        // DailyOptions.get yields null for a frequency it does not recognise, which the next check
        // turns into a configuration exception carrying the raw string.
        option = DailyOptions.get(dayFrequency);
        if (option == null) {
            throw new JobSchedulerConfigException("Unable to identify Monthlyoption: " + dayFrequency);
        }
        rPattern = option
                .getRecurrencePattern(pattern, recurrencePatternFactory, startTime, jobName);
    }


    public DailyOptions getDayFrequency() {
        return option;
    }


    @Override
    public RecurrencePattern getRecurrence() {
        return rPattern;
    }


    @Override
    public String toString() {
        // option cannot be null in a constructed instance, because the constructor throws when the
        // lookup returns null.
        return MoreObjects.toStringHelper(this)
                .add("options-name", option.name())
                .add("options-value", option.getValue())
                .toString();
    }

}
