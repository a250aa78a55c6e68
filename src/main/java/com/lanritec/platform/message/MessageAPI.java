package com.lanritec.platform.message;

import java.io.Serializable;

/**
 * This service provide simple API for publishing messages.
 */
public interface MessageAPI {

    /**
     * Version string only; interface fields are implicitly static and final.
     */
    static final String VERSION = "$Id: MessageAPI.java 207255 2016-08-07 10:06:46Z DevUserA $";

    /**
     * <p>
     * Creates and returns a new configuration for a broadcast topic.
     * This config can be further used to set various properties and create a new
     * topic using the variant of createTopic(config) method available in this class.
     * </p>
     * @return <code>BroadcastTopicConfig</code>
     */
    PRTopicConfig getNewBroadcastTopicConfig();

    /**
     * <p>
     * This method gets a <code>TopicConfig</code> and creates
     * a new <code>BroadcastTopic</code>. However, there will be an association between
     * the caller and the newly created topic. This association can be broken by
     * calling the method <code>stopListening()</code> on the topic object.
     * </p>
     * @param aConfig input Topic configuration
     * @return a new <code>BroadcastTopic</code>
     */
    <E extends Serializable> PRTopic<E> createTopic(PRTopicConfig aConfig);

    /**
     * <p>
     * This method will publish the given object on the given
     * topic. The object can be any object that can be serializable.
     * </p>
     * @param aTopicName Name of the topic on which the object to be published
     * @param aMessage Object that needs to be published on the given topic.
     */
    <E extends Serializable> void publish(String aTopicName, E aMessage);

    /**
     * Returns maximum recommended message size in bytes
     * @return maximum recommended message size in bytes
     */
    int getMaximumMessageSize();

    /**
     * Returns the number of messages waiting in the queue
     * @return the queue size
     */
    int getMessageQueueSize();

    /**
     * Validates the size of a message that is about to be published on a topic. If
     * the size exceeds the maximum message size a warning with the size is logged.
     *
     * @param aTopicName a topic name
     * @param aMessage the message that is to be published
     * @param tenantId id of tenant for which message is published
     * @return the size of the message in bytes
     */
    <E extends Serializable> int validateAndGetMessageSize(String aTopicName, E aMessage, String tenantId);
}
