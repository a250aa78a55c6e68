package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Interface for push configuration. <br>
 * <br>
 */
@SuppressWarnings("unused")
public interface PushConfiguration
{
	/**
	 * getMobileConfigs() returns one entry per mobile configuration found for the application.
	 */
	String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
    String VERSION = ModuleVersion.register("$Id: PushConfiguration.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Get application name
	 *
	 * @return the application name
	 */
    String getApplicationName();

	/**
	 * Get mobile configs
	 *
	 * @return the mobile configs
	 */
	List<MobileConfig> getMobileConfigs();

	/**
	 * Get minimum cutting length
	 *
	 * @return the minimum cutting length
	 */
    int getMinimumCuttingLength();
}
