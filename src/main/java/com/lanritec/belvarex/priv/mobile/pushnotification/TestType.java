/*
 * The three kinds of push notification test, each carrying a display name that getName returns,
 * such as "Connection" for CONNECTION.
 */
package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum TestType {
	
	CONFIGURATION("Configuration"), 
	CONNECTION("Connection"), 
	SERVICE("Service");
	
	/**
	 * Set once by the constructor and not changed afterwards.
	 */
	private String type;
	TestType(String type) {
		this.type = type;
	}

	public String getName() {
		return type;
	}

	public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: TestType.java 0 2019-10-10 14:59:47Z - $");
}
