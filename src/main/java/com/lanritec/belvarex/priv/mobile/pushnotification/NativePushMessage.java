package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * 
 * The interface for native push message.
 * <br>
 *
 */
public interface NativePushMessage {
	/**
	 * The badge is an Integer here, while the builder takes it as a String, so build() converts
	 * it.
	 */
	String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
	String VERSION = ModuleVersion.register("$Id: NativePushMessage.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Gets the token for targeting
	 *
	 * @return the token
	 */
	@SuppressWarnings("unused")
	String getToken();

	/**
	 * Gets the target platform
	 *
	 * @return the target platform
	 */
	@SuppressWarnings("unused")
	String getPlatform();

	/**
	 * Gets the target mobile platform
	 *
	 * @return the target mobile platform
	 */
	@SuppressWarnings("unused")
	MobilePlatform getMobilePlatform();

	/**
	 * Gets the push correlator
	 *
	 * @return the push correlator
	 */
	@SuppressWarnings("unused")
	String getCorrelator();

	/**
	 * Gets environment attributes<br>
	 *     used for token filtering and segmenting method
	 *
	 * @return environment attributes
	 */
	@SuppressWarnings("unused")
	Map<String, Object> getAttributes();

	/**
	 * Gets the alert string
	 *
	 * @return the alert string
	 */
	@SuppressWarnings("unused")
	String getAlert();

	/**
	 * Gets the sound file name
	 *
	 * @return the sound file name
	 */
	@SuppressWarnings("unused")
	String getSound();

	/**
	 * Gets the badge number
	 *
	 * @return the badge number
	 */
	@SuppressWarnings("unused")
	Integer getBadge();

	/**
	 * Gets custom fields.
	 *
	 * @return custom fields
	 */
	@SuppressWarnings("unused")
	Map<String, Object> getCustomFields();
}
