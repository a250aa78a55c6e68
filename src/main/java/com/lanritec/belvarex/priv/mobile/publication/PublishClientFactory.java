package com.lanritec.belvarex.priv.mobile.publication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Factory for publication clients
 * <br>
 */
public abstract class PublishClientFactory
{
	/**
	 * Concrete factories are created by getInstance(); the abstract methods each return new
	 * objects.
	 */
	public final static String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
	public final static String VERSION = ModuleVersion.register("$Id: PublishClientFactory.java 0 2019-10-10 14:59:47Z - $");

	private static final LogHelper oLog = new LogHelper(PublishClientFactory.class);

	/**
	 * Creates new instance of configuration builder
	 *
	 * @return new instance of configuration builder
	 * @throws PublishException if there was a problem
	 */
	public abstract PublishClientConfigurationBuilder createConfigurationBuilder() throws PublishException;

	/**
	 * Creates new instance of publish client
	 *
	 * @param cfg configuration
	 * @return new instance of publish client
	 * @throws PublishException if there was a problem
	 */
	public abstract PublishClient createPublishClient(PublishClientConfiguration cfg) throws PublishException;

	/**
	 * Creates new instance of publish tracker
	 *
	 * @return new instance of publish tracker
	 * @throws PublishException if there was a problem
	 */
	@SuppressWarnings("unused")
	public abstract PublishTracker createPublishTracker() throws PublishException;

	/**
	 * Cached singleton; it is set only after the implementation has loaded successfully.
	 */
	private static PublishClientFactory instance;

	/**
	 * Synchronized so that concurrent first calls create a single instance. A failed load leaves
	 * the field null, so the next call tries again.
	 */
	public static synchronized PublishClientFactory getInstance() throws PublishException {
		if (null == instance) {
			try {
				// Loaded by name so the public API does not depend at compile time on the
				// implementation module.
				Class<?> extended = Class.forName("com.lanritec.belvarex.integration.mobile.internal.publication.DefaultPublishClientFactory");
				instance = (PublishClientFactory) extended.newInstance();
			}
			catch (Exception e) {
				oLog.error("Can't create publish client factory", e);
				// Logs and rethrows as PublishException, so callers never get a null factory.
				throw new PublishException("Can't create publish client factory", e);
			}
		}
		return instance;
	}
}
