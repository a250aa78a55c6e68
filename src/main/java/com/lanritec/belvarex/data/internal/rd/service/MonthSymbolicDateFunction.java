/*
 * Computes a month boundary from a given date: shift by a month count chosen by startPeriod, go to
 * day 1, and when dateFormat is set for an end date, step back a day. With diffWhenNotStartPeriod
 * 1 and dateFormat true, mid-March moves to mid-April, then 1 April, then 31 March.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Calendar;

class MonthSymbolicDateFunction implements SymbolicDateFunction {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final int diffForStartPeriod;
    private final int diffWhenNotStartPeriod;

    public MonthSymbolicDateFunction(int diffForStartPeriod, int diffWhenNotStartPeriod) {
        this.diffForStartPeriod = diffForStartPeriod;
        this.diffWhenNotStartPeriod = diffWhenNotStartPeriod;
    }

    @Override
    public Calendar apply(Calendar now, boolean startPeriod, boolean dateFormat) {
        // Working on a clone leaves the caller's calendar unchanged.
        Calendar date = (Calendar) now.clone();
        // Month clamping from the shift (31 January plus one month lands in late February) does
        // not matter, since the day is reset to 1 next.
        date.add(Calendar.MONTH, resolveDiff(startPeriod));
        date.set(Calendar.DAY_OF_MONTH, 1);
        if (dateFormat && !startPeriod) {
            date.add(Calendar.DAY_OF_MONTH, -1);
        }
        return date;
    }

    private int resolveDiff(boolean startPeriod) {
        return startPeriod ? diffForStartPeriod : diffWhenNotStartPeriod;
    }
}
