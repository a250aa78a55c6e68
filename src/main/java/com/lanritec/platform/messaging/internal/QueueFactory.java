/*
 * Hands out one IMessenger per queue name. On the first request for a name, it creates a Channel
 * through the injected QueueProvider, wraps it in a Messenger and stores it in a concurrent map.
 * Later requests for that name return the stored messenger.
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
public class QueueFactory implements ChannelFactory {

    private static final String VERSION = ModuleVersion.register("$Id$");

    private MessagingProvider mMessagingProvider;
    /**
     * The key is the queue name only, and the payload class is not part of it.
     */
    private final Map<String, IMessenger<? extends Serializable>> messengers = new ConcurrentHashMap<>();

    @Inject
    public QueueFactory(QueueProvider aQueueProvider) {
        mMessagingProvider = aQueueProvider;
    }

    @Override
    public <T extends Serializable> IMessenger<T> getOrCreateChannel(String aQueueName, Class<T> payLoadClass) {
        checkNotNull(aQueueName);
        checkArgument(!aQueueName.isEmpty(), "Queue name cannot be empty");
        checkNotNull(payLoadClass);

        // The cast is unchecked. A second call with the same name but a different payload class
        // returns the messenger built for the first class.
        if (messengers.containsKey(aQueueName)) {
            return (IMessenger<T>) messengers.get(aQueueName);
        }

        // If two callers miss the map for the same name at once, each creates its own channel.
        // putIfAbsent keeps only the first one stored, but each caller still gets the messenger it
        // built.
        Channel<T> channel = mMessagingProvider.create(aQueueName, payLoadClass);
        IMessenger<T> messenger = new Messenger<>(channel);
        messengers.putIfAbsent(aQueueName, messenger);
        return messenger;
    }
}
