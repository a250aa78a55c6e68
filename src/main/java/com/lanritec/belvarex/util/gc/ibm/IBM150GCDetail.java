/*
 * Holds one garbage-collection event read from a verbose GC XML log, and converts its raw
 * millisecond and byte values into the units the GCDetail getters report. The parser in this
 * package writes the protected fields directly. The pre- and post-collection memory snapshots feed
 * the freed-memory figure, which toString and getGarbageAmount reuse. The time getters divide
 * milliseconds by 1000, and getGarbageAmount divides bytes by 1024.
 */
package com.lanritec.belvarex.util.gc.ibm;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.util.gc.GCDetail;

import java.util.Date;

public class IBM150GCDetail
        extends GCDetail
{
    public static final String COPYRIGHT =
            "Copyright (c) 2007  Example Corp.";
    public static final String VERSION =
            ModuleVersion.register("$Id: IBM150GCDetail.java,v 1.1 2007/02/05 16:42:18 devuser Exp $");

    protected String hlEventType;
    protected Date hlEventTime;
    protected double hlIntervalMs;
    protected String hlId;
    protected double hlExclusiveAccessMs;
    protected double hlTotalTimeMs;
    protected String hlSubType;
    protected String conEvent;
    protected long afAmount;

    protected MemorySnapshot preCollection;
    protected MemorySnapshot postGc;
    protected MemorySnapshot postCollection;

    protected String gcType;
    protected String gcId;
    protected String gcTotalId;
    protected double gcIntervalMs;
    protected String gcWarningDetails;
    protected int gcClassUnloadedCount;
    protected double gcClassUnloadedTimeMs;
    protected long gcSoftRefs;
    protected long gcWeakRefs;
    protected long gcPhantomRefs;
    protected long gcObjectsQueuedForFinalization;
    protected double gcMarkTime;
    protected double gcSweepTime;
    protected double gcCompactTime;
    protected double gcTotalTime;
    protected long gcCompactionCount;
    protected long gcCompactionBytes;
    protected String gcCompactionReason;
    protected int gcScavengerTiltRatio;
    protected long gcFlippedObjectCount;
    protected long gcFlippedBytes;
    protected long gcTenuredObjectCount;
    protected long gcTenuredBytes;
    protected String gcScavengerFailureType;
    protected long gcScavengerFailureObjectCount;
    protected long gcScavengerFailureBytes;

    /**
     * Freed memory is the rise in free nursery plus tenured bytes across the event, so soa and loa
     * are not counted. For example, 100 + 200 free before and 400 + 500 free after gives 900 - 300
     * = 600. If either snapshot is missing the result is 0, and it is negative when free space
     * shrank.
     */
    public long getFreedMemory()
    {
        if (postCollection != null && preCollection != null)
            return postCollection.nurseryFreeBytes + postCollection.tenuredFreeBytes - (preCollection.nurseryFreeBytes + preCollection.tenuredFreeBytes);
        else
            return 0L;
    }

    /**
     * hlEventType must be set, since equals is called on it. Only "con" events add their event
     * attribute in parentheses. The duration printed is the raw millisecond total, not the seconds
     * value from getDuration.
     */
    public String toString()
    {
        StringBuffer sb = StringBufferFactory.acquire(256);
        sb.append(hlEventTime);
        sb.append(" -- ");

        sb.append(hlEventType);
        if (hlEventType.equals("con"))
        {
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

        return StringBufferFactory.exchangeForString(sb);
    }

    /**
     * Maps the gc element's type attribute: "scavenger" gives minor, "global" gives major, and
     * anything else gives other. gcType must be non-null, so this needs an event that contained a
     * gc child.
     */
    public String getCollectionType()
    {
        if (gcType.equals("scavenger"))
            return "minor";
        else
            if (gcType.equals("global"))
                return "major";
            else
                return "other";
    }

    /**
     * Milliseconds to seconds, e.g. 250 ms gives 0.25.
     */
    public double getCompactTime()
    {
        return gcCompactTime / 1000;
    }

    /**
     * Uses the high-level event's total time, not gcTotalTime from the inner gc element.
     */
    public double getDuration()
    {
        return hlTotalTimeMs / 1000;
    }

    /**
     * The argument is ignored because the log timestamps are absolute. The result is null when the
     * timestamp attribute was missing or unparseable.
     */
    public Date getEventTime(Date aJVMStart)
    {
        return hlEventTime;
    }

    /**
     * Integer division truncates, e.g. 3000 freed bytes gives 2.
     */
    public long getGarbageAmount()
    {
        return getFreedMemory() / 1024;
    }

    public double getMarkTime()
    {
        return gcMarkTime / 1000;
    }

    public double getSweepTime()
    {
        return gcSweepTime / 1000;
    }

    public String getVendor()
    {
        return "IBM";
    }
}
