package com.lanritec.platform.messaging.messagebus.internal;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;

/**
 * A class providing messaging for high level applications which in-turn abstracts the actual
 * implementation offered by the platform.<br>
 * 
 * Delegates all operations to the underlying {@link Channel}.
 *
 * @param <E> the message payload type to be published in the messaging system
 */
public class Messenger<E extends Serializable> implements IMessenger<E> {

	private static final String VERSION = ModuleVersion.register("$Id$");

	/**
	 * Package-visible so code in this package can reach the channel directly; every public
	 * operation here is a plain delegation to it.
	 */
	final Channel<E> mChannel;
	
	public Messenger(Channel<E> channel) {
		mChannel = channel;
	}	

	@Override
	public void publish(E message) {
		// Null messages are rejected here with a NullPointerException before reaching the channel.
		Preconditions.checkNotNull(message);
		mChannel.publish(message);		
	}
	
	@Override
	public void registerHandler(MessageHandler<E> messageHandler) {
		// Null handlers are rejected up front, so the channel never stores a null.
		Preconditions.checkNotNull(messageHandler);
		mChannel.registerMessageHandler(messageHandler);
	}

	@Override
	public boolean unregisterHandler(MessageHandler<E> messageHandler) {
		Preconditions.checkNotNull(messageHandler);
		return mChannel.unRegisterMessageHandler(messageHandler);		
	}

	@Override
	public void destroy() {
		// No null check or state flag here; whatever the channel does on repeated destroy applies.
		mChannel.destroy();
		
	}

}
