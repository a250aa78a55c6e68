package com.lanritec.platform.hazelcast;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Provides a Hazelcast instance
 *  
 */
public class HazelcastProvider implements Hz
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
	/**
	 * Volatile so that other threads see the flag; instance and client mode are set before it, so
	 * a reader who sees true also sees them.
	 */
	private volatile boolean initialized = false;
	private HazelcastInstance instance;
	private boolean mIsClientMode = false;

	/**
	 * returns the hazelcast instance.
	 * 
	 * @return hazelcast instance
	 */
	@Override
	public HazelcastInstance getHazelcastInstance()
	{
		if (!initialized)
		{
			// Fails fast rather than return null before either create method has run.
			throw new RuntimeException("Hazelcast Module was used prior to it's initialization in the Cluster Module");
		}

		return instance;
	}

	/**
	 * if hazelcast module is not initiated, create a new hazelcast instance. Throws exception if its already
	 * initialized.
	 * 
	 * @param config
	 *            the configuration
	 * @return the hazelcast instance
	 */
	@Override
	public HazelcastInstance createHazelcastInstance(Config config)
	{
		// The check and the set are not atomic, so two threads creating at once could both pass;
		// the single creation is left to the caller.
		if (!initialized)
		{
			// If creation throws, the flag stays false and a later create may try again.
			instance = instanceInternal(config);
			initialized = true;
			return instance;
		}
		else
		{
			throw new RuntimeException("Hazelcast Module was already initialized. Second creation caller detected");
		}
	}

	/**
	 * if hazelcast module is not initiated, create a new hazelcast instance. Throws exception if its already
	 * initialized.
	 * 
	 * @param config
	 *            the configuration
	 * @return the hazelcast instance
	 */
	@Override
	public HazelcastInstance createHazelcastInstance(ClientConfig config)
	{
		if (!initialized)
		{
			instance = instanceInternal(config);
			// Client mode is set before the flag so that isClientModeEnabled is settled once
			// isInitialized reports true.
			mIsClientMode = true;
			initialized = true;
			return instance;
		}
		else
		{
			throw new RuntimeException("Hazelcast Module was already initialized. Second creation caller detected");
		}
	}

	/**
	 * @return true if the module has been initialized.
	 */
	@Override
	public boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * @return true if the mode is client mode.
	 */
	@Override
	public boolean isClientModeEnabled()
	{

		return mIsClientMode;
	}
	
	/**
	 * Protected so subclasses can supply an instance without starting a real cluster member or
	 * client.
	 */
	protected HazelcastInstance instanceInternal(Config config)
	{

		return Hazelcast.newHazelcastInstance(config);
	}

	protected HazelcastInstance instanceInternal(ClientConfig clientConfig)
	{

		return HazelcastClient.newHazelcastClient(clientConfig);
	}
}
