package com.lanritec.belvarex.priv.mobile.pushnotification;

import java.util.Map;

/**
 * 
 * The builder interface for native push message.
 * <br>
 *
 */
@SuppressWarnings({"UnusedReturnValue", "unused"})
public interface NativePushMessageBuilder {
	// build() can throw PushNotificationException, such as when the badge or JSON input cannot be
	// converted.
	String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
	String VERSION = "$Id: NativePushMessageBuilder.java 0 2019-10-10 14:59:47Z - $";

	/**
	 * Sets the token for targeting<br>
	 *     could be registration token or registration token array list
	 *
	 * @param token the token value for targeting
	 * @return the message builder
	 */
	NativePushMessageBuilder withToken(String token);

	/**
	 * Sets the target platform
	 * 
	 * @param platform the target platform
	 * @return the message builder
	 */
	NativePushMessageBuilder withPlatform(String platform);

	/**
	 * Sets the push correlator
	 * 
	 * @param correlator the push correlator
	 * @return the message builder
	 */
	NativePushMessageBuilder withCorrelator(String correlator);

	/**
	 * Sets the alert string
	 *
	 * @param alert the alert string
	 * @return the message builder
	 */
	@SuppressWarnings("unused")
	NativePushMessageBuilder withAlert(String alert);

	/**
	 * Sets the sound file name
	 *
	 * @param sound the sound file name
	 * @return the message builder
	 */
	@SuppressWarnings("unused")
	NativePushMessageBuilder withSound(String sound);

	/**
	 * Sets the badge number
	 *
	 * @param badge the badge number
	 * @return the message builder
	 */
	@SuppressWarnings("unused")
	NativePushMessageBuilder withBadge(String badge);

	/**
	 * Sets an attribute for environment filtering<br>
	 *     key/value pair will be added to the attributes list
	 *
	 * @param key the attribute name
	 * @param value the attribute value
	 * @return the message builder
	 */
	@SuppressWarnings("unused")
	NativePushMessageBuilder withAttribute(String key, Object value);

	/**
	 * Sets environment attributes
	 *
	 * @param attributesMap the attributes map
	 * @return the message builder
	 */
	@SuppressWarnings("unused")
	NativePushMessageBuilder withAttributes(Map<String, Object> attributesMap);

	/**
	 * Sets custom field<br>
	 *     key/value pair will be added to the custom fields list
	 *
	 * @param key the custom filed name
	 * @param value the custom filed value
	 * @return the message builder
	 */
	@SuppressWarnings("unused")
	NativePushMessageBuilder withCustomField(String key, Object value);

	/**
	 * Sets custom fields
	 *
	 * @param customFields the custom fields
	 * @return the message builder
	 */
	NativePushMessageBuilder withCustomFields(Map<String, Object> customFields);

	/**
	 * Sets custom fields encoded as json string
	 *
	 * @param jsonString the custom fields json string
	 * @return the message builder
	 */
	NativePushMessageBuilder withCustomFields(String jsonString);

	/**
	 * Builds a native push message
	 * 
	 * @return the native push message
	 */
	NativePushMessage build() throws PushNotificationException;
}
