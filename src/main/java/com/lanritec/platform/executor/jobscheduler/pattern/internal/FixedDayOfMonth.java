/*
 * Stores a validated day number and returns it for each month, capped at that month's length.
 */
package com.lanritec.platform.executor.jobscheduler.pattern.internal;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A day of the month by its number; in a month too short for it, the month's last day.
 */
class FixedDayOfMonth implements DayOfRecurrence {

    private final int dayOfMonth;

    FixedDayOfMonth(final int dayOfMonth) {
        // Rejected with IllegalArgumentException before any month is known.
        if (dayOfMonth < 1 || dayOfMonth > 31) {
            throw new IllegalArgumentException("Day of month must be between 1 and 31: " + dayOfMonth);
        }
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public int getDay(final int year, final int month) {
        // The month is zero-based; day 31 in April 2023 gives min(31, 30) = 30, and day 29 in
        // February 2023 gives 28.
        return Math.min(dayOfMonth, new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    @Override
    public String toString() {
        return "day " + dayOfMonth;
    }
}
