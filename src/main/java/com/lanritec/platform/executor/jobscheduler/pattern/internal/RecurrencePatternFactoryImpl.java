package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.pattern.DayOfWeek;
import com.lanritec.platform.executor.jobscheduler.pattern.DayPrefix;
import com.lanritec.platform.executor.jobscheduler.pattern.DayRepresentationMode;
import com.lanritec.platform.executor.jobscheduler.pattern.Month;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;
import com.lanritec.platform.executor.jobscheduler.util.ReferenceTimeProvider;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.util.Calendar;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * This provides a factory implementation of the interface {@link RecurrencePatternFactory} This API can used hide the
 * implementation details by providing the factory methods to create various recurrence patterns
 */
public class RecurrencePatternFactoryImpl implements RecurrencePatternFactory {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final Timer timerClock;
    private final Supplier<Calendar> referenceTimeSupplier;

    @Inject
    public RecurrencePatternFactoryImpl(final ReferenceTimeProvider referenceTimeProvider, final Timer timerClock) {
        this.timerClock = timerClock;
        // The reference time is read when each calendar-based pattern is built, not once at
        // injection, so each pattern is anchored to the time of its creation.
        referenceTimeSupplier = referenceTimeProvider::getReferenceTime;
    }

    /**
     * Constructs a pattern to recur a job every x seconds
     *
     * @param recurrencePeriod period that defines when the job has to be repeated
     *
     */
    @Override
    public RecurrencePattern getSecondsPattern(final int recurrencePeriod, final String jobName) {
        // Second, minute and hourly patterns need no reference time. They count from the first
        // time they are asked for a next run.
        return new SecondRecurrence(recurrencePeriod, timerClock, jobName);
    }

    /**
     * Constructs a pattern to recur a job every 'x' minutes (2,3,6 ... )
     *
     * @param recurrencePeriod period that defines when the job has to be repeated
     *
     */
    @Override
    public RecurrencePattern getMinutePattern(final int recurrencePeriod, final String jobName) {
        return new MinuteRecurrence(recurrencePeriod, timerClock, jobName);
    }

    @Override
    public RecurrencePattern getHourlyPattern(final int recurrencePeriod, final String jobName) {
        return new HourlyRecurrence(recurrencePeriod, timerClock, jobName);
    }

    /**
     * Constructs a pattern to recur a job every 'x' days (2,3,6 ... )
     *
     * @param recurrencePeriod period that defines when the job has to be repeated
     * @param startTimeOfRecurrence start time on which an initial trigger will be created.
     */
    @Override
    public RecurrencePattern getDailyPattern(final int recurrencePeriod,
            final TimeOfDay startTimeOfRecurrence, final String jobName) {
        // The daily, weekly, monthly and yearly patterns all take the reference time as their
        // anchor, and the start time of day supplies the hour and minute.
        return new DailyRecurrencePattern(referenceTimeSupplier.get(), startTimeOfRecurrence, recurrencePeriod,
                timerClock, jobName);
    }

    @Override
    public RecurrencePattern getWeekDayPattern(final TimeOfDay startTimeOfRecurrence, final String jobName) {
        return new WeekDayRecurrencePattern(referenceTimeSupplier.get(), startTimeOfRecurrence, timerClock, jobName);
    }

    /**
     * Constructs a pattern to recur a job every 'x' weeks (2,3,6 ... )
     *
     * @param recurrencePeriod period that defines when the job has to be repeated
     * @param recurrenceDays days of the week on which any recurrence will occur
     * @param startTimeOfRecurrence start time on which an initial trigger will be created.
     */
    @Override
    public RecurrencePattern getWeeklyPattern(final int recurrencePeriod,
            final Set<DayOfWeek> recurrenceDays, final TimeOfDay startTimeOfRecurrence, final String jobName) {
        return new WeeklyRecurrencePattern(referenceTimeSupplier.get(), startTimeOfRecurrence, recurrenceDays,
                recurrencePeriod, timerClock, jobName);

    }

    /**
     * Constructs a pattern to recur a job every 'x' months (2,3,6 ... )
     *
     * @param recurrencePeriod period that defines when the job has to be repeated
     * @param prefix a {@link DayPrefix} constant
     * @param startTimeOfRecurrence start time on which an initial trigger will be created.
     * @param jobName job name for the recurring job
     */
    @Override
    public RecurrencePattern getMonthlyPattern(final int recurrencePeriod,
            final DayPrefix prefix, final DayOfWeek dayOfWeek, final TimeOfDay startTimeOfRecurrence, final String jobName) {
        // The prefix and day of week are wrapped in a mode object, so one monthly pattern class
        // serves the day of week, day representation and day of month variants.
        DayOfWeekMode dayOfWeekPattern = new DayOfWeekMode(prefix, dayOfWeek);
        return new MonthlyRecurrencePattern(referenceTimeSupplier.get(), startTimeOfRecurrence,
                dayOfWeekPattern, recurrencePeriod, timerClock, jobName);
    }

    /**
     * Constructs a pattern to recur a job every 'x' months (2,3,6 ... )
     *
     * @param recurrencePeriod period that defines when the job has to be repeated
     * @param prefix a {@link DayPrefix} constant
     * @param startTimeOfRecurrence start time on which an initial trigger will be created.
     */
    @Override
    public RecurrencePattern getMonthlyPattern(final int recurrencePeriod,
            final DayPrefix prefix, final DayRepresentationMode dayRepresentation, final TimeOfDay startTimeOfRecurrence, final String jobName) {
        DayRepresentationPattern dayRepresentationPattern = new DayRepresentationPattern(prefix,
                dayRepresentation);
        return new MonthlyRecurrencePattern(referenceTimeSupplier.get(), startTimeOfRecurrence,
                dayRepresentationPattern, recurrencePeriod, timerClock, jobName);

    }

    @Override
    public RecurrencePattern getMonthlyPattern(final int recurrencePeriod,  final int dayOfMonth,
            final TimeOfDay startTimeOfRecurrence, final String jobName) {
        return new MonthlyRecurrencePattern(referenceTimeSupplier.get(), startTimeOfRecurrence, dayOfMonth, recurrencePeriod, timerClock, jobName);
    }

    @Override
    public RecurrencePattern getYearlyPattern(final DayPrefix prefix, final DayRepresentationMode dayRepresentation,
            final Month month, final TimeOfDay startTimeOfRecurrence, final String jobName) {
        // The same day representation type used by the monthly patterns is reused here, paired
        // with a fixed month.
        DayRepresentationPattern dayOfWeekPattern = new DayRepresentationPattern(prefix,
                dayRepresentation);
        return new YearlyRecurrencePattern(referenceTimeSupplier.get(), startTimeOfRecurrence,
                dayOfWeekPattern, month, timerClock, jobName);
    }

    @Override
    public RecurrencePattern getYearlyPattern(final DayPrefix prefix, final DayOfWeek dayOfWeek, final Month month,
            final TimeOfDay startTimeOfRecurrence, final String jobName) {
        DayOfWeekMode dayOfWeekPattern = new DayOfWeekMode(prefix, dayOfWeek);
        return new YearlyRecurrencePattern(referenceTimeSupplier.get(), startTimeOfRecurrence,
                dayOfWeekPattern, month, timerClock, jobName);
    }

    @Override
    public RecurrencePattern getYearlyPattern(final int dayOfMonth, final Month month, final TimeOfDay startTimeOfRecurrence, final String jobName) {
        return new YearlyRecurrencePattern(referenceTimeSupplier.get(), startTimeOfRecurrence,
                dayOfMonth, month, timerClock, jobName);
    }
}
