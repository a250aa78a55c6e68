package com.lanritec.belvarex.priv.usagevalidation;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Abstraction of a component that collecting usage data can send progress notifications to.
 */
public interface ProgressEmitter
{
    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
    /**
     * The version string is registered once, when the interface's constants are first initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ProgressEmitter.java 0 2019-10-10 14:59:52Z - $");

    /**
     * Update the collector progress with the number of new rows that has been collected.
     * @param rowsCollected Delta value of number of rows collected,
     */
    public void updateProgress(int rowsCollected);

    /**
     * Provides progress notification rate.
     * @return Integer multiplier what drives when progress notifications are sent.  An integration
     *         multiplier of 5 drives a notification event for every 5 rows processed.
     */
    public int getProgressInterval();
}
