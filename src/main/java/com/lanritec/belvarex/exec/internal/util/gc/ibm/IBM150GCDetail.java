package com.lanritec.belvarex.exec.internal.util.gc.ibm;

import com.lanritec.belvarex.exec.internal.util.gc.GCDetail;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.Date;

/**
 * Holds one parsed high-level event from an IBM verbose GC log; instances are pooled and reused by
 * the parser, so fields may keep values from an earlier event unless overwritten.
 */
public class IBM150GCDetail extends GCDetail {
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    public static final String VERSION = ModuleVersion.register(
            "$Id: IBM150GCDetail.java 0 2019-10-10 14:59:04Z - $");

    /** Type of high-level element, e.g. af, sys, con */
    protected String hlEventType;

    /** Time when the event was started. */
    protected Date hlEventTime;

    /** Represents time duration between events. */
    protected double hlIntervalMs;

    /** Identifier of the high-level event. */
    protected String hlId;

    /** The amount of time all other threads were stopped. */
    protected double hlExclusiveAccessMs;

    /** Total time taken for this operation. */
    protected double hlTotalTimeMs;

    /** Sub-type of high-level element. */
    protected String hlSubType;

    //af details

    /** Description of the specific type of concurrent event. */
    protected String conEvent;

    /** The amount of memory requested. */
    protected long afAmount;

    /** Memory size before garbage collection. */
    protected MemorySnapshot preCollection;

    /** Memory size after garbage collection. */
    protected MemorySnapshot postGc;

    /** Memory size after the collection event. */
    protected MemorySnapshot postCollection;

    //gc details

    /** Garbage collection type. */
    protected String gcType;

    /** Garbage collection ID, which is unique to this collection cycle. */
    protected String gcId;

    /** Unique ID, which is dependent on the number of collection cycles. */
    protected String gcTotalId;

    /** The duration between the end of last GC, and start of this cycle. */
    protected double gcIntervalMs;

    /** Warning details reported for this collection. */
    protected String gcWarningDetails;

    /** Count of no. of classes unloaded by classloader. */
    protected int gcClassUnloadedCount;

    /** The time taken by classloader to unload them. */
    protected double gcClassUnloadedTimeMs;

    /** Refs cleared in soft_refs phase. */
    protected long gcSoftRefs;

    /** Refs cleared in weak_refs phase. */
    protected long gcWeakRefs;

    /** Refs cleared in phantom_refs phase. */
    protected long gcPhantomRefs;

    /** Objects queued during finalization. */
    protected long gcObjectsQueuedForFinalization;

    /** Time taken to mark heap. */
    protected double gcMarkTime;

    /** Time taken to sweep heap. */
    protected double gcSweepTime;

    /** Compaction time. */
    protected double gcCompactTime;

    /** Total time taken. */
    protected double gcTotalTime;

    /** Total number of compactions moves. */
    protected long gcCompactionCount;

    /** Total number of compactions bytes. */
    protected long gcCompactionBytes;

    /** Reason for compaction. */
    protected String gcCompactionReason;

    /** Scavenger tilt ratio. */
    protected int gcScavengerTiltRatio;

    /** No. of objects flipped to survivor space in a scavenge. */
    protected long gcFlippedObjectCount;

    /** No. of bytes flipped to survivor space in a scavenge. */
    protected long gcFlippedBytes;

    /** No. of objects promoted to tenured area from nursery. */
    protected long gcTenuredObjectCount;

    /** No. of bytes promoted to tenured area from nursery. */
    protected long gcTenuredBytes;

    /** Type of scavenge failure. */
    protected String gcScavengerFailureType;

    /** No. of objects promoted as a result of failure. */
    protected long gcScavengerFailureObjectCount;

    /** No. of bytes promoted as a result of failure. */
    protected long gcScavengerFailureBytes;



    /**
     * Change in free bytes across nursery and tenured between the first and last snapshot, e.g.
     * 300 free before and 800 after gives 500. Returns 0 when either snapshot is missing, and may
     * be negative if free space shrank.
     */
    public long getFreedMemory() {
        if (postCollection == null || preCollection == null)
            return 0;
        return (postCollection.nurseryFreeBytes + postCollection.tenuredFreeBytes) -
                (preCollection.nurseryFreeBytes + preCollection.tenuredFreeBytes);
    }


    @Override
    public String toString() {
        // The builder is acquired from a shared factory and handed back by exchangeForString, so
        // it must not be used after the return.
        StringBuilder sb = StringBuilderFactory.acquire(256);
        sb.append(hlEventTime);
        sb.append(" -- ");
        sb.append(hlEventType);
        // Throws NullPointerException if the event type was never set; only "con" events carry a
        // concurrent event description.
        if (hlEventType.equals("con")) {
            sb.append(" (");
            sb.append(conEvent);
            sb.append(")");
        }
        sb.append(", gc type: ");
        sb.append(gcType);
        sb.append(", freed: ");
        sb.append(getFreedMemory());
        sb.append(", duration: ");
        sb.append(hlTotalTimeMs);
        sb.append(" ms");
        return StringBuilderFactory.exchangeForString(sb);
    }


    /**
     * Maps IBM collection types to generic ones: scavenger is minor, global is major, anything
     * else or missing is other.
     */
    @Override
    public String getCollectionType() {
        if (gcType == null)
            return "other";
        if (gcType.equals("scavenger"))
            return "minor";
        if (gcType.equals("global"))
            return "major";
        return "other";
    }


    @Override
    public double getCompactTime() {
        // Log times are in milliseconds; the generic getters report seconds, e.g. 250 ms becomes
        // 0.25.
        return gcCompactTime / 1000;
    }


    @Override
    public double getDuration() {
        return hlTotalTimeMs / 1000;
    }


    /**
     * The IBM log carries absolute timestamps, so the JVM start time is not needed; may be null if
     * the timestamp failed to parse.
     */
    @Override
    public Date getEventTime(Date aJVMStart) {
        return hlEventTime;
    }


    @Override
    public long getGarbageAmount() {
        // Freed bytes converted to kilobytes with integer division, e.g. 2047 bytes gives 1.
        return getFreedMemory() / 1024;
    }


    @Override
    public double getMarkTime() {
        return gcMarkTime / 1000;
    }


    @Override
    public double getSweepTime() {
        return gcSweepTime / 1000;
    }


    @Override
    public String getVendor() {
        return "IBM";
    }
}
