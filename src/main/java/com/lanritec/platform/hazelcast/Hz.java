/*
 * Declares how a Hazelcast instance is created, as a member from a Config or as a client from a
 * ClientConfig, and then fetched, with queries for whether it exists and which mode it uses.
 */
package com.lanritec.platform.hazelcast;

import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;

/**
 * Provides access to a configured hazelcast instance.
 * 
 */
public interface Hz
{
  public static final String VERSION = "$Id$";

  @Deprecated
  public HazelcastInstance getHazelcastInstance();

  @Deprecated
  public HazelcastInstance createHazelcastInstance(Config config);

  @Deprecated
  public HazelcastInstance createHazelcastInstance(ClientConfig clientConfig);

  @Deprecated
  public boolean isInitialized();

  @Deprecated
  public boolean isClientModeEnabled();
}
