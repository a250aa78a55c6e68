/*
 * Defines the integer field codes that a Sun collector log entry can be mapped to, plus
 * FIELD_DESCRS, which holds each code's name at the index equal to that code.
 * SunGCDetail.getFieldType looks a name up in FIELD_DESCRS and returns its index, and
 * SunGCDetail.setField switches on that code to store a parsed value.
 */
package com.lanritec.belvarex.exec.internal.util.gc.sun;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface SunGCData {
	public static final String COPYRIGHT   = "Copyright (c) 2007  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: SunGCData.java 0 2019-10-10 14:59:04Z - $");	

	// Field descriptors
	public static final int EVENT_TIME					= 0;
	public static final int YOUNG_GEN_COLLECTOR			= 1;
	public static final int YOUNG_GEN_INITIAL_HEAP		= 2;
	public static final int YOUNG_GEN_FINAL_HEAP		= 3;
	public static final int YOUNG_GEN_AVAILABLE_HEAP	= 4;
	public static final int YOUNG_GEN_DURATION			= 5;
	public static final int TENURED_GEN_COLLECTOR		= 6;
	public static final int TENURED_GEN_INITIAL_HEAP	= 7;
	public static final int TENURED_GEN_FINAL_HEAP		= 8;
	public static final int TENURED_GEN_AVAILABLE_HEAP	= 9;
	public static final int TENURED_GEN_DURATION		= 10;
	public static final int PERM_GEN_INITIAL_HEAP		= 11;
	public static final int PERM_GEN_FINAL_HEAP			= 12;
	public static final int PERM_GEN_AVAILABLE_HEAP		= 13;
	public static final int PERM_GEN_DURATION			= 14;
	public static final int TOTAL_INITIAL_HEAP			= 15;
	public static final int TOTAL_FINAL_HEAP			= 16;
	public static final int TOTAL_AVAILABLE_HEAP		= 17;
	public static final int TOTAL_DURATION				= 18;

	/**
	 * Codes 19 to 25 carry the Concurrent Mark Sweep phase times, and setField parses each one as
	 * a double.
	 */
	public static final int CMS_MARK_TIME				= 19;
	public static final int CMS_PRECLEAN_TIME 			= 20;
	public static final int CMS_REMARK_TIME				= 21;
	public static final int CMS_SWEEP_TIME				= 22;
	public static final int CMS_RESET_TIME 				= 23;
	public static final int CMS_OTHER_TIME 				= 24;
	public static final int CMS_INITIAL_MARK_TIME		= 25;
	
	/**
	 * TENURED_COLLECTION (26) and codes 28 to 36 carry no value. For these, setField ignores the
	 * text and only sets the collection type.
	 */
	public static final int TENURED_COLLECTION			= 26;	
	public static final int COLLECTION_TYPE				= 27;	
	
	public static final int CMS_INITIAL_MARK				= 28;
	public static final int CMS_CONCURRENT_MARK				= 29;
	public static final int CMS_CONCURRENT_PRECLEAN			= 30;
	public static final int CMS_CONCURRENT_ABORTABLE_PRECLEAN		= 31;
	public static final int CMS_REMARK						= 32;
	public static final int CMS_CONCURRENT_SWEEP			= 33;
	public static final int CMS_CONCURRENT_RESET			= 34;
	public static final int CMS_ABORTED_PRECLEAN				= 35;
	public static final int CONCURRENT						= 36;
	
	/**
	 * The order must match the constants above, because names are found by index. For example,
	 * "TOTAL_DURATION" sits at index 18 and so maps to code 18. An entry inserted out of place
	 * would shift every later code.
	 */
	public static final String[] FIELD_DESCRS = {
		"EVENT_TIME"
		, "YOUNG_GEN_COLLECTOR"
		, "YOUNG_GEN_INITIAL_HEAP"
		, "YOUNG_GEN_FINAL_HEAP"
		, "YOUNG_GEN_AVAILABLE_HEAP"
		, "YOUNG_GEN_DURATION"
		, "TENURED_GEN_COLLECTOR"
		, "TENURED_GEN_INITIAL_HEAP"
		, "TENURED_GEN_FINAL_HEAP"
		, "TENURED_GEN_AVAILABLE_HEAP"
		, "TENURED_GEN_DURATION"
		, "PERM_GEN_INITIAL_HEAP"
		, "PERM_GEN_FINAL_HEAP"
		, "PERM_GEN_AVAILABLE_HEAP"
		, "PERM_GEN_DURATION"
		, "TOTAL_INITIAL_HEAP"
		, "TOTAL_FINAL_HEAP"
		, "TOTAL_AVAILABLE_HEAP"
		, "TOTAL_DURATION"
		, "CMS_MARK_TIME"
		, "CMS_PRECLEAN_TIME"
		, "CMS_REMARK_TIME"
		, "CMS_SWEEP_TIME"  
		, "CMS_RESET_TIME"
		, "CMS_OTHER_TIME"
		, "CMS_INITIAL_MARK_TIME"
		, "TENURED_COLLECTION"
		, "COLLECTION_TYPE"
		, "CMS_INITIAL_MARK"
		, "CMS_CONCURRENT_MARK"
		, "CMS_CONCURRENT_PRECLEAN"
		, "CMS_CONCURRENT_ABORTABLE_PRECLEAN"
		, "CMS_REMARK"
		, "CMS_CONCURRENT_SWEEP"
		, "CMS_CONCURRENT_RESET"
		, "CMS_ABORTED_PRECLEAN"
		, "CONCURRENT"
	};
}
