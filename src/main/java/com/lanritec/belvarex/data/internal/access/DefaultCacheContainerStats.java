/*
 * Keeps usage counters for one cache container in atomic fields, so threads can record hits,
 * misses, removals and kilobyte volumes without locking. Each recording method returns the
 * counter's new or current value. clearStats zeroes the activity counters, while the clear count
 * and both timestamps are changed only through their own methods. getStats copies every value into
 * a map keyed by field name.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class DefaultCacheContainerStats implements CacheContainerStats {

    private static final String VERSION = ModuleVersion.register("$Id: DefaultCacheContainerStats.java 85565 2014-03-28 17:27:13Z JaneDoe $");

    private long mDateTimeCreated;
    private AtomicLong mDateTimeCleared = new AtomicLong(0); // number of milli-seconds since 1970-01-01 00:00:00

    private AtomicInteger mCacheClearCount = new AtomicInteger(0);
    private AtomicInteger mCacheHit = new AtomicInteger(0);
    private AtomicInteger mCacheHitNotFound = new AtomicInteger(0);
    private AtomicInteger mCacheMiss = new AtomicInteger(0);
    private AtomicInteger mNotCachedMiss = new AtomicInteger(0);
    private AtomicInteger mInstancesRemoved = new AtomicInteger(0);

    private AtomicInteger mRRCacheHit = new AtomicInteger(0);
    private AtomicInteger mRRCacheHitNotFound = new AtomicInteger(0);
    private AtomicInteger mRRCacheMiss = new AtomicInteger(0);
    private AtomicInteger mRRNotCachedMiss = new AtomicInteger(0);

    private AtomicInteger mKBDiscardedOnProbation = new AtomicInteger(0);
    private AtomicInteger mKBDiscardedNotCached = new AtomicInteger(0);
    private AtomicInteger mKBReused = new AtomicInteger(0);
    private AtomicInteger mKBPutIntoCache = new AtomicInteger(0);

    private AtomicInteger mSoftReferencesClearedByGC = new AtomicInteger(0);

    /**
     * The cleared timestamp starts equal to the creation time, so both read the same until
     * resetDateTimeCleared is first called.
     */
    public DefaultCacheContainerStats()
    {
        mDateTimeCreated = System.currentTimeMillis();
        mDateTimeCleared.set(mDateTimeCreated);
    }

    /**
     * Each counter is zeroed on its own, not as one atomic step. mCacheClearCount and
     * mDateTimeCleared are left unchanged, so they still report across calls to this method.
     */
    public void clearStats()
    {
        mCacheHit.set(0);
        mCacheHitNotFound.set(0);
        mCacheMiss.set(0);
        mNotCachedMiss.set(0);
        mInstancesRemoved.set(0);

        mRRCacheHit.set(0);
        mRRCacheHitNotFound.set(0);
        mRRCacheMiss.set(0);
        mRRNotCachedMiss.set(0);

        mKBDiscardedOnProbation.set(0);
        mKBDiscardedNotCached.set(0);
        mKBReused.set(0);
        mKBPutIntoCache.set(0);

        mSoftReferencesClearedByGC.set(0);
    }

    /**
     * Returns a new map on each call, so callers can change it without touching these counters.
     * Timestamps are stored as Long and counters as Integer, each read once at the time of the
     * call.
     */
    synchronized HashMap getStats()
    {
        HashMap<String, Object> oMap = new HashMap<String, Object>();

        oMap.put("mDateTimeCreated", new Long(mDateTimeCreated));
        oMap.put("mDateTimeCleared", mDateTimeCleared.get());

        oMap.put("mCacheClearCount", mCacheClearCount.get());
        oMap.put("mCacheHit", mCacheHit.get());
        oMap.put("mCacheHitNotFound", mCacheHitNotFound.get());
        oMap.put("mCacheMiss", mCacheMiss.get());
        oMap.put("mNotCachedMiss", mNotCachedMiss.get());
        oMap.put("mInstancesRemoved", mInstancesRemoved.get());

        oMap.put("mRRCacheHit", mRRCacheHit.get());
        oMap.put("mRRCacheHitNotFound", mRRCacheHitNotFound.get());
        oMap.put("mRRCacheMiss", mRRCacheMiss.get());
        oMap.put("mRRNotCachedMiss", mRRNotCachedMiss.get());

        oMap.put("mKBDiscardedOnProbation", mKBDiscardedOnProbation.get());
        oMap.put("mKBDiscardedNotCached", mKBDiscardedNotCached.get());
        oMap.put("mKBReused", mKBReused.get());
        oMap.put("mKBPutIntoCache", mKBPutIntoCache.get());

        oMap.put("mSoftReferencesClearedByGC", mSoftReferencesClearedByGC.get());

        return oMap;
    }

    public int addReused(int aBlobSize)
    {
        // The division is integer division, so the size is truncated to whole kilobytes before
        // Math.round, which then has nothing left to round. For example, 3000 bytes gives 2 KB,
        // and 500 bytes gives 0, which is raised to 1 KB. A zero or negative size also adds 1.
        int kb = Math.max(1,Math.round(aBlobSize/1024)); // 1 to the minimum # of KB reused, 1 KB at a time
        return mKBReused.addAndGet(kb);
    }

    public int addDiscardedOnProbation(int aBlobSize)
    {
        // The same truncate-then-floor-at-one rule as addReused applies here: 2047 bytes adds 1
        // KB, and 2048 bytes adds 2 KB.
        int kb = Math.max(1,Math.round(aBlobSize/1024)); // 1 to the minimum # of KB discarded on probation, 1 KB at a time
        return mKBDiscardedOnProbation.addAndGet(kb);
    }

    public int addDiscardedNotCached(int aBlobSize)
    {
        int kb = Math.max(1,Math.round(aBlobSize/1024)); // 1 to the minimum # of KB discarded but not cached, 1 KB at a time
        return mKBDiscardedNotCached.addAndGet(kb);
    }

    public int addPutIntoCache(int aBlobSize)
    {
        int kb = Math.max(1,Math.round(aBlobSize/1024)); // 1 to the minimum # of KB put into cache, 1 KB at a time
        return mKBPutIntoCache.addAndGet(kb);
    }

    /**
     * The counter is raised only when the class definition is a rule. For other classes it is
     * unchanged, but its current value is still returned, so callers always get a count back.
     */
    public final int incrementInstanceNotCachedMissCounter(ClassDefinition aClassDef)
    {
        if (aClassDef.isRule())
        {
            mNotCachedMiss.incrementAndGet();
        }

        return mNotCachedMiss.get();
    }

    /**
     * Like the instance version, this counts only rule classes. The no-argument overload below
     * increments without checking the class.
     */
    public final int incrementRRNotCachedMissCounter(ClassDefinition aClassDef)
    {
        if (aClassDef.isRule())
        {
            mRRNotCachedMiss.incrementAndGet();
        }

        return mRRNotCachedMiss.get();
    }

    public final int incrementInstancesRemovedCounter()
    {
        return mInstancesRemoved.incrementAndGet();
    }

    /**
     * Increments unconditionally, unlike the overload that takes a ClassDefinition.
     */
    public final int incrementRRNotCachedMissCounter()
    {
        return mRRNotCachedMiss.incrementAndGet();
    }

    public final int incrementRRCacheMissCounter()
    {
        return mRRCacheMiss.incrementAndGet();
    }

    public final int incrementRRCacheHitNotFoundCounter()
    {
        return mRRCacheHitNotFound.incrementAndGet();
    }

    public final int incrementRRCacheHitCounter()
    {
        return mRRCacheHit.incrementAndGet();
    }

    public final int incrementCacheMissCounter()
    {
        return mCacheMiss.incrementAndGet();
    }

    public final int incrementCacheHitNotFoundCounter()
    {
        return mCacheHitNotFound.incrementAndGet();
    }

    public final int incrementCacheHitCounter()
    {
        return mCacheHit.incrementAndGet();
    }

    public final int incrementSoftReferencesClearedByGCCounter()
    {
        return mSoftReferencesClearedByGC.incrementAndGet();
    }

    /**
     * clearStats never resets this counter, so it keeps counting across clears.
     */
    public final int incrementCacheClearCounter()
    {
        return mCacheClearCount.incrementAndGet();
    }

    /**
     * This is the only way to move the cleared timestamp after construction, because clearStats
     * does not update it.
     */
    public final void resetDateTimeCleared()
    {
        mDateTimeCleared.set(System.currentTimeMillis());
    }

}
