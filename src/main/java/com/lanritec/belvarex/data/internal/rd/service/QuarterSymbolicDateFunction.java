/*
 * Computes a quarter boundary: find the first month of the current quarter, add a month offset
 * chosen by startPeriod, go to day 1, and when dateFormat is set for an end date, step back a day
 * so the result is the last day of the preceding month.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Calendar;

class QuarterSymbolicDateFunction implements SymbolicDateFunction {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final int diffForStartPeriod;
    private final int diffWhenNotStartPeriod;

    QuarterSymbolicDateFunction(int diffForStartPeriod, int diffWhenNotStartPeriod) {
        this.diffForStartPeriod = diffForStartPeriod;
        this.diffWhenNotStartPeriod = diffWhenNotStartPeriod;
    }

    @Override
    public Calendar apply(Calendar now, boolean startPeriod, boolean dateFormat) {
        Calendar date = (Calendar) now.clone();
        // The month is set, not added, so the offset is relative to the quarter start; on a
        // lenient calendar a value above 11 rolls into the next year.
        date.set(Calendar.MONTH, resolveOffset(now, startPeriod));
        date.set(Calendar.DAY_OF_MONTH, 1);
        if (dateFormat && !startPeriod) {
           date.add(Calendar.DAY_OF_MONTH, -1);
        }
        return date;
    }

    private int resolveOffset(Calendar now, boolean startPeriod) {
        // Integer division rounds down to the quarter's first month: May (4) gives 4 / 3 * 3 = 3,
        // April. With diffWhenNotStartPeriod 3 and dateFormat true this becomes 1 July and then 30
        // June.
        int quarter = now.get(Calendar.MONTH) / 3 * 3;
        return startPeriod ? quarter + diffForStartPeriod : quarter + diffWhenNotStartPeriod;
    }
}
