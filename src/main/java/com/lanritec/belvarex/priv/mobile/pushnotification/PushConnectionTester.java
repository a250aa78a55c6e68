package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for testing APNS / GCM connections. <br>
 */
public interface PushConnectionTester
{
	/**
	 * Results come back in a TestResults object rather than as exceptions.
	 */
	String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: PushConnectionTester.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Perform connection testing
	 * @param coreAppName - name of core ruleset
	 * @param coreAppVersion - version of core ruleset
	 * @param orgName - organization name
	 * 
	 * @return the push connection tests results
	 */
	@SuppressWarnings("unused")
	TestResults performTests(String coreAppName, String coreAppVersion, String orgName);
}
