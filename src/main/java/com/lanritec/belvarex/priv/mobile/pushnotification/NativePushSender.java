package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;
import java.util.Map;

/**
 * The interface for native push sender.
 * <br>
 */
@SuppressWarnings("unused")
public interface NativePushSender {
	/**
	 * sendNotification and closeConnection report their results as strings, not as exceptions.
	 */
	String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: NativePushSender.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Gets the push correlator
	 *
	 * @return the push correlator
	 */
	String getCorrelator();

	/**
	 * Gets the target mobile platform
	 *
	 * @return the target mobile platform
	 */
	MobilePlatform getPlatform();

	/**
	 * Sends translated push notification to main endpoints
	 *
	 * @param message the notification message
	 * @return message results as Json
	 */
	String sendNotification(NativePushMessage message);

	/**
	 * Closes push sender connection
	 *
	 * @return the close connection result
	 */
	String closeConnection();

	/**
	 * Gets Map of Inactive Tokens
	 *
	 * @return the map of Inactive Tokens
	 */
	Map<String, Date> getInactiveTokens();
}
