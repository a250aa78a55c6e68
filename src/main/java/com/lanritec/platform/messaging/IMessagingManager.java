package com.lanritec.platform.messaging;

import com.lanritec.platform.messaging.messagebus.IMessenger;

import java.io.Serializable;

/**
 * Entry point for entire subsystem.
 */
public interface IMessagingManager {

    /**
     * Factory method to obtain a reference to a distributed topic.
     * This method will create a new instance if one does not exist, or return an existing instance with the given topic has already been created.
     *
     * @param aTopicName  Name of the topic
     * @param messageType Data type of the Message
     * @param <T>         the Type of messge that can be published by this topics
     * @return IMessenger reference for the topic
     */
    <T extends Serializable> IMessenger<T> getTopic(String aTopicName, Class<T> messageType);

    /**
     * Factory method to obtain reference to distributed work queue.
     * This method will create a new instance if one does not exist, or return an existing instance with the given name has already been created.
     *
     * @param aQueueName  - Name of the work queue
     * @param payLoadClass the data type of payload
     * @param <T>          the type of messages this queue supports
     * @return messagebus interface for distributed queue
     */
    <T extends Serializable> IMessenger<T> getQueue(String aQueueName, Class<T> payLoadClass);
}
