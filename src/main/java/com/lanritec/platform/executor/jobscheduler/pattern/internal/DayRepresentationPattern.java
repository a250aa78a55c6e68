/*
 * Finds the chosen occurrence by listing, in order, every day of the zero-based month that fits
 * the mode, then indexing that list by the prefix.
 */
package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.platform.executor.jobscheduler.pattern.DayPrefix;
import com.lanritec.platform.executor.jobscheduler.pattern.DayRepresentationMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The first, second, third, fourth or last day, weekday (Monday to Friday) or weekend day of a
 * month.
 */
class DayRepresentationPattern implements DayOfRecurrence {

    private final DayPrefix prefix;
    private final DayRepresentationMode mode;

    DayRepresentationPattern(final DayPrefix prefix, final DayRepresentationMode mode) {
        this.prefix = prefix;
        this.mode = mode;
    }

    @Override
    public int getDay(final int year, final int month) {
        final Calendar day = new GregorianCalendar(year, month, 1);
        final int lastDay = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        final List<Integer> matchingDays = new ArrayList<>();
        // One calendar is reused and moved day by day, so the list ends up ascending. It is never
        // empty, because every month has at least 28 days and so contains every weekday.
        for (int dayOfMonth = 1; dayOfMonth <= lastDay; dayOfMonth++) {
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if (matches(day.get(Calendar.DAY_OF_WEEK))) {
                matchingDays.add(dayOfMonth);
            }
        }
        if (prefix == DayPrefix.LAST) {
            return matchingDays.get(matchingDays.size() - 1);
        }
        // June 2024 starts on a Saturday, so its weekend days run 1, 2, 8, 9 and an alias of 2
        // gives the 2nd; its first weekday is the 3rd.
        return matchingDays.get(prefix.getAlias() - 1);
    }

    private boolean matches(final int dayOfWeek) {
        final boolean weekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
        switch (mode) {
            case WEEKDAY:
                return !weekend;
            case WEEKEND_DAY:
                return weekend;
            // Any mode other than weekday or weekend day, such as DAY, accepts every day.
            default:
                return true;
        }
    }

    @Override
    public String toString() {
        return prefix + " " + mode;
    }
}
