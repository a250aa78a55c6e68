/*
 * The three possible outcomes of a push notification test, as returned by TestResults.getStatus.
 */
package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum TestStatus {
	
	OK, FAIL, NOT_APPLICABLE;
	
	public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: TestStatus.java 0 2019-10-10 14:59:47Z - $");
}
