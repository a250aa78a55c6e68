/*
 * Checks the next run times produced by the factory's daily, weekly, monthly and yearly patterns.
 * The factory gets a calendar source fixed at a reference instant and a Timer that reads the
 * mutable now field. nextRunAt sets now before each query, so one pattern can be asked from
 * several current times in turn.
 */
package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import static org.junit.Assert.assertEquals;

import com.lanritec.platform.executor.jobscheduler.pattern.DayOfWeek;
import com.lanritec.platform.executor.jobscheduler.pattern.DayPrefix;
import com.lanritec.platform.executor.jobscheduler.pattern.DayRepresentationMode;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;
import com.lanritec.platform.executor.jobscheduler.util.TimeOfDay;

import java.time.Instant;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Next run times of the calendar patterns, counted from the cluster's reference time (Wednesday
 * 10 January 2024, 12:00 UTC) for a job at 09:30 UTC.
 */
public class RecurrencePatternTest {

    /**
     * The current time in epoch milliseconds, set by nextRunAt before every getNextRunTime call.
     */
    private long now;

    private final RecurrencePatternFactory factory = new RecurrencePatternFactoryImpl(
            () -> calendar("2024-01-10T12:00:00Z"),
            new Timer() {
                @Override
                public long now() {
                    // The qualified access reads the outer test's field, so a value set by
                    // nextRunAt is seen on the next call.
                    return RecurrencePatternTest.this.now;
                }
            });

    private final TimeOfDay at0930 = new TimeOfDay(9, 30, "UTC");

    private static Calendar calendar(String instant) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(Instant.parse(instant).toEpochMilli());
        return calendar;
    }

    private String nextRunAt(RecurrencePattern pattern, String currentTime) {
        now = Instant.parse(currentTime).toEpochMilli();
        return pattern.getNextRunTime().toInstant().toString();
    }

    @Test
    public void dailyWithAPeriodOfThirtyDaysRunsEveryThirtyDays() {
        RecurrencePattern everyThirtyDays = factory.getDailyPattern(30, at0930, "job");
        assertEquals("2024-02-08T09:30:00Z", nextRunAt(everyThirtyDays, "2024-01-10T12:00:00Z"));
    }

    @Test
    public void weeklyRunsOnTheConfiguredDaysOfEveryPeriod() {
        RecurrencePattern weekly = factory.getWeeklyPattern(1, EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY), at0930, "job");
        // From the Tuesday before the reference day, Wednesday at 09:30 is the next configured
        // slot. From the reference Wednesday at 12:00 that slot has passed, so the Monday five
        // days later comes next.
        assertEquals("2024-01-10T09:30:00Z", nextRunAt(weekly, "2024-01-09T10:00:00Z"));
        assertEquals("2024-01-15T09:30:00Z", nextRunAt(weekly, "2024-01-10T12:00:00Z"));

        RecurrencePattern fortnightly = factory.getWeeklyPattern(2, EnumSet.of(DayOfWeek.MONDAY), at0930, "job");
        // With period 2, the Monday after the reference week is a run week. Asking from that
        // Monday at 12:00 skips the following Monday and lands two weeks on.
        assertEquals("2024-01-15T09:30:00Z", nextRunAt(fortnightly, "2024-01-10T12:00:00Z"));
        assertEquals("2024-01-29T09:30:00Z", nextRunAt(fortnightly, "2024-01-15T12:00:00Z"));
    }

    @Test
    public void fortnightlyKeepsItsWeeksAfterTheChangeToWinterTime() {
        // This factory uses a summer reference instant, and the job runs at 01:30 in a zone that
        // leaves daylight saving time in the autumn. The test checks that the two-week rhythm
        // still holds after the change and that 01:30 local becomes 00:30 UTC under the winter
        // offset.
        RecurrencePattern fortnightly = new RecurrencePatternFactoryImpl(() -> calendar("2024-07-10T12:00:00Z"), new Timer() {
            @Override
            public long now() {
                return RecurrencePatternTest.this.now;
            }
        }).getWeeklyPattern(2, EnumSet.of(DayOfWeek.MONDAY), new TimeOfDay(1, 30, "Europe/Amsterdam"), "job");
        assertEquals("2024-11-18T00:30:00Z", nextRunAt(fortnightly, "2024-11-05T12:00:00Z"));
    }

    @Test
    public void monthlyAndYearlyRunOnTheirDayOfTheMonth() {
        RecurrencePattern secondTuesday = factory.getMonthlyPattern(1, DayPrefix.SECOND, DayOfWeek.TUESDAY, at0930, "job");
        // At the reference time the month's second Tuesday has passed, so the run moves to the
        // second Tuesday of the next month.
        assertEquals("2024-02-13T09:30:00Z", nextRunAt(secondTuesday, "2024-01-10T12:00:00Z"));

        RecurrencePattern everyOtherMonth = factory.getMonthlyPattern(2, DayPrefix.SECOND, DayOfWeek.TUESDAY, at0930, "job");
        // Interval 2 skips the next month, so the run lands on the second Tuesday two months on.
        assertEquals("2024-03-12T09:30:00Z", nextRunAt(everyOtherMonth, "2024-01-10T12:00:00Z"));

        RecurrencePattern lastWeekday = factory.getMonthlyPattern(1, DayPrefix.LAST, DayRepresentationMode.WEEKDAY, at0930, "job");
        // LAST with WEEKDAY picks the month's last weekday. In this month the 31st is a Sunday and
        // the 30th a Saturday, so the run is on Friday the 29th.
        assertEquals("2024-03-29T09:30:00Z", nextRunAt(lastWeekday, "2024-03-01T00:00:00Z"));

        RecurrencePattern day31 = factory.getMonthlyPattern(1, 31, at0930, "job");
        // Day 31 in a month of only 29 days falls back to that month's last day, the 29th.
        assertEquals("2024-02-29T09:30:00Z", nextRunAt(day31, "2024-02-01T00:00:00Z"));

        RecurrencePattern yearly = factory.getYearlyPattern(DayPrefix.FIRST, DayOfWeek.MONDAY,
                com.lanritec.platform.executor.jobscheduler.pattern.Month.JANUARY, at0930, "job");
        // The first Monday of January has passed at the reference time, so the yearly run moves to
        // the first Monday of the next January.
        assertEquals("2025-01-06T09:30:00Z", nextRunAt(yearly, "2024-01-10T12:00:00Z"));
    }
}
