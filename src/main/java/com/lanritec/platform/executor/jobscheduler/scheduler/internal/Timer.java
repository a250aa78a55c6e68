package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The <code>Timer</code> class provides the current timestamp based on System.currentTimeMillis
 * 
 * 
 */
public class Timer {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    /**
     * Wall-clock milliseconds; tests can inject a subclass to control time.
     */
    public long now() {
        return System.currentTimeMillis();
    }
}
