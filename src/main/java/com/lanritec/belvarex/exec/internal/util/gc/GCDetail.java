package com.lanritec.belvarex.exec.internal.util.gc;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;

/**
 * This class is simply for the purposes of decoupling the parser implementations from
 * the analyzer implementation.
 */
public abstract class GCDetail
{
    // the string used by source control to identify
    // the version of the file. 
    public static final String COPYRIGHT  = "Copyright (c) 2007  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register
        ("$Id: GCDetail.java 0 2019-10-10 14:59:04Z - $");
  
    // --------------------------------------------------------------
    // ---------- INSTANCE MEMBERS ----------------------------------
    // --------------------------------------------------------------

    protected int    mFieldsMapped;
    public String    pattern;
    public String    jvmVendor;
    
    
	    
    // --------------------------------------------------------------
    // ---------- METHODS -------------------------------------------
    // --------------------------------------------------------------

	public void incrementFieldsMapped( int i )
	{
		mFieldsMapped += i;
	}
	
	public int getFieldsMapped()
	{
		return mFieldsMapped;
	}

	
    // --------------------------------------------------------------
    // ---------- ABSTRACT METHODS ----------------------------------
    // --------------------------------------------------------------

	public abstract long getGarbageAmount();
	
	/**
	 * GCLogAnalyzerImpl counts "major" and "concurrent" as major collections and every other
	 * value, null included, as minor.
	 */
	public abstract String getCollectionType();
	
	public abstract String getVendor();
	
	/**
	 * Durations go into per-segment totals that are compared with segment lengths in seconds.
	 */
	public abstract double getDuration();
	
	public abstract double getMarkTime();
	
	public abstract double getSweepTime();
	
	public abstract double getCompactTime();
	
	/**
	 * The JVM start time is passed in, so implementations can turn times relative to JVM start
	 * into wall-clock dates.
	 */
	public abstract Date getEventTime(Date jvmStartTime);
}
