package com.lanritec.platform.messaging.messagebus.internal;

import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;

/**
 * A class providing messaging for high level applications which in-turn abstracts the actual
 * implementation offered by the platform.<br>
 * 
 * Channel Abstracts the messaging implementation.
 * 
 *
 * @param <E> the message payload type to be published in the messaging system
 */
public interface Channel<E extends Serializable> {

	/**
	 * Sends the payload to every handler registered on this channel.
	 */
	void publish(E message);

	void registerMessageHandler(MessageHandler<E> messageHandler);

	/**
	 * Returns whether the handler was registered and has now been removed.
	 */
	boolean unRegisterMessageHandler(MessageHandler<E> messageHandler);
	
	String getName();
	
	void destroy();

}
