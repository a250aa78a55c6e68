/*
 * Nanosecond elapsed-time counter that also reports its tick frequency and its digits of
 * precision.
 */
package com.lanritec.belvarex.exec.external.timers;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface NanoTimer {
	public static final String VERSION = ModuleVersion.register("$Id: NanoTimer.java 69724 2013-09-24 19:19:02Z PaulKinsky $");
    long nanoTime();

    long getFrequency();

    int getPrecision();
}
