/*
 * Holds totals gathered over all tracer sessions: the summed approximate event queue sizes, the
 * summed queue depths and the session count. Only same-package code or subclasses can construct it
 * or set its values, so callers elsewhere get a result they can only read.
 */
package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class is used to return summary statistics of the session activity for the TracerSessionRack 
 *
 */
public class TracerSessionStatisticsBean {
    
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: TracerSessionStatisticsBean.java,v 1.3 2006/04/26 21:10:37 userb Exp $");
    
    // result attributes
    long approximateTotalQueueSizes = 0;
    /**
     * Each total stays zero until its setter is called.
     */
    long totalQueueDepths           = 0;
    long totalSessionCount          = 0;

    protected TracerSessionStatisticsBean(){};
    
    public long getApproximateTotalQueueSizes() {
        return approximateTotalQueueSizes;
    }

    public long getTotalQueueDepths() {
        return totalQueueDepths;
    }

    public long getTotalSessionCount() {
        return totalSessionCount;
    }

    
    protected void setApproximateTotalQueueSizes(long l) {
        this.approximateTotalQueueSizes = l;
    }

    protected void setTotalQueueDepths(long l) {
        this.totalQueueDepths = l;
    }

    protected void setTotalSessionCount(long l) {
        this.totalSessionCount = l;
    }

}
