package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Service that manage clients tokens.
 */
public interface TokenManager {
	String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	/**
	 * The version id is registered through ModuleVersion as soon as the interface loads.
	 */
	String VERSION = ModuleVersion.register("$Id: TokenManager.java 0 2019-10-10 14:59:47Z - $");

	
	/**
	 * Register new token of device
	 * @param operator from which submitte new token
	 * @param device - device of user
	 * @param application with which device was opened
	 * @param token - unique token of device
	 */
	void register(OperatorContext operator, Device device, DeviceApplication application, String token) throws PushNotificationException;
}
