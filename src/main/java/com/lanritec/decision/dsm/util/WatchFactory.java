/*
 * Source of Watch instances; Timer calls get once for each timed action, so implementations can
 * hand out a fresh watch each time.
 */
package com.lanritec.decision.dsm.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface WatchFactory {

	    public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";
	
	    public static final String VERSION = ModuleVersion.register("$Id: WatchFactory.java 0 2019-10-10 14:59:40Z - $");

	    public Watch get();

}
