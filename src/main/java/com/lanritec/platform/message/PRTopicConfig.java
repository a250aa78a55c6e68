package com.lanritec.platform.message;

import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;

/**
 * Each topic should have a config associated with it.
 * <p>
 * This interface provides a template to configure a topic.
 * One should get the appropriate configuration type and then
 * using the setters of this interface, one can set the 
 * configuration and pass this type on to create a topic.
 */
public interface PRTopicConfig<T extends Serializable>
{
    static final String VERSION = "$Id: PRTopicConfig.java 187071 2016-04-12 14:16:01Z DevUserB $";

    /**
     * @param aName Name of this topic
     */
    void setTopicName(String aName);

    /**
     * Returns name of this topic
     * @return the topic name
     */
    String getTopicName();

    /**
     * Sets the callback that handles messages of this topic.
     * @param aCallBack the message handler
     */
    void setCallback(MessageHandler<T> aCallBack);

    /**
     * Returns the callback that handles messages of this topic.
     * @return the message handler
     */
    MessageHandler<T> getCallback();

    /**
     * The message type fixes the Java class of payloads carried on this topic.
     */
    void setMessageType(Class<T> aMessageType);

    Class<T> getMessageType();
}
