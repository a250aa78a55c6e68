package com.lanritec.belvarex.util.gc;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * This class should be extended by concrete detail garbage collection event
 * object classes. These classes are returned by concrete gc parser implementations.
 * <p>
 * The gc phases covered by this class are Mark, Sweep and Compact.
 */
public abstract class GCDetail {
    /** Current CVS revision, automatically updated on checkin */
    static public final String VERSION = ModuleVersion.register("$Id: GCDetail.java,v 1.1 2007/02/05 16:40:12 jdoe Exp $");
    static public final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    /** protected so that concrete gc parser implementations can increment mFieldsMapped **/
    protected int mFieldsMapped;
    public void incrementFieldsMapped(int aCount){
        mFieldsMapped += aCount;
    }
    public int getFieldsMapped() {
        return mFieldsMapped;
    }

    public String jvmVendor;

    public String pattern;
    /**
     * get the amount of garbage collected if the information is available
     * @return	returns the amount of garbage collected.
     *
     */
    public abstract long getGarbageAmount();

    /**
     * get the gc collection type
     * @return	returns a String indicating the collection type.
     */
    public abstract String getCollectionType();

    /**
     * get the gc vendor
     * @return	returns a String indicating the garbage collection vendor.
     */
    public abstract String getVendor();

    /**
     * get the amount of time required for the gc operation
     * @return	returns the amount of elapsed time required to collect the garbage.
     *
     */
    public abstract double getDuration();

    /**
     * get the amount of time required for the gc mark operation
     * @return	returns the amount of elapsed time required for the gc mark phase
     */
    public abstract double getMarkTime();

    /**
     * get the amount of time required for the gc sweep operation
     * @return	returns the amount of elapsed time required for the gc sweep phase
     */
    public abstract double getSweepTime();

    /**
     * get the amount of time required for the gc compaction
     * @return	returns the amount of elapsed time required for the gc compaction phase
     */
    public abstract double getCompactTime();

    /**
     * get the time of the gc event
     * @param aEventDate if provided, sets the Date to the value of the garbage collection event time.
     * @return	returns a Java Date indicating the time of the event
     */
    public abstract Date getEventTime(Date aEventDate);
}
