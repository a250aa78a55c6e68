/*
 * Computes a week-relative date: move to the first day of the current week as the calendar defines
 * it, then add a day offset. startPeriod picks one offset; otherwise dateFormat picks between two
 * more, and unlike the month, quarter and year functions there is no separate step back a day.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Calendar;

class WeekSymbolicDateFunction implements SymbolicDateFunction {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final int diffForStartPeriod;
    private final int diffWhenNotSPAndDF;
    private final int diffWhenNotSPAndNotDF;

    WeekSymbolicDateFunction(int diffForStartPeriod, int diffWhenNotSPAndDF, int diffWhenNotSPAndNotDF) {
        this.diffForStartPeriod = diffForStartPeriod;
        this.diffWhenNotSPAndDF = diffWhenNotSPAndDF;
        this.diffWhenNotSPAndNotDF = diffWhenNotSPAndNotDF;
    }

    @Override
    public java.util.Calendar apply(java.util.Calendar now, boolean startPeriod, boolean dateFormat) {
        java.util.Calendar date = (java.util.Calendar) now.clone();
        // Uses the calendar's own first day of week, so the result depends on its locale settings.
        date.set(java.util.Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
        // With a Sunday-first calendar and an offset of 6, Wednesday the 10th moves to Sunday the
        // 7th, then Saturday the 13th.
        date.add(java.util.Calendar.DAY_OF_MONTH, resolveOffset(startPeriod, dateFormat));
        return date;
    }

    private int resolveOffset(boolean startPeriod, boolean dateFormat) {
        if (startPeriod) {
            return diffForStartPeriod;
        }
        return dateFormat ? diffWhenNotSPAndDF : diffWhenNotSPAndNotDF;
    }
}
