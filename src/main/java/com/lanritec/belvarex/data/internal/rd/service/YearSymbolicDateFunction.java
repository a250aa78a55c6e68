/*
 * Computes a year boundary: shift by a year count chosen by startPeriod, move to 1 January, and
 * when dateFormat is set for an end date, step back a day to 31 December of the year before. With
 * diffWhenNotStartPeriod 1 and dateFormat true, any day gives 1 January of the next year, then 31
 * December of its own year.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Calendar;

class YearSymbolicDateFunction implements SymbolicDateFunction {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final int diffForStartPeriod;
    private final int diffWhenNotStartPeriod;

    YearSymbolicDateFunction(int diffForStartPeriod, int diffWhenNotStartPeriod) {
        this.diffForStartPeriod = diffForStartPeriod;
        this.diffWhenNotStartPeriod = diffWhenNotStartPeriod;
    }

    @Override
    public Calendar apply(Calendar now, boolean startPeriod, boolean dateFormat) {
        Calendar date = (Calendar) now.clone();
        // The year shift runs before month and day are reset, so clamping 29 February to 28
        // February does not affect the result.
        date.add(Calendar.YEAR, resolveOffset(startPeriod));
        // Month 0 is January in Calendar numbering.
        date.set(Calendar.MONTH, 0);
        date.set(Calendar.DAY_OF_MONTH, 1);
        if (dateFormat && !startPeriod) {
            date.add(Calendar.DAY_OF_MONTH, -1);
        }
        return date;
    }

    private int resolveOffset(boolean startPeriod) {
        return startPeriod ? diffForStartPeriod : diffWhenNotStartPeriod;
    }
}
