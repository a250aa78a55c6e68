/*
 * Maps each symbolic interval name to a start function and a length. findStart moves the input to
 * midnight of its day and then applies the constant's function. findEnd adds the length to that
 * start. The input needs a time of day, such as a ZonedDateTime; an Instant fails on
 * with(LocalTime.MIDNIGHT).
 */
package com.lanritec.platform.pegasearch.searcher.internal.resolve;

import com.lanritec.platform.search.toolset.FastEnumLookup;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.Period;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalAmount;
import java.util.function.Function;

/**
 * Representation of all possible symbolic time intervals which can be resolved to {@code Instant} by PegaSearch query DSL.
 */
public enum SymbolicInterval {

    /**
     * Starts at today's midnight minus one day and lasts one day, so a run at any hour covers the
     * whole previous day.
     */
    YESTERDAY("yesterday", t -> t.minus(Duration.ofDays(1)), Duration.ofDays(1)),

    TODAY("today",  t -> t, Duration.ofDays(1)),

    TOMORROW("tomorrow", t -> t.plus(Duration.ofDays(1)), Duration.ofDays(1)),

    PREVIOUS_YEAR("previousyear", t -> t.with(DateUtils.firstDayOfPreviousYear()), Period.ofYears(1)),

    CURRENT_YEAR("currentyear",t -> t.with(TemporalAdjusters.firstDayOfYear()), Period.ofYears(1)),

    NEXT_YEAR("nextyear",t -> t.with(TemporalAdjusters.firstDayOfNextYear()), Period.ofYears(1)),

    /**
     * Starts on the first day of the current year and spans two years, so it ends where next year
     * ends.
     */
    CURRENT_AND_NEXT_YEAR("currentandnextyear", t -> t.with(TemporalAdjusters.firstDayOfYear()), Period.ofYears(2)),

    CURRENT_AND_PREVIOUS_YEAR("currentandpreviousyear", t -> t.with(DateUtils.firstDayOfPreviousYear()), Period.ofYears(2)),

    /**
     * The first day of this year moved back two years. With three years of length this covers the
     * two previous years plus the current one. PREVIOUS_2_YEARS uses the same start with two years
     * and stops where this year begins. TWO_YEARS_AGO keeps only the first of those years.
     */
    CURRENT_AND_PREVIOUS_2_YEARS("currentandprevious2years", t -> t.with(TemporalAdjusters.firstDayOfYear()).minus(Period.ofYears(2)), Period.ofYears(3)),

    PREVIOUS_2_YEARS("previous2years", t -> t.with(TemporalAdjusters.firstDayOfYear()).minus(Period.ofYears(2)), Period.ofYears(2)),

    TWO_YEARS_AGO("2yearsago", t -> t.with(TemporalAdjusters.firstDayOfYear()).minus(Period.ofYears(2)), Period.ofYears(1)),

    /*

    Weeks always begin on Sundays

     */

    PREVIOUS_WEEK("previousweek", t -> t.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).minus(Duration.ofDays(7)),
            Duration.ofDays(7)),

    /**
     * previousOrSame leaves a Sunday unchanged. On a Wednesday the week runs seven days from the
     * preceding Sunday midnight; on a Sunday it starts that same day.
     */
    CURRENT_WEEK("currentweek", t -> t.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)),
                 Duration.ofDays(7)),

    NEXT_WEEK("nextweek", t -> t.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).plus(Duration.ofDays(7)),
            Duration.ofDays(7)),

    /**
     * It goes back 119 days, not 120, so that today stays inside the window. The start is midnight
     * 119 days ago, and the end, 120 days later, is the midnight after today. The other LAST_
     * constants follow the same n-1 rule.
     */
    LAST_120_DAYS("last120days",t -> t.minus(Period.ofDays(119)), Period.ofDays(120)),

    LAST_90_DAYS("last90days",t -> t.minus(Period.ofDays(89)), Period.ofDays(90)),

    LAST_60_DAYS("last60days",t -> t.minus(Period.ofDays(59)), Period.ofDays(60)),

    LAST_30_DAYS("last30days",t -> t.minus(Period.ofDays(29)), Period.ofDays(30)),

    LAST_7_DAYS("last7days",t -> t.minus(Period.ofDays(6)), Period.ofDays(7)),

    /**
     * Starts at today's midnight, so today counts as the first of the 120 days.
     */
    NEXT_120_DAYS("next120days",t -> t, Period.ofDays(120)),

    NEXT_90_DAYS("next90days",t -> t, Period.ofDays(90)),

    NEXT_60_DAYS("next60days",t -> t, Period.ofDays(60)),

    NEXT_30_DAYS("next30days",t -> t, Period.ofDays(30)),

    NEXT_7_DAYS("next7days",t -> t, Period.ofDays(7)),

    PREVIOUS_MONTH("previousmonth",t -> t.with(TemporalAdjusters.firstDayOfMonth()).minus(Period.ofMonths(1)),
            Period.ofMonths(1)),

    CURRENT_MONTH("currentmonth",t -> t.with(TemporalAdjusters.firstDayOfMonth()),
            Period.ofMonths(1)),

    NEXT_MONTH("nextmonth",t -> t.with(TemporalAdjusters.firstDayOfNextMonth()),
            Period.ofMonths(1)),

    CURRENT_AND_NEXT_MONTH("currentandnextmonth",t -> t.with(TemporalAdjusters.firstDayOfMonth()),
            Period.ofMonths(2)),

    CURRENT_AND_PREVIOUS_MONTH("currentandpreviousmonth",t -> t.with(TemporalAdjusters.firstDayOfMonth()).minus(Period.ofMonths(1)),
            Period.ofMonths(2)),

    PREVIOUS_QUARTER("previousquarter", DateUtils::previousQuarter,
            Period.ofMonths(3)),

    CURRENT_QUARTER("currentquarter", DateUtils::currentQuarter,
            Period.ofMonths(3)),

    NEXT_QUARTER("nextquarter", DateUtils::nextQuarter,
            Period.ofMonths(3)),

    CURRENT_AND_NEXT_QUARTER("currentandnextquarter", DateUtils::currentQuarter,
            Period.ofMonths(6)),

    /**
     * Starts where PREVIOUS_QUARTER starts but spans six months instead of three.
     */
    CURRENT_AND_PREVIOUS_QUARTER("currentandpreviousquarter", DateUtils::previousQuarter,
            Period.ofMonths(6))

    ;

    /**
     * Keyed by the symbolic name field, for example "last30days", not by the constant name
     * LAST_30_DAYS.
     */
    public static final FastEnumLookup<String, SymbolicInterval> LOOKUP = new FastEnumLookup<>(SymbolicInterval.class, type -> type.name);

    /**
     * Symbolic name of resolvable interval
     */
    private final String name;

    /**
     * Function which initializes start point of interval
     */
    private final Function<Temporal, Temporal> initialize;

    /**
     * Amount which represents the size of a resolvable interval
     */
    private final TemporalAmount period;

    SymbolicInterval(final String name,
                     final Function<Temporal, Temporal> initialize,
                     final TemporalAmount period) {
        this.name = name;
        this.initialize = initialize;
        this.period = period;
    }

    /**
     * Finds beginning of the symbolic interval
     *
     * @param temporal any temporal object, for example: {@code Instant#atZone(ZoneId)}
     * @return new instance of {@link Temporal}
     */
    public Temporal findStart(final Temporal temporal) {
        // Truncating to midnight first makes every start independent of the time of day in the
        // input.
        return initialize.apply(temporal.with(LocalTime.MIDNIGHT));
    }

    /**
     * Finds ending of the symbolic interval
     *
     * @param temporal any temporal object, for example: {@code Instant#atZone(ZoneId)}
     * @return new instance of {@link Temporal}
     */
    public Temporal findEnd(final Temporal temporal) {
        // The end comes from the computed start, not from the raw input. For LAST_7_DAYS the start
        // is midnight six days back and the end is seven days after that.
        return findStart(temporal).plus(period);
    }

    /**
     * Returns symbolic name
     *
     * @return name of manipulated interval
     */
    public String getName() {
        return name;
    }

}
