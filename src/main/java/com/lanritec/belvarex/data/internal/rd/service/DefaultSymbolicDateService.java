/*
 * Turns a symbolic date name into a Calendar bound. getDate resolves the text through the
 * validations service and builds a calendar for today at midnight in the chosen zone and locale.
 * It passes that calendar, with the from/to and time-zone flags, to the function FUNCTIONS holds
 * for the symbol. The static block fills FUNCTIONS once at class load, and a symbol with no entry
 * yields no date.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.data.external.service.SymbolicDateService;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.datastore.query.model.SymbolicDate;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

/**
 * Start and end of a symbolic date period ("Last Month", "Next 7 Days", ...) counted from
 * midnight of today. The start is the first day of the period; the end is the day after the
 * period, or with useLocalTimeZone (date values) its last day, inclusive. Weeks start on the
 * requestor locale's first weekday. With useLocalTimeZone the requestor's time zone decides what
 * today is, otherwise the server's.
 */
class DefaultSymbolicDateService implements SymbolicDateService {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * EnumMap keyed by symbol; it is filled only in the static block and only read afterwards.
     */
    private static final Map<SymbolicDate, SymbolicDateFunction> FUNCTIONS = new EnumMap<>(SymbolicDate.class);

    static {
        // Day offsets from today, read as first day, last day and the day after. LAST_7_DAYS (-7,
        // -1, 0) runs from seven days ago through yesterday and ends at today's midnight; TODAY
        // (0, 0, 1) covers today alone.
        FUNCTIONS.put(SymbolicDate.YESTERDAY, new DaySymbolicDateFunction(-1, -1, 0));
        FUNCTIONS.put(SymbolicDate.TODAY, new DaySymbolicDateFunction(0, 0, 1));
        FUNCTIONS.put(SymbolicDate.TOMORROW, new DaySymbolicDateFunction(1, 1, 2));
        FUNCTIONS.put(SymbolicDate.TODAY_AND_TOMORROW, new DaySymbolicDateFunction(0, 1, 2));
        FUNCTIONS.put(SymbolicDate.TODAY_AND_YESTERDAY, new DaySymbolicDateFunction(-1, 0, 1));
        FUNCTIONS.put(SymbolicDate.LAST_7_DAYS, new DaySymbolicDateFunction(-7, -1, 0));
        FUNCTIONS.put(SymbolicDate.LAST_30_DAYS, new DaySymbolicDateFunction(-30, -1, 0));
        FUNCTIONS.put(SymbolicDate.LAST_60_DAYS, new DaySymbolicDateFunction(-60, -1, 0));
        FUNCTIONS.put(SymbolicDate.LAST_90_DAYS, new DaySymbolicDateFunction(-90, -1, 0));
        FUNCTIONS.put(SymbolicDate.LAST_120_DAYS, new DaySymbolicDateFunction(-120, -1, 0));
        FUNCTIONS.put(SymbolicDate.NEXT_7_DAYS, new DaySymbolicDateFunction(1, 7, 8));
        FUNCTIONS.put(SymbolicDate.NEXT_30_DAYS, new DaySymbolicDateFunction(1, 30, 31));
        FUNCTIONS.put(SymbolicDate.NEXT_60_DAYS, new DaySymbolicDateFunction(1, 60, 61));
        FUNCTIONS.put(SymbolicDate.NEXT_90_DAYS, new DaySymbolicDateFunction(1, 90, 91));
        FUNCTIONS.put(SymbolicDate.NEXT_120_DAYS, new DaySymbolicDateFunction(1, 120, 121));

        // Week offsets count days from the first day of the current week: PREVIOUS_WEEK spans days
        // -7 to -1 of it, CURRENT_AND_NEXT_WEEK days 0 to 13.
        FUNCTIONS.put(SymbolicDate.PREVIOUS_WEEK, new WeekSymbolicDateFunction(-7, -1, 0));
        FUNCTIONS.put(SymbolicDate.CURRENT_AND_PREVIOUS_WEEK, new WeekSymbolicDateFunction(-7, 6, 7));
        FUNCTIONS.put(SymbolicDate.CURRENT_WEEK, new WeekSymbolicDateFunction(0, 6, 7));
        FUNCTIONS.put(SymbolicDate.NEXT_WEEK, new WeekSymbolicDateFunction(7, 13, 14));
        FUNCTIONS.put(SymbolicDate.CURRENT_AND_NEXT_WEEK, new WeekSymbolicDateFunction(0, 13, 14));

        // Month functions take a start and an exclusive end in whole months from the current
        // month: PREVIOUS_MONTH is -1 to 0, CURRENT_AND_PREVIOUS_MONTH is -1 to 1.
        FUNCTIONS.put(SymbolicDate.PREVIOUS_MONTH, new MonthSymbolicDateFunction(-1, 0));
        FUNCTIONS.put(SymbolicDate.CURRENT_MONTH, new MonthSymbolicDateFunction(0, 1));
        FUNCTIONS.put(SymbolicDate.NEXT_MONTH, new MonthSymbolicDateFunction(1, 2));
        FUNCTIONS.put(SymbolicDate.CURRENT_AND_NEXT_MONTH, new MonthSymbolicDateFunction(0, 2));
        FUNCTIONS.put(SymbolicDate.CURRENT_AND_PREVIOUS_MONTH, new MonthSymbolicDateFunction(-1, 1));

        // Quarter offsets are in months, in steps of three: NEXT_QUARTER runs from 3 to 6 months
        // past the current quarter's start.
        FUNCTIONS.put(SymbolicDate.PREVIOUS_QUARTER, new QuarterSymbolicDateFunction(-3, 0));
        FUNCTIONS.put(SymbolicDate.CURRENT_QUARTER, new QuarterSymbolicDateFunction(0, 3));
        FUNCTIONS.put(SymbolicDate.NEXT_QUARTER, new QuarterSymbolicDateFunction(3, 6));
        FUNCTIONS.put(SymbolicDate.CURRENT_AND_NEXT_QUARTER, new QuarterSymbolicDateFunction(0, 6));
        FUNCTIONS.put(SymbolicDate.CURRENT_AND_PREVIOUS_QUARTER, new QuarterSymbolicDateFunction(-3, 3));

        // Year offsets from the current year: TWO_YEARS_AGO (-2, -1) is the single year before
        // last, PREVIOUS_TWO_YEARS (-2, 0) the two years before this one.
        FUNCTIONS.put(SymbolicDate.PREVIOUS_YEAR, new YearSymbolicDateFunction(-1, 0));
        FUNCTIONS.put(SymbolicDate.CURRENT_YEAR, new YearSymbolicDateFunction(0, 1));
        FUNCTIONS.put(SymbolicDate.NEXT_YEAR, new YearSymbolicDateFunction(1, 2));
        FUNCTIONS.put(SymbolicDate.CURRENT_AND_NEXT_YEAR, new YearSymbolicDateFunction(0, 2));
        FUNCTIONS.put(SymbolicDate.CURRENT_AND_PREVIOUS_YEAR, new YearSymbolicDateFunction(-1, 1));
        FUNCTIONS.put(SymbolicDate.CURRENT_AND_PREVIOUS_TWO_YEARS, new YearSymbolicDateFunction(-2, 1));
        FUNCTIONS.put(SymbolicDate.PREVIOUS_TWO_YEARS, new YearSymbolicDateFunction(-2, 0));
        FUNCTIONS.put(SymbolicDate.TWO_YEARS_AGO, new YearSymbolicDateFunction(-2, -1));
    }

    @Override
    public Optional<Calendar> getDate(PRThread requestor, String value, boolean isFromValue, boolean useLocalTimeZone) {
        if (value == null) {
            return Optional.empty();
        }
        // Text that is not a symbolic reference, or a symbol without an entry in FUNCTIONS, yields
        // an empty result rather than an error.
        Optional<SymbolicDate> symbolic = Services.getDefaultValidationsService().toSymbolicReference(value);
        if (!symbolic.isPresent() || !FUNCTIONS.containsKey(symbolic.get())) {
            return Optional.empty();
        }
        // The requestor's zone is used only with useLocalTimeZone; a missing or blank zone name
        // falls back to the server default.
        String timeZone = useLocalTimeZone && requestor != null ? requestor.getTimeZoneName() : null;
        TimeZone zone = (timeZone == null || timeZone.trim().isEmpty()) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone.trim());
        String locale = requestor == null ? null : requestor.getLocaleName(0);
        // The locale sets the calendar's first day of the week, which week periods start from.
        Calendar now = Calendar.getInstance(zone, PRDateFormat.getLocale(0, locale));
        // Clearing the time fields pins the calendar to midnight, so every offset lands on a day
        // boundary.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return Optional.of(FUNCTIONS.get(symbolic.get()).apply(now, isFromValue, useLocalTimeZone));
    }
}
