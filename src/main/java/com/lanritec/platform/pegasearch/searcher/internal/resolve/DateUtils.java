/*
 * Calendar helpers for symbolic date filters, each moving a date-time to the first day of a year
 * or quarter while leaving its time of day as given. The quarter helpers all start from
 * currentQuarter, so the previous and next quarters come from shifting its result by three months.
 * The temporal passed in must support the year, month-of-year and day-of-month fields, as
 * LocalDate, LocalDateTime or ZonedDateTime do.
 */
package com.lanritec.platform.pegasearch.searcher.internal.resolve;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.Month;
import java.time.temporal.ChronoField;
import java.time.temporal.IsoFields;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;

/**
 * Starts of the calendar intervals a symbolic date filter names (previous year, current quarter,
 * ...), for a date-time given at midnight.
 */
final class DateUtils {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private DateUtils() {
    }

    /**
     * @return an adjuster to January 1st of the year before
     */
    static TemporalAdjuster firstDayOfPreviousYear() {
        // The year is set first, then the month, then the day: 17 May 2024 becomes 17 May 2023,
        // then 17 January 2023, then 1 January 2023.
        return t -> t.with(ChronoField.YEAR, t.get(ChronoField.YEAR) - 1)
                .with(ChronoField.MONTH_OF_YEAR, Month.JANUARY.getValue())
                .with(TemporalAdjusters.firstDayOfMonth());
    }

    /**
     * @return the first day of the quarter the date falls in (e.g. 1 April for 17 May)
     */
    static Temporal currentQuarter(Temporal t) {
        // For 17 May the quarter is 2, so the first month is (2 - 1) * 3 + 1 = 4, April; quarters
        // 1 to 4 map to months 1, 4, 7 and 10.
        final int firstMonth = (t.get(IsoFields.QUARTER_OF_YEAR) - 1) * 3 + 1;
        return t.with(ChronoField.MONTH_OF_YEAR, firstMonth).with(TemporalAdjusters.firstDayOfMonth());
    }

    /**
     * @return the first day of the quarter before (e.g. 1 January for 17 May, 1 October of the year
     *         before for 17 February)
     */
    static Temporal previousQuarter(Temporal t) {
        // Shifting from the first of a month never has to clamp a day, so 1 January 2024 minus
        // three months is exactly 1 October 2023.
        return currentQuarter(t).minus(java.time.Period.ofMonths(3));
    }

    /**
     * @return the first day of the quarter after (e.g. 1 July for 17 May)
     */
    static Temporal nextQuarter(Temporal t) {
        // Three months on from 1 October 2023 is 1 January 2024, so the year rolls over without
        // special handling.
        return currentQuarter(t).plus(java.time.Period.ofMonths(3));
    }
}
