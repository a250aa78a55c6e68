package com.lanritec.belvarex.priv.mobile.pushnotification;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/**
 * Factory interface to create instances of classes that implement Push
 * Notification interface and functionality available in this package. <br>
 * <br>
 */
public abstract class PushNotificationFactory
{
	/**
	 * Root factory for push notification objects; every create-method returns a new object from
	 * the loaded implementation.
	 */
	public final static String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
    public final static String VERSION = ModuleVersion.register("$Id: PushNotificationFactory.java 0 2019-10-10 14:59:47Z - $");

	private static final LogHelper oLog = new LogHelper(PushNotificationFactory.class);
    
    /**
     * Cached singleton; it stays null until a load succeeds, so a failed load can be retried.
     */
    private static PushNotificationFactory instance;

	/**
	 * Creates the object to build push message
	 * 
	 * @return the message builder
	 */
    @SuppressWarnings("unused")
    public abstract MessageBuilder createMessageBuilder();

	/**
	 * Creates the object to retrieve push configuration
	 *
	 * @param application
	 *            The application name
	 * @return the push configuration
	 * @throws PushNotificationException
	 *             The push notification exception
	 */
    @SuppressWarnings("unused")
    public abstract PushConfiguration createPushConfiguration(String application) throws PushNotificationException;

	/**
	 * Creates the object to retrieve push configuration
	 * 
	 * @param application
	 *            The application name
	 * @param tokens
	 *            The cache of tokens
	 * @return the push configuration
	 * @throws PushNotificationException
	 *             The push notification exception
	 */
    @SuppressWarnings("unused")
    public abstract PushConfiguration createPushConfiguration(String application, Set<String> tokens) throws PushNotificationException;

	/**
	 * Creates the object to retrieve push configuration for specific application version
	 *
	 * @param application
	 *            The application name
	 * @param version
	 *            The application version
	 * @return the push configuration
	 * @throws PushNotificationException
	 *             The push notification exception
	 */
    @SuppressWarnings("unused")
	public abstract PushConfiguration createPushConfiguration(String application, String version) throws PushNotificationException;

	/**
	 * Creates the object to retrieve push configuration for specific application version with overwritten tokens list
	 *
	 * @param application
	 *            The application name
	 * @param version
	 *            The application version
	 * @param tokens
	 *            The cache of tokens

	 * @return the push configuration
	 * @throws PushNotificationException
	 *             The push notification exception
	 */
    @SuppressWarnings("unused")
	public abstract PushConfiguration createPushConfiguration(String application, String version, Set<String> tokens) throws PushNotificationException;

	/**
	 * Creates push configuration
	 *
	 * @param application
	 *            The application name
	 * @param version
	 *            The application version
	 * @param tokens
	 *            The cache of tokens
	 * @param cuttingLength
	 *             The minimum cutting length
	 * @return the push configuration
	 * @throws PushNotificationException
	 *             The push notification exception
	 */
    @SuppressWarnings("unused")
	public abstract PushConfiguration createPushConfiguration(String application, String version, Set<String> tokens, int cuttingLength) throws PushNotificationException;

	/**
	 * Creates the object for push notification
	 * 
	 * @param pushConfig
	 *            The push configuration
	 * @return the push notifier
	 */
    @SuppressWarnings("unused")
    public abstract PushNotifier createPushNotifier(PushConfiguration pushConfig) throws PushNotificationException;

	/**
	 * Create apns tokens cleaner, that will remove all inactive tokens using
	 * APNS internal API
	 * 
	 * @param pushConfig
	 *            The push configuration
	 * @return the apns cleaner
	 */
    @SuppressWarnings("unused")
    public abstract APNSTokensCleaner createAPNSInactiveTokensCleaner(PushConfiguration pushConfig)
		    throws PushNotificationException;
    
    /**
     * Creates the context with the current application and operator ids.
     */
    public abstract OperatorContext createOperatorContext() throws PushNotificationException;

	/**
	 * Synchronized so that concurrent first calls do not create two instances.
	 */
	public static synchronized PushNotificationFactory getInstance() throws PushNotificationException
	{
		if (instance == null)
		{
			try
			{
				// Loaded by class name, so the implementation must be on the classpath and have a
				// public no-argument constructor.
				Class<?> extended = Class.forName("com.lanritec.belvarex.integration.mobile.internal.pushnotifications.DefaultPushNotificationFactory");
				instance = (PushNotificationFactory) extended.newInstance();
			}
			catch (Exception ex)
			{
				oLog.error("Can't create push notification factory", ex);
				// Wraps every load failure, such as a missing class, a failed cast or a
				// constructor error, in a PushNotificationException after logging it.
				throw new PushNotificationException("Can't create push notification factory", ex);
			}
		}

		return instance;
	}

	/**
	 * Create the object for token management
	 * @return the token manager object
	 * @throws PushNotificationException
	 *               The push notification exception
	 */
    @SuppressWarnings("unused")
    public abstract TokenManager createTokenManager() throws PushNotificationException;

	/**
	 * create the object for push connection testing
	 * 
	 * @return the PushConnectionTester object
	 */
    @SuppressWarnings("unused")
    public abstract PushConnectionTester createPushConnectionTester();
}
