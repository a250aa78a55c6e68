/*
 * Read-only view of settings that say whether pooling is on and give default and maximum array
 * sizes for pooled and unpooled use, a pool target size and a cased-cache switch.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ConfigSettings {
	public static final String VERSION = ModuleVersion.register("$Id: ConfigSettings.java 0 2019-10-10 14:59:45Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor";

	boolean wasInitialized();

	boolean usePooling();

	int getNonpoolDefaultArraySize();

	int getPoolTargetSize();

	int getPoolDefaultArraySize();

	int getPoolMaxArraySize();

	boolean enableCasedCache();
}
