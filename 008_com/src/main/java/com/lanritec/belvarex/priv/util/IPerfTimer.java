/*
 * Timer contract covering three measures: wall clock, process CPU and thread CPU. Each measure
 * offers raw ticks, a ticks-per-second rate, an accuracy, a value in seconds and a formatted
 * string. Process and thread CPU are also split into user and system parts. start, stop and clear
 * control the timer.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * An interface for a performance timer.
 * </p>
 */
public interface IPerfTimer
{
    static final String VERSION = ModuleVersion.register("$Id: IPerfTimer.java 28678 2012-06-04 11:27:29Z RobinHale $");

    public void clear();

    /**
     * The emptyIfZero argument is passed to every format method.
     */
    public String formatProcessCPU(boolean emptyIfZero);

    public String formatProcessCPUSystem(boolean emptyIfZero);

    public String formatProcessCPUUser(boolean emptyIfZero);

    public String formatThreadCPU(boolean emptyIfZero);

    public String formatThreadCPUSystem(boolean emptyIfZero);

    public String formatThreadCPUUser(boolean emptyIfZero);

    public String formatWall(boolean emptyIfZero);

    public long getProcessCPUAccuracy();

    public double getProcessCPUSeconds();

    public double getProcessCPUSystemSeconds();

    public long getProcessCPUSystemTicks();

    public long getProcessCPUTicks();

    /**
     * The ticks-per-second rate gives the unit of the matching tick counts.
     */
    public long getProcessCPUTicksPerSecond();

    public double getProcessCPUUserSeconds();

    public long getProcessCPUUserTicks();

    public long getThreadCPUAccuracy();

    public double getThreadCPUSeconds();

    public double getThreadCPUSystemSeconds();

    public long getThreadCPUSystemTicks();

    public long getThreadCPUTicks();

    public long getThreadCPUTicksPerSecond();

    public double getThreadCPUUserSeconds();

    public long getThreadCPUUserTicks();

    public long getWallAccuracy();

    public double getWallSeconds();

    public long getWallTicks();

    public long getWallTicksPerSecond();

    public void start();

    public void stop();

}
