/*
 * Computes, for a year and a zero-based Calendar month, the day number of the chosen weekday
 * occurrence by arithmetic on the weekday of the month's first or last day, with no loop.
 */
package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import com.lanritec.platform.executor.jobscheduler.pattern.DayOfWeek;
import com.lanritec.platform.executor.jobscheduler.pattern.DayPrefix;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The first, second, third, fourth or last given day of the week of a month, e.g. the second
 * Tuesday.
 */
class DayOfWeekMode implements DayOfRecurrence {

    private final DayPrefix prefix;
    private final DayOfWeek dayOfWeek;

    DayOfWeekMode(final DayPrefix prefix, final DayOfWeek dayOfWeek) {
        this.prefix = prefix;
        this.dayOfWeek = dayOfWeek;
    }

    @Override
    public int getDay(final int year, final int month) {
        final Calendar day = new GregorianCalendar(year, month, 1);
        final int lastDay = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (prefix == DayPrefix.LAST) {
            day.set(Calendar.DAY_OF_MONTH, lastDay);
            // Steps back from the last day to the target weekday; the +7 keeps the remainder
            // non-negative. January 2024 ends on a Wednesday (4), so the last Monday (2) is 31 - 2
            // = 29.
            final int back = (day.get(Calendar.DAY_OF_WEEK) - dayOfWeek.get() + 7) % 7;
            return lastDay - back;
        }
        // January 2024 starts on a Monday (2), so the first Tuesday (3) is 1 + 1 = 2, and with an
        // alias of 2 the second Tuesday is 2 + 7 = 9.
        final int first = 1 + (dayOfWeek.get() - day.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        return first + 7 * (prefix.getAlias() - 1);
    }

    @Override
    public String toString() {
        return prefix + " " + dayOfWeek;
    }
}
