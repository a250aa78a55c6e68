package com.lanritec.platform.messaging.internal.hazelcast;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.hazelcast.core.IQueue;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.hazelcast.messaging.queue.IHazelcastDistributedQueueManager;
import com.lanritec.platform.messaging.internal.QueueProvider;
import com.lanritec.platform.messaging.messagebus.internal.Channel;

import java.io.Serializable;

import javax.inject.Inject;

/**
 * This class is single point contact for creating Hazelcast backed queue channels
 */
public class HazelcastQueueProvider implements QueueProvider {

    private static final String VERSION = ModuleVersion.register("$Id$");

    private final IHazelcastDistributedQueueManager mDistributedQueueManager;

    @Inject
    public HazelcastQueueProvider(IHazelcastDistributedQueueManager aDistributedQueueManager) {
        mDistributedQueueManager = aDistributedQueueManager;
    }

    /**
     * Creates a channel backed by the distributed queue with the given name
     *
     * @param aName - name of the distributed queue to be created
     * @param payLoadClass the data type of the payload
     * @return distributed queue reference
     */
    @Override
    public <T extends Serializable> Channel<T> create(String aName, Class<T> payLoadClass) {
        checkNotNull(aName);
        checkNotNull(payLoadClass);
        checkArgument(!aName.isEmpty(), "Name of the channel cannot be an empty string");
        // The queue manager is asked by name, so channels created under the same name use the
        // queue it returns for that name.
        IQueue<T> queue = mDistributedQueueManager.getQueue(aName, payLoadClass);
        return new HazelcastQueue<>(queue, aName);
    }
}
