package com.lanritec.platform.hazelcast.messaging.topic;

import com.hazelcast.core.ITopic;

import java.io.Serializable;

/**
 * HazelcastDistributedTopicManager is responsible for managing a list of topics.
 * It will provide a function to create or get hazelcast topic.
 * 
 */
public interface IHazelcastDistributedTopicManager
{
	/**
	 * return's with a reference to a hazelcast topic. if it doesn't exist it will create it.
	 * @param name the name of the topic - this must match with the name of other applications that want to communicate with this one.
	 * @param type the object type in the topic.
	 * @return a reference to implementation of hazelcast topic data grid.
	 */
	<E extends Serializable> ITopic<E> getTopic(final String name , final Class<E> type);
}
