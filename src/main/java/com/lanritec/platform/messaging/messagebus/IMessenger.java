package com.lanritec.platform.messaging.messagebus;

import java.io.Serializable;

/**
 * A class providing messaging for high level applications which in-turn abstracts the actual
 * implementation offered by the platform.<br>
 *
 * @param <E> the message payload type to be published in the messaging system
 */
public interface IMessenger<E extends Serializable> {

	/**
	 * Publish (send) a message to the channel.
	 */
	void publish(E message);

	/**
	 * It accepts the implementation of the abstract method 'onMessage' which receives the
	 * message payload object.
	 */
	void registerHandler(MessageHandler<E> messageHandler);

	/**
	 * Unregister or un subscribe for messages
	 */
	boolean unregisterHandler(MessageHandler<E> messageHandler);
	
	/**
     * Destroy messenger
     */
    void destroy();

}
