/*
 * Holds the values taken from one Sun VM garbage collection log entry and exposes them through the
 * GCDetail getters. getFieldType turns a field name into a code, and setField stores a value under
 * that code, parsing numbers and picking the collection type. cleanForReuse returns this class's
 * fields to their starting values so one instance can hold successive entries. Totals and
 * per-generation figures are kept separately. The per-generation figures live in three arrays
 * indexed by GEN_YOUNG, GEN_TENURED and GEN_PERM.
 */
package com.lanritec.belvarex.exec.internal.util.gc.sun;

import com.lanritec.ibm.icu.util.Calendar;
import com.lanritec.belvarex.exec.internal.util.gc.GCDetail;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.Date;

/**
 * <p>This class contains the information contained in 
 * a log entry from a SUN VM.</p>
 */
public class SunGCDetail extends GCDetail implements SunGCData {

	public static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: SunGCDetail.java 0 2019-10-10 14:59:04Z - $");

	// Collection types
	public static final int CT_MAJOR	= 0;
	public static final int CT_MINOR	= 1;
	public static final int CT_CMS_INITIAL_MARK	= 2;
	public static final int CT_CMS_CONCURRENT_MARK	= 3;
	public static final int CT_CMS_CONCURRENT_PRECLEAN	= 4;
	public static final int CT_CMS_CONCURRENT_ABORTABLE_PRECLEAN	= 5;
	public static final int CT_CMS_REMARK		= 6;
	public static final int CT_CMS_CONCURRENT_SWEEP	= 7;
	public static final int CT_CMS_CONCURRENT_RESET	= 8;
	public static final int CT_CMS_ABORTED_PRECLEAN	= 9;
	public static final int CT_CONCURRENT	= 10;
	
	public static final String[] COLLECTION_TYPES = {
		"major"
		,"minor"
		,"cms_initial_mark"
		,"cms_concurrent_mark"
		,"cms_concurrent_preclean"
		,"cms_concurrent_abortable_preclean"
		,"cms_remark"
	    ,"cms_concurrent_sweep"
	    ,"cms_concurrent_reset"
	    ,"cms_aborted_preclean"
	    ,"concurrent"
	};

	// Generation descriptors
	public static final int GEN_YOUNG  = 0;
	public static final int GEN_TENURED  = 1;
	public static final int GEN_PERM  = 2;
	public static final String[] GEN_DESC = { "Young", "Tenured", "Perm" };

	//
	// Instance Fields
	//

	private double startTime = 0.0; // In seconds from start of JRE
	private double totalDuration = 0.0; // In seconds
	private long totalInitHeap = 0; // In KB
	private long totalFinalHeap = 0; // In KB
	private long totalAvailableHeap = 0; // In KB

	/**
	 * Each array has one slot per generation, so a generation argument outside 0 to 2 makes the
	 * getters throw ArrayIndexOutOfBoundsException.
	 */
	private double[] gen_duration = new double[3]; 	    // In seconds
	private long[] gen_initHeap = new long[3];	 	    // In KB
	private long[] gen_finalHeap = new long[3];	 	    // In KB
	private long[] gen_avaliableHeap = new long[3];     // In KB

	/**
	 * Starts as minor. Only the flag codes handled at the end of setField change it, and
	 * cleanForReuse puts it back.
	 */
	private int collectionType = CT_MINOR;
	private String youngCollector;
	private String tenuredCollector;
	private boolean tenuredCollection = false;
	private double cmsInitialMarkTime;
	private double cmsMarkTime;
	private double cmsPrecleanTime;
	private double cmsRemarkTime;
	private double cmsSweepTime;
	private double cmsResetTime;
	private double cmsOtherTime;

	/**
	 * Does a linear, case-sensitive search of FIELD_DESCRS. The returned index equals the
	 * SunGCData constant of that name, so "TOTAL_DURATION" gives 18. An unknown name gives -1.
	 */
	public static int getFieldType(String s) {
		for(int i=0; i<FIELD_DESCRS.length; i++) {
			if(s.equals(FIELD_DESCRS[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null for codes at or past the end of FIELD_DESCRS.
	 */
	private static String getFieldDesc(int i) {
		if(i < FIELD_DESCRS.length) {
			return FIELD_DESCRS[i];
		}
		return null;
	}

	/**
	 * Zeroes the arrays in place rather than reallocating them. It also restores collectionType to
	 * CT_MINOR and the tenured flag to false, matching the field initialisers.
	 */
	protected void cleanForReuse() {
		startTime = 0.0;
		totalDuration = 0.0;
		totalInitHeap = 0;
		totalFinalHeap = 0;
		totalAvailableHeap = 0;
		for(int i=0; i< 3; i++) {
			gen_duration[i] = 0.0;
			gen_initHeap[i] = 0;
			gen_finalHeap[i] = 0;
			gen_avaliableHeap[i] = 0;
		}
		collectionType = CT_MINOR;
		youngCollector = null;
		tenuredCollector = null;
		tenuredCollection = false;
		cmsInitialMarkTime = 0.0;
		cmsMarkTime=0.0;
		cmsPrecleanTime=0.0;
		cmsRemarkTime=0.0;
		cmsSweepTime=0.0;
		cmsResetTime=0.0;
		cmsOtherTime=0.0;
	}

	/**
	 * Heap sizes go through Integer.parseInt before widening to long, so a value above
	 * Integer.MAX_VALUE KB, or one with a decimal point, throws NumberFormatException. Times go
	 * through Double.parseDouble. A code with no case, such as -1, is ignored. For example,
	 * setField(TOTAL_DURATION, "0.0123") sets totalDuration to 0.0123.
	 */
	public void setField(int aFieldType, String aValue) throws NumberFormatException {
		switch(aFieldType) {
		case EVENT_TIME:
			startTime = Double.parseDouble(aValue);
			break;
		case YOUNG_GEN_COLLECTOR:
			youngCollector = aValue;
			break;
		case YOUNG_GEN_INITIAL_HEAP:
			gen_initHeap[GEN_YOUNG] = Integer.parseInt(aValue);
			break;
		case YOUNG_GEN_FINAL_HEAP:
			gen_finalHeap[GEN_YOUNG] = Integer.parseInt(aValue);
			break;
		case YOUNG_GEN_AVAILABLE_HEAP:
			gen_avaliableHeap[GEN_YOUNG] = Integer.parseInt(aValue);
			break;
		case YOUNG_GEN_DURATION:
			gen_duration[GEN_YOUNG] = Double.parseDouble(aValue);
			break;
		case TENURED_GEN_COLLECTOR:
			tenuredCollector = aValue;
			break;
		case TENURED_GEN_INITIAL_HEAP:
			gen_initHeap[GEN_TENURED] = Integer.parseInt(aValue);
			break;
		case TENURED_GEN_FINAL_HEAP:
			gen_finalHeap[GEN_TENURED] = Integer.parseInt(aValue);
			break;
		case TENURED_GEN_AVAILABLE_HEAP:
			gen_avaliableHeap[GEN_TENURED] = Integer.parseInt(aValue);
			break;
		case TENURED_GEN_DURATION:
			gen_duration[GEN_TENURED] = Double.parseDouble(aValue);
			break;
		case PERM_GEN_INITIAL_HEAP:
			gen_initHeap[GEN_PERM] = Integer.parseInt(aValue);
			break;
		case PERM_GEN_FINAL_HEAP:
			gen_finalHeap[GEN_PERM] = Integer.parseInt(aValue);
			break;
		case PERM_GEN_AVAILABLE_HEAP:
			gen_avaliableHeap[GEN_PERM] = Integer.parseInt(aValue);
			break;
		case PERM_GEN_DURATION:
			gen_duration[GEN_PERM] = Double.parseDouble(aValue);
			break;
		case TOTAL_INITIAL_HEAP:
			totalInitHeap = Integer.parseInt(aValue);
			break;
		case TOTAL_FINAL_HEAP:
			totalFinalHeap = Integer.parseInt(aValue);
			break;
		case TOTAL_AVAILABLE_HEAP:
			totalAvailableHeap = Integer.parseInt(aValue);
			break;
		case TOTAL_DURATION:
			totalDuration = Double.parseDouble(aValue);
			break;
			// fields below are extra info for ConcurrentMarkSweep Collector
		case CMS_MARK_TIME:
			cmsMarkTime = Double.parseDouble(aValue);
			break;
		case CMS_PRECLEAN_TIME:
			cmsPrecleanTime = Double.parseDouble(aValue);
			break;
		case CMS_REMARK_TIME:
			cmsRemarkTime = Double.parseDouble(aValue);
			break;
		case CMS_SWEEP_TIME:
			cmsSweepTime = Double.parseDouble(aValue);
			break;
		case CMS_RESET_TIME:
			cmsResetTime = Double.parseDouble(aValue);
			break;
		case CMS_OTHER_TIME:
			cmsOtherTime = Double.parseDouble(aValue);
			break;	
		case CMS_INITIAL_MARK_TIME:
			cmsInitialMarkTime = Double.parseDouble(aValue);
			break;
		// The following ones indicate the type of collection
		case TENURED_COLLECTION:
			tenuredCollection = true;
			collectionType = CT_MAJOR;
			break;
		case CMS_INITIAL_MARK:
			collectionType = CT_CMS_INITIAL_MARK;
			break;
		case CMS_CONCURRENT_MARK:
			collectionType = CT_CMS_CONCURRENT_MARK;
			break;
		case CMS_CONCURRENT_PRECLEAN:
			collectionType = CT_CMS_CONCURRENT_PRECLEAN;
			break;
		case CMS_CONCURRENT_ABORTABLE_PRECLEAN:
			collectionType = CT_CMS_CONCURRENT_ABORTABLE_PRECLEAN;
			break;
		case CMS_REMARK:
			collectionType = CT_CMS_REMARK;
			break;
		case CMS_CONCURRENT_SWEEP:
			collectionType = CT_CMS_CONCURRENT_SWEEP;
			break;
		case CMS_CONCURRENT_RESET:
			collectionType = CT_CMS_CONCURRENT_RESET;
			break;			
		case CMS_ABORTED_PRECLEAN:
			collectionType = CT_CMS_ABORTED_PRECLEAN;
			break;
		case CONCURRENT:
			collectionType = CT_CONCURRENT;
			break;
		}
	}
	
	public String toString() {
		// The buffer comes from StringBuilderFactory and is handed back through exchangeForString,
		// which returns the built text.
		StringBuilder sb = StringBuilderFactory.acquire(256);
		sb.append("Collection Type: ");
		sb.append(getCollectionType());
		sb.append(", startTime: " + startTime);
		sb.append(" initial heap: " + totalInitHeap);
		sb.append(" final heap: " + totalFinalHeap);
		sb.append(" available heap: " + totalAvailableHeap);
		sb.append(" duration: " + totalDuration);
		sb.append("\nGenerational Info:\n");
		for(int i=0; i<3; i++) {
			sb.append("\t" + GEN_DESC[i] + ": initial size: " + gen_initHeap[i] + " final size: " + gen_finalHeap[i]);
			sb.append(" avaliable: " + gen_avaliableHeap[i] + " duration: " + gen_duration[i] + "\n");
		}
		sb.append("young collector: ");
		sb.append(youngCollector);
		sb.append("\ntenured collector: ");
		sb.append(tenuredCollector);
		// log for Concurrent Mark Sweep
		sb.append("\n");
		sb.append("[CMS: initialMark:" + cmsInitialMarkTime + " mark:" + cmsMarkTime);
		sb.append(" preclean:" + cmsPrecleanTime + " remark:" + cmsRemarkTime);			
		sb.append(" sweep:" + cmsSweepTime + " reset:" + cmsResetTime + " other:" + cmsOtherTime + "]");
		sb.append("\n");
		return StringBuilderFactory.exchangeForString(sb);
	}

	/**
	 * Uses collectionType as an array index; setField and cleanForReuse only ever assign it values
	 * from 0 to 10.
	 */
	public String getCollectionType() {
		return COLLECTION_TYPES[collectionType];
	}

	/**
	 * The mark, sweep and compact times are always 0.0 here. The CMS phase times are kept in
	 * separate fields and appear only in toString.
	 */
	public double getCompactTime() {
		return 0.0; // n/a from Sun
	}

	public double getDuration() {
		return totalDuration;
	}

	/**
	 * Returns initial minus final total heap in KB. The result is negative when the heap grew, for
	 * example 1000 - 1200 = -200.
	 */
	public long getGarbageAmount() {
		return totalInitHeap - totalFinalHeap;
	}

	public double getMarkTime() {
		return 0.0; // n/a from Sun
	}

	public double getSweepTime() {
		return 0.0; // n/a from Sun
	}

	/**
	 * jvmVendor is not declared in this class, and cleanForReuse leaves it untouched.
	 */
	public String getVendor() {
		return jvmVendor;
	}

	// JRockit contains the time of the event. Sun does not
	public Date getEventTime(Date aJVMStart) {
		// The int cast drops the fraction of startTime, so an entry 12.9 seconds after aJVMStart
		// is dated 12 seconds after it.
		Calendar c = Calendar.getInstance();
		c.setTime(aJVMStart);
		c.add(Calendar.SECOND, (int)startTime);
		return(c.getTime());
	}

	public double getStartTimeOffset() {
		return startTime;
	}

	public long getTotalInitialHeap() {
		return totalInitHeap;
	}

	public long getTotalFinalHeap() {
		return totalFinalHeap;
	}

	public long getTotalAvailableHeap() {
		return totalAvailableHeap;
	}

	public long getGenerationInitialHeap(int aGeneration) {
		return gen_initHeap[aGeneration];
	}

	public long getGenerationFinalHeap(int aGeneration) {
		return gen_finalHeap[aGeneration];
	}

	public long getGenerationAvailableHeap(int aGeneration) {
		return gen_avaliableHeap[aGeneration];
	}

	public double getGenerationDuration(int aGeneration) {
		return gen_duration[aGeneration];
	}
	
	public int getType() {
		return collectionType;
	}

	/**
	 * The range 2 to 10 covers CT_CMS_INITIAL_MARK through CT_CONCURRENT, leaving major (0) and
	 * minor (1) as the only non-concurrent types. A new CT_ value above 10 would fall outside this
	 * range.
	 */
	public boolean isConcurrentEvent() {
		// all CMS phases and concurrent collections
		if(collectionType >=2 && collectionType <=10) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the same value as getStartTimeOffset: seconds from the start of the JRE.
	 */
	public double getRawTime() {
		return startTime;
	}
}
