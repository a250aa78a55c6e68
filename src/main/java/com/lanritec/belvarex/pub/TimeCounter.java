/*
 * Bounds a polling loop by time, read from the monotonic nanosecond clock. The deadline is fixed
 * once, at construction.
 */
package com.lanritec.belvarex.pub;

import com.google.common.base.Predicate;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The predicate of a {@link PollForUpdate} that lets polling go on until a given time has passed:
 * each apply waits one poll interval (the unit, in milliseconds, never past the end of the time)
 * and answers whether the time had not yet run out. An interrupt ends the polling.
 */
public class TimeCounter implements Predicate<Long>
{
    private static final String VERSION = ModuleVersion.register("$Id: TimeCounter.java $");

    private final long mDeadlineNanos;

    /**
     * @param aWaitMillis how long polling may go on, in milliseconds from now
     */
    public TimeCounter(long aWaitMillis)
    {
        // Negative waits count as zero, so such a counter answers false on its first apply; 250 ms
        // gives a deadline 250,000,000 ns ahead.
        mDeadlineNanos = System.nanoTime() + Math.max(0L, aWaitMillis) * 1000000L;
    }

    @Override
    public boolean apply(Long aUnitMillis)
    {
        // Whole milliseconds left, truncated, so under 1 ms left counts as expired.
        long remainingMillis = (mDeadlineNanos - System.nanoTime()) / 1000000L;
        if (remainingMillis <= 0) {
            return false;
        }
        // A null unit sleeps out all the remaining time; a negative unit becomes 0, so the call
        // returns true without sleeping.
        long unit = aUnitMillis == null ? remainingMillis : Math.max(0L, aUnitMillis.longValue());
        try {
            Thread.sleep(Math.min(unit, remainingMillis));
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before ending the polling.
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }
}
