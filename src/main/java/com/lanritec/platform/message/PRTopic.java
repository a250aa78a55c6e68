package com.lanritec.platform.message;

import java.io.Serializable;

/**
 * <p>
 * This interface represents a topic created by producer of a message.
 * This can also be interpreted as broadcasting a message to all 
 * consumers who are listening on the same topic.
 * This class provides two methods, one to broadcast the message and
 * another one to stop listening to this particular topic.
 * <p>
 */
public interface PRTopic<E extends Serializable>
{
    static final String VERSION = "$Id: PRTopic.java 187071 2016-04-12 14:16:01Z DevUserB $";

    /**
     * <p>
     * This method will broadcast the payload to consumers
     * subscribed to this topic
     * </p>
     */
    void publish(E message);

    /**
     * <p>
     * This method can be called to break the association
     * with a consumer.
     * </p>
     */
    void stopListening();
}
