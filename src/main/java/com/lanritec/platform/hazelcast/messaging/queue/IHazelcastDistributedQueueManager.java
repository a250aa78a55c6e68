package com.lanritec.platform.hazelcast.messaging.queue;

import com.hazelcast.core.IQueue;

import java.io.Serializable;

/**
 * HazelcastDistributedQueueManager is responsible for managing a list of queues.
 * It will provide a function to create or get hazelcast queue.
 *
 */
public interface IHazelcastDistributedQueueManager
{
	/**
	 * return's with a reference to a hazelcast queue. if it doesn't exist it will create it.
	 * @param name the name of the queue.
	 * @param type the object type to be in the queue.
	 * @return a reference to implementation of a hazelcast queue data grid.
	 */
	<E extends Serializable> IQueue<E> getQueue(final String name , final Class<E> type);
}
