/*
 * Converts between day labels, enum constants and Calendar day numbers: schedule parsing resolves
 * labels with getNameFromAlias, and recurrence code compares get() with Calendar.DAY_OF_WEEK.
 */
package com.lanritec.platform.executor.jobscheduler.pattern;

import java.util.Calendar;

/**
 * A day of the week, numbered as {@link Calendar#DAY_OF_WEEK} numbers it and declared in that
 * order (Sunday first), so that a sorted set of days iterates them through the week.
 */
public enum DayOfWeek {
    SUNDAY(Calendar.SUNDAY),
    MONDAY(Calendar.MONDAY),
    TUESDAY(Calendar.TUESDAY),
    WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY),
    FRIDAY(Calendar.FRIDAY),
    SATURDAY(Calendar.SATURDAY);

    private final int calendarDay;

    DayOfWeek(final int calendarDay) {
        this.calendarDay = calendarDay;
    }

    /**
     * @return the day as a {@link Calendar#DAY_OF_WEEK} number
     */
    public int get() {
        return calendarDay;
    }

    /**
     * Linear search over the seven constants; a number outside Calendar's 1 (Sunday) to 7
     * (Saturday) gives null, which callers must check.
     */
    public static DayOfWeek get(final int calendarDay) {
        for (final DayOfWeek day : values()) {
            if (day.calendarDay == calendarDay) {
                return day;
            }
        }
        return null;
    }

    /**
     * @return the name of the day that a label such as "Monday" or "Mon" names (in any case), or
     *         null when it names none
     */
    public static String getNameFromAlias(final String alias) {
        if (alias == null) {
            return null;
        }
        // Matches a full name in any case, or a prefix of at least three letters, so "wed" and
        // "Thurs" resolve while "Tu" and "Mondays" do not; a null or blank label gives null.
        final String label = alias.trim();
        for (final DayOfWeek day : values()) {
            if (day.name().equalsIgnoreCase(label) || (label.length() >= 3 && day.name().startsWith(label.toUpperCase()))) {
                return day.name();
            }
        }
        return null;
    }
}
