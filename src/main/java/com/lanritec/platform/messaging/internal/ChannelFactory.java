package com.lanritec.platform.messaging.internal;

import com.lanritec.platform.messaging.messagebus.IMessenger;

import java.io.Serializable;

/**
 * Hands out one messenger per name so that every caller asking for the same name shares the same
 * messenger and its underlying channel.
 */
public interface ChannelFactory {

    /**
     * Factory method to obtain a reference to a messenger.
     * This method will create a new instance if one does not exist, or return an existing instance with the given topic has already been created.
     *
     * @param aName  Name of the topic
     * @param messageType Data type of the Message
     * @param <T>         the Type of messge that can be published by this channel
     * @return IMessenger reference for the channel
     */
    <T extends Serializable> IMessenger<T> getOrCreateChannel(String aName, Class<T> messageType);
}
