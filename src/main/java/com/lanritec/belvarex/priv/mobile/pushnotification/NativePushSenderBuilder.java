package com.lanritec.belvarex.priv.mobile.pushnotification;

/**
 * 
 * The builder interface for native push sender.
 * <br>
 */
public interface NativePushSenderBuilder
{
	/**
	 * build() may throw when required values such as the platform or credentials are missing or
	 * invalid.
	 */
	String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
	String VERSION = "$Id: NativePushSenderBuilder.java 0 2019-10-10 14:59:47Z - $";

	/**
	 * Sets the target platform
	 *
	 * @param platform the target platform in string
	 * @return the push sender builder
	 */
	NativePushSenderBuilder withPlatform(String platform);

	/**
	 * Sets the target mobile platform
	 *
	 * @param mobilePlatform the target platform in the MobilePlatform enum
	 * @return the push sender builder
	 */
	NativePushSenderBuilder withPlatform(MobilePlatform mobilePlatform);

	/**
	 * Sets the push correlator
	 *
	 * @param correlator the push correlator
	 * @return the push sender builder
	 */
	NativePushSenderBuilder withCorrelator(String correlator);

	/**
	 * Sets the value for server key
	 *
	 * @param serverKey the server key value
	 * @return the push sender builder
	 */
	NativePushSenderBuilder withServerKey(String serverKey);

	/**
	 * Sets the certificate environment type for APNS push<br>
	 *     production or sandbox
	 *
	 * @param isProduction certificate environment type
	 * @return the push sender builder
	 */
	NativePushSenderBuilder withProduction(boolean isProduction);

	/**
	 * Sets the certificate value for APNS push
	 *
	 * @param certificate the certificate value in bytes
	 * @return the push sender builder
	 */
	NativePushSenderBuilder withCertificate(byte[] certificate);

	/**
	 * Sets the certificate passphrase for APNS push
	 *
	 * @param passphrase the certificate passphrase
	 * @return the push sender builder
	 */
	NativePushSenderBuilder withPassphrase(String passphrase);

	/**
	 * Sets whether to open connection immediately or lazily
	 *
	 * @param isLazy lazy connection for push sending
	 * @return the push sender builder
	 */
	NativePushSenderBuilder withLazyOpen(boolean isLazy);

	/**
	 * Builds a native push sender
	 *
	 * @return the native push sender
	 */
	NativePushSender build() throws PushNotificationException;
}
