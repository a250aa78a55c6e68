/*
 * Hands out Hazelcast topics by name through the injected Hz provider, which must have created its
 * instance before the first lookup.
 */
package com.lanritec.platform.hazelcast.messaging.topic.internal;

import com.google.common.base.Preconditions;
import com.hazelcast.core.ITopic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.hazelcast.Hz;
import com.lanritec.platform.hazelcast.messaging.topic.IHazelcastDistributedTopicManager;

import java.io.Serializable;

import javax.inject.Inject;

/**
 * HazelcastDistributedTopicManager is responsible for managing a list of topics.
 * It will provide a function to create or get hazelcast topic.
 * 
 */
public class HazelcastDistributedTopicManager implements IHazelcastDistributedTopicManager
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
  private final Hz provider;
	
  @Inject
  public HazelcastDistributedTopicManager(final Hz provider)
  {
    this.provider = provider;
  }

  @Override
  public <E extends Serializable> ITopic<E> getTopic(final String name, final Class<E> type)
  {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(type);
    // Null and empty names are rejected; type is only null-checked, since the topic is looked up
    // by name alone and its element type is not verified.
    Preconditions.checkArgument(!name.isEmpty());

    return provider.getHazelcastInstance().getTopic(name);
  }
}
