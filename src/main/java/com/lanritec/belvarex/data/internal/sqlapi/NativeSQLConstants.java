package com.lanritec.belvarex.data.internal.sqlapi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Constants used by the NativeSQL API.
 * Usually these are default values that will be used by the NativeSQL API. 
 * 
 *
 */
public class NativeSQLConstants {

	/** Module version info */
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id: NativeSQLConstants.java 188291 2016-04-19 10:13:18Z ChrisTaylor $");
	/** default value if order position is not set */
	public static final int DEFAULT_SORT_ORDER = 99999; 
	/** Default maximum number of records */
	public static final int DEFAULT_MAX_RECORDS = 500; 
	/** Default query timeout */
	public static final int DEFAULT_QUERY_TIMEOUT = 30; 
	/** Default query timeout interval */
	public static final int DEFAULT_QUERY_TIMEOUT_INTERVAL = 30; 
	/** Placeholder when a value has not been set */
	public static final int VALUE_NOT_SET = -1; 
	/** Function name for the current date and time */
	public static final String FN_CURRENTDATETIME = "CurrentDateTime"; 

}
