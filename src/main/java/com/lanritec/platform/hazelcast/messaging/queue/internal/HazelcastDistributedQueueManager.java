/*
 * Hands out Hazelcast distributed queues by name through the injected Hz provider, which must have
 * created its instance before the first lookup.
 */
package com.lanritec.platform.hazelcast.messaging.queue.internal;

import com.google.common.base.Preconditions;
import com.hazelcast.core.IQueue;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.hazelcast.Hz;
import com.lanritec.platform.hazelcast.messaging.queue.IHazelcastDistributedQueueManager;

import java.io.Serializable;

import javax.inject.Inject;

/**
 * HazelcastDistributedQueueManager is responsible for managing a list of queues.
 * It will provide a function to create or get hazelcast queue.
 *
 */
public class HazelcastDistributedQueueManager implements IHazelcastDistributedQueueManager
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
  private final Hz provider;
	
  @Inject
  public HazelcastDistributedQueueManager(final Hz provider)
  {
    this.provider = provider;
  }

  @Override
  public <E extends Serializable> IQueue<E> getQueue(final String name, final Class<E> type)
  {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(type);
    // Null and empty names are rejected; type is only null-checked, since the queue is looked up
    // by name alone and its element type is not verified.
    Preconditions.checkArgument(!name.isEmpty());

    return provider.getHazelcastInstance().getQueue(name);
  }
}
