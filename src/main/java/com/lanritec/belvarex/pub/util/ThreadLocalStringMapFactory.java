/*
 * Adds one call, updateGlobalCountsForThread, with no arguments and no result, to the
 * StringMapFactory acquire and release contract.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ThreadLocalStringMapFactory extends StringMapFactory {
	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
			.register("$Id: ThreadLocalStringMapFactory.java 69724 2013-09-24 19:19:02Z SamTaylor $");
	public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";

	public void updateGlobalCountsForThread();
}
