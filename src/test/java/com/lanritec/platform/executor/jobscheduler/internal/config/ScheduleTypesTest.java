/*
 * Checks that the Monthly and Yearly schedule types turn a job's pattern page into a recurrence
 * whose next run falls on the right day, and that a fifth week of the month is refused. Pages are
 * mocks that return the named text values and an empty string for every other name. Numeric
 * intervals are stubbed separately through getInteger. The factory's calendar source and Timer are
 * both fixed at the reference time, so every next run is computed from the same instant.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.pattern.internal.RecurrencePatternFactoryImpl;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;

import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * A job scheduler's monthly and yearly schedules read from the job's pattern page, counted from
 * the reference time (Wednesday 10 January 2024, 12:00 UTC).
 */
public class ScheduleTypesTest {

    /**
     * The Timer reads this field on each call. Every test here leaves it at the reference time.
     */
    private long now = Instant.parse("2024-01-10T12:00:00Z").toEpochMilli();

    private final RecurrencePatternFactory factory = new RecurrencePatternFactoryImpl(() -> {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(Instant.parse("2024-01-10T12:00:00Z").toEpochMilli());
        return calendar;
    }, new Timer() {
        @Override
        public long now() {
            return now;
        }
    });

    /**
     * The job page carries only a purpose; all schedule details come from the separate pattern
     * page.
     */
    private final ClipboardPage job = page("pyPurpose", "MonthlyCleanup");

    @Test
    public void monthlyAndYearlySchedulesRunOnTheDaysTheirPagesName() throws Exception {
        ClipboardPage secondTuesday = page("pyStartTime", "0930", "pyUseTimeZone", "UTC",
                "pyMonthlyWeekSelection", "Second", "pyMonthlyDaySelection", "Tuesday");
        // Interval 1 means every month. On the reference Wednesday the month's second Tuesday has
        // already passed, so the run moves to the second Tuesday of the next month.
        when(secondTuesday.getInteger("pyMonthlyInterval")).thenReturn(1);
        assertEquals("2024-02-13T09:30:00Z", nextRun(ScheduleTypes.get("Monthly"), secondTuesday));

        ClipboardPage the20th = page("pyStartTime", "0930", "pyUseTimeZone", "UTC", "pyDayOfMonth", "20");
        when(the20th.getInteger("pyDayOfMonthInterval")).thenReturn(1);
        // Day 20 is still ahead in the current month, so the run falls ten days after the
        // reference day, at 09:30.
        assertEquals("2024-01-20T09:30:00Z", nextRun(ScheduleTypes.get("Monthly"), the20th));

        ClipboardPage march5th = page("pyStartTime", "0930", "pyUseTimeZone", "UTC",
                "pyYearlyDay", "5", "pyYearlyMonth", "March");
        // No interval is stubbed for the yearly page. The fifth of March is still ahead, so the
        // run stays in the reference year.
        assertEquals("2024-03-05T09:30:00Z", nextRun(ScheduleTypes.get("Yearly"), march5th));
    }

    @Test(expected = JobSchedulerConfigException.class)
    public void aWeekOfTheMonthPastTheFourthIsRejected() throws Exception {
        ClipboardPage fifth = page("pyStartTime", "0930", "pyUseTimeZone", "UTC",
                "pyMonthlyWeekSelection", "Fifth", "pyMonthlyDaySelection", "Tuesday");
        // Fifth is not accepted as a week selection, so getJobSchedule is expected to throw
        // JobSchedulerConfigException here.
        ScheduleTypes.get("Monthly").getJobSchedule(job, fifth, factory);
    }

    /**
     * Formats the next run as an ISO-8601 instant in UTC, so the assertions compare exact minutes.
     */
    private String nextRun(ScheduleTypes type, ClipboardPage pattern) throws Exception {
        RecurrencePattern recurrence = type.getJobSchedule(job, pattern, factory).getRecurrence();
        return recurrence.getNextRunTime().toInstant().toString();
    }

    /** A page whose unset text properties are empty, as the clipboard gives them. */
    private static ClipboardPage page(String... namesAndValues) {
        ClipboardPage page = mock(ClipboardPage.class);
        // The catch-all stub is registered first. The specific stubs added after it win for their
        // names, because Mockito uses the latest matching stubbing.
        when(page.getString(anyString())).thenReturn("");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            when(page.getString(namesAndValues[i])).thenReturn(namesAndValues[i + 1]);
        }
        return page;
    }
}
