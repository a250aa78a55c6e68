package com.lanritec.platform.messaging.internal;

import com.lanritec.platform.messaging.messagebus.internal.Channel;

import java.io.Serializable;

/**
 * Contract for communication layer
 */
public interface MessagingProvider {

    /**
     * The factory method to create a distributed channel
     *
     * @param name the name of the channel
     * @param payLoadClass the data type of the payload
     * @return reference to the distributed channel
     */
    <T extends Serializable> Channel<T> create(String name, Class<T> payLoadClass);
}
