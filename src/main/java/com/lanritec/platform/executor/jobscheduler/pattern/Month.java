/*
 * Wraps the zero-based java.util.Calendar month constants so patterns can carry a typed month and
 * convert it back.
 */
package com.lanritec.platform.executor.jobscheduler.pattern;

import java.util.Calendar;

public enum Month {
    JANUARY(Calendar.JANUARY),
    FEBRUARY(Calendar.FEBRUARY),
    MARCH(Calendar.MARCH),
    APRIL(Calendar.APRIL),
    MAY(Calendar.MAY),
    JUNE(Calendar.JUNE),
    JULY(Calendar.JULY),
    AUGUST(Calendar.AUGUST),
    SEPETEMBER(Calendar.SEPTEMBER),
    OCTOBER(Calendar.OCTOBER),
    NOVEMBER(Calendar.NOVEMBER),
    DECEMBER(Calendar.DECEMBER);

    private int calendarMonth;

    private Month(final int month) {
        calendarMonth = month;
    }

    public int get() {
        return calendarMonth;
    }

    /**
     * Reverse lookup from a Calendar month number, e.g. Calendar.MARCH (2) gives MARCH; a value
     * outside 0 to 11 gives null.
     */
    public static Month get(int month) {
        for (final Month m : Month.values()) {
            if (m.get() == month) {
                return m;
            }
        }
        return null;
    }
}
