package com.lanritec.decision.dsm.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.TimeUnit;

/**
 * Time span observer.
 */
public interface Watch {

    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: Watch.java 0 2019-10-10 14:59:40Z - $");

    /**
     * Starts watch.
     * @return this instance
     */
    public Watch start();

    /**
     * Stops watch.
     * @return this instance
     */
    public Watch stop();

    /**
     * Checks whether watch is running.
     * @return true if running
     */
    public boolean isRunning();

    /**
     * Reset watch.
     * @return this instance
     */
    public Watch reset();

    /**
     * Provides elapsed time since watch was started. If watch is stopped returns time between stop and start of this watch.
     * @param timeUnit defines time unit
     * @return time between start and stop/now
     */
    public long elapsed(TimeUnit timeUnit);

}
