package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * The factory for native push notification objects.
 * <br>
 *
 */
@SuppressWarnings("unused")
public abstract class NativePushNotificationFactory
{
	public final static String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
	/**
	 * Has a separate singleton from PushNotificationFactory, loaded from its own implementation
	 * class.
	 */
	public final static String VERSION = ModuleVersion.register("$Id: NativePushNotificationFactory.java 0 2019-10-10 14:59:47Z - $");

	private static final LogHelper oLog = new LogHelper(NativePushNotificationFactory.class);

	/**
	 * Gets the instance of NativePushNotificationFactory
	 *
	 * @return the push notification factory
	 *
	 * @throws PushNotificationException push notification exception
	 */
	public static synchronized NativePushNotificationFactory getInstance() throws PushNotificationException
	{
		// Lazily created under the class lock. A failed load leaves the field null, so the next
		// call tries again.
		if (instance == null)
		{
			try
			{
				// Loaded by name to avoid a compile-time dependency on the implementation module.
				Class<?> extended = Class.forName("com.lanritec.belvarex.integration.mobile.internal.pushnotifications.DefaultNativePushNotificationFactory");
				instance = (NativePushNotificationFactory) extended.newInstance();
			}
			catch (Exception ex)
			{
				oLog.error("Can't create native push notification factory", ex);
				// Callers get an exception, never null, when the implementation cannot be loaded
				// or created.
				throw new PushNotificationException("Can't create native push notification factory", ex);
			}
		}

		return instance;
	}

	/**
	 * Creates the message builder
	 * 
	 * @return the message builder
	 */
    public abstract NativePushMessageBuilder createMessageBuilder();

	/**
	 * Creates the native push sender builder
	 *
	 * @return the native push sender builder
	 */
	public abstract NativePushSenderBuilder createNativePushSenderBuilder();

	/**
	 * Create the APNS push sender using connection instantiation
	 *
	 * @param bundleId App bundle id for APNS push topic
	 * @param isProduction Use APNS production mode if true, or APNS sandbox mode if false
	 * @param certificate Certificate
	 * @param password Certificate password
	 * @param isLazy Is lazy connection to APNS (Connect while sending, not at instantiation)
	 * @return the push sender for APNS
	 *
	 * @throws PushNotificationException push notification exception
	 */
	public abstract NativePushSender createIosPushSender(String bundleId, boolean isProduction, byte[] certificate, String password, boolean isLazy) throws PushNotificationException;

	/**
	 * Create the GCM push sender using connection instantiation
	 *
	 * @param gcmApiKey GCM Api Key
	 * @param senderId Push sender id
	 * @param isLazy Is lazy connection
	 * @return the push sender for Android/GCM
	 *
	 * @throws PushNotificationException push notification exception
	 */
	public abstract NativePushSender createAndroidPushSender(String gcmApiKey, String senderId, boolean isLazy) throws PushNotificationException;

	/**
	 * Variable that represents the instance of NativePushNotificationFactory
	 */
	private static NativePushNotificationFactory instance;
}
