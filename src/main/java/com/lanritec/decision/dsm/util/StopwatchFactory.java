/*
 * Hands out a new GuavaStopwatch on every get, so each action timed through a WatchFactory gets
 * its own watch rather than a shared one.
 */
package com.lanritec.decision.dsm.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Creates guava watch stopwatches.
 */
public class StopwatchFactory implements WatchFactory {

    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: StopwatchFactory.java 0 2019-10-10 14:59:40Z - $");

    @Override
    public Watch get() {
        return new GuavaStopwatch();
    }

}
