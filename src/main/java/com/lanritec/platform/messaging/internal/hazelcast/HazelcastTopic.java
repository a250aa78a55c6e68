/*
 * Adapts a Hazelcast ITopic to the Channel contract. publish broadcasts a message to the topic,
 * and each handler is wrapped in a message listener that passes on getMessageObject(). The
 * listener id is kept per handler for unregistration. All cluster calls, including destroy, go
 * through HazelcastOperation.perform.
 */
package com.lanritec.platform.messaging.internal.hazelcast;

import static com.google.common.base.Preconditions.checkNotNull;

import com.hazelcast.core.ITopic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.hazelcast.util.HazelcastOperation;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.messagebus.internal.Channel;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Concrete implementation for distributed topic
 *
 * @param <E> the type of message this topic can handle
 */
public class HazelcastTopic<E extends Serializable> implements Channel<E> {

    private ITopic<E> mTopic;
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Registering a handler again replaces its stored id, while the earlier listener remains
     * subscribed.
     */
    private final ConcurrentHashMap<MessageHandler, String> handlerIDs;
    private final String name;

    public HazelcastTopic(ITopic<E> aDistributedTopic, String channelName) {
        mTopic = aDistributedTopic;
        handlerIDs = new ConcurrentHashMap<>();
        name = channelName;
    }

    @Override
    public void publish(E message) {
        checkNotNull(message);
        HazelcastOperation.perform(() -> mTopic.publish(message));
    }

    @Override
    public void registerMessageHandler(final MessageHandler<E> aMessageHandler) {
        checkNotNull(aMessageHandler);
        // A new lambda is built on each call, so the same handler registered twice receives each
        // message twice. Unlike the queue channel, every listener gets every published message.
        String id = HazelcastOperation.perform(() -> mTopic.addMessageListener((m) -> aMessageHandler.onMessage(m.getMessageObject())));
        handlerIDs.put(aMessageHandler, id);
    }

    @Override
    public boolean unRegisterMessageHandler(MessageHandler<E> handler) {
        checkNotNull(handler);
        String id = handlerIDs.get(handler);
        if (id != null) {
            // The handler's entry is left in handlerIDs after removal.
            return HazelcastOperation.perform(() -> mTopic.removeMessageListener(handlerIDs.get(handler)));
        }
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void destroy() {
        // Destroys the distributed topic for all its users, not only this channel.
        HazelcastOperation.perform(() -> mTopic.destroy());
    }
}
