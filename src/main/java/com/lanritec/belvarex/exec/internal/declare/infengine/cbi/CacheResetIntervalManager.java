/*
 * A holder of one process-wide setting kept as a string, in a class that cannot be instantiated.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

/**
 * Holds the interval, in milliseconds, after which a declarative cache manager resets its caches
 * once setNextInvalidationTimeStamp has armed a deadline. Blank until an interval is configured,
 * which the managers read as zero (reset at the next check).
 */
public final class CacheResetIntervalManager
{
    /**
     * Volatile, so a write from one thread is visible to reads in other threads; public and
     * non-final, so any code may replace it.
     */
    public static volatile String CACHE_RESET_INTERVAL = "";

    private CacheResetIntervalManager()
    {
    }
}
