package com.lanritec.platform.messaging.internal.hazelcast;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.hazelcast.core.ITopic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.hazelcast.messaging.topic.IHazelcastDistributedTopicManager;
import com.lanritec.platform.messaging.internal.TopicProvider;
import com.lanritec.platform.messaging.messagebus.internal.Channel;

import java.io.Serializable;

import javax.inject.Inject;

/**
 * This class is single point contact for creating Hazelcast backed topic channels
 */
public class HazelcastTopicProvider implements TopicProvider {

    private static final String VERSION = ModuleVersion.register("$Id$");

    private final IHazelcastDistributedTopicManager mDistributedMessageManager;

    @Inject
    public HazelcastTopicProvider(IHazelcastDistributedTopicManager aDistributedMessageManager) {
        mDistributedMessageManager = aDistributedMessageManager;
    }

    /**
     * Creates a channel backed by the distributed topic with the given name
     *
     * @param name the name of the topic
     * @param messageType the data type of the messages
     * @return distributed messagebus topic reference
     */
    @Override
    public <T extends Serializable> Channel<T> create(String name, Class<T> messageType) {
        checkNotNull(name);
        checkNotNull(messageType);
        checkArgument(!name.isEmpty(), "Name of the channel cannot be an empty string");
        // The topic manager is asked by name, so channels created under the same name publish to
        // the topic it returns for that name.
        ITopic<T> iTopic = mDistributedMessageManager.getTopic(name, messageType);
        return new HazelcastTopic<>(iTopic, name);
    }
}
