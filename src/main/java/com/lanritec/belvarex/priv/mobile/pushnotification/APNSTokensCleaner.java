package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  Interface for cleaning APNS tokens.
 *  Implementation of this API uses internal APNS API to clean all inactive tokens
 */
@SuppressWarnings("unused")
public interface APNSTokensCleaner
{
	/**
	 * Thrown when one or more tokens cannot be removed, so a removal may stop partway.
	 */
	String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: APNSTokensCleaner.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Method for removing inactive tokens. This methods uses APNS API to get
	 * inactive token list and removes them from storage
	 * 
	 * @throws PushNotificationException one or more tokens cannot be removed
	 */
	void removeTokens() throws PushNotificationException;

}
