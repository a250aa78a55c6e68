/*
 * Public entry point that validates topic and queue requests and hands them to the injected
 * TopicFactory or QueueFactory. Those two factories hold the per-name messenger caches, and the
 * manager keeps no other state.
 */
package com.lanritec.platform.messaging.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.messagebus.IMessenger;

import java.io.Serializable;

import javax.inject.Inject;

/**
 * Entry point for entire subsystem.
 */
public class MessagingManager implements IMessagingManager {

    private static final String VERSION = ModuleVersion.register("$Id$");

    protected final TopicFactory mTopicFactory;
    protected final QueueFactory mQueueFactory;

    @Inject
    public MessagingManager(TopicFactory aTopicFactory,
                            QueueFactory aQueueFactory) {
        mTopicFactory = aTopicFactory;
        mQueueFactory = aQueueFactory;
    }

    @Override
    public <T extends Serializable> IMessenger<T> getTopic(String aTopicKey, Class<T> messageType) {
        // A null name or type throws NullPointerException and an empty name throws
        // IllegalArgumentException before the factory is reached.
        checkNotNull(aTopicKey);
        checkArgument(!aTopicKey.isEmpty(), "Name of topic cannot be empty string");
        checkNotNull(messageType);
        return mTopicFactory.getOrCreateChannel(aTopicKey, messageType);
    }

    @Override
    public <T extends Serializable> IMessenger<T> getQueue(String aQueueKey, Class<T> payLoadClass) {
        // Topics and queues are cached by separate factories, so the same name can exist both as a
        // topic and as a queue.
        checkNotNull(aQueueKey);
        checkArgument(!aQueueKey.isEmpty(), "Name of queue cannot be empty string");
        checkNotNull(payLoadClass);
        return mQueueFactory.getOrCreateChannel(aQueueKey, payLoadClass);
    }
}
