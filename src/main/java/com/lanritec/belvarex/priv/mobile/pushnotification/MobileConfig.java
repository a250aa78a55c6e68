package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.KeyStore;
import java.util.Set;

/**
 * Interface for mobile config. <br>
 * <br>
 */
public interface MobileConfig
{
	/**
	 * Per-platform push credentials; getConfiguredPlatforms() lists the platforms that are set up.
	 */
	String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
    String VERSION = ModuleVersion.register("$Id: MobileConfig.java 0 2019-10-10 14:59:47Z - $");

	/**
	 * Get apns pass phrase
	 *
	 * @return the apns pass phrase
	 */
    @SuppressWarnings("unused")
    String getApnsPassphrase();

	/**
	 * Get apns key store
	 *
	 * @return the apns key store
	 */
    @SuppressWarnings("unused")
    KeyStore getApnsKeyStore();

	/**
	 * Get gcm api key
	 *
	 * @return the gcm api key
	 */
    @SuppressWarnings("unused")
    String getGcmApiKey();

	/**
	 * Get configured platforms
	 *
	 * @return the configured platforms
	 */
    @SuppressWarnings("unused")
    Set<MobilePlatform> getConfiguredPlatforms();

	/**
	 * Use apns sandbox
	 *
	 * @return the use apns sandbox
	 */
    @SuppressWarnings("unused")
    boolean useApnsSandbox();

	/**
	 * Get ios mobile app id
	 *
	 * @return the ios mobile app id
	 */
    @SuppressWarnings("unused")
    String getIosMobileAppId();

	/**
	 * Get android mobile app id
	 *
	 * @return the android mobile app id
	 */
    @SuppressWarnings("unused")
    String getAndroidMobileAppId();

	/**
	 * Get mobile guid
	 *
	 * @return the mobile guid
	 */
    @SuppressWarnings("unused")
	String getMobileGuid();
}
