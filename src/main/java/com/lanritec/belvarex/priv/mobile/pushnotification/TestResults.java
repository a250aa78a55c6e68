/*
 * Looks up push notification test outcomes by platform and test type, giving both a status and a
 * log text for the same pair.
 */
package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface TestResults {
	String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: TestResults.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Returns result status for specified test type.
	 */
	TestStatus getStatus(MobilePlatform platform, TestType testType);
	
	String getLog(MobilePlatform platform, TestType testType);
}
