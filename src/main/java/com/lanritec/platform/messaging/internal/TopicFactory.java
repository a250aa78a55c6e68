/*
 * Hands out one IMessenger per topic name. On the first request for a name, it asks the injected
 * TopicProvider for a Channel, wraps it in a Messenger and stores the result in a concurrent map.
 * Repeat requests for that name get the stored messenger.
 */
package com.lanritec.platform.messaging.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.messagebus.IMessenger;
import com.lanritec.platform.messaging.messagebus.internal.Channel;
import com.lanritec.platform.messaging.messagebus.internal.Messenger;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Creates and manages the objects of {@link com.lanritec.platform.messaging.messagebus.internal.Channel}
 */
public class TopicFactory implements ChannelFactory {

    private MessagingProvider mMessagingProvider;
    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * The key is the topic name alone, so the message class does not distinguish entries.
     */
    private final Map<String, IMessenger<? extends Serializable>> messengers = new ConcurrentHashMap<>();

    @Inject
    public TopicFactory(TopicProvider aTopicProvider) {
        mMessagingProvider = aTopicProvider;
    }

    @Override
    public <T extends Serializable> IMessenger<T> getOrCreateChannel(String aTopicName, Class<T> messageType) {
        checkNotNull(aTopicName);
        checkArgument(!aTopicName.isEmpty(), "Topic name cannot be empty");
        checkNotNull(messageType);

        // The cast is unchecked. A later request that uses the same name with another message
        // class receives the messenger created for the first class.
        if (messengers.containsKey(aTopicName)) {
            return (IMessenger<T>) messengers.get(aTopicName);
        }

        // Checking and inserting are separate steps. Concurrent first requests for one name each
        // build a channel, putIfAbsent keeps the earliest, and every caller returns its own
        // messenger.
        Channel<T> channel = mMessagingProvider.create(aTopicName, messageType);
        IMessenger<T> messenger = new Messenger<>(channel);
        messengers.putIfAbsent(aTopicName, messenger);
        return messenger;
    }
}
