package com.lanritec.platform.messaging.internal.hazelcast;

import static com.google.common.base.Preconditions.checkNotNull;

import com.hazelcast.core.IQueue;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.hazelcast.util.HazelcastOperation;
import com.lanritec.platform.messaging.messagebus.MessageHandler;
import com.lanritec.platform.messaging.messagebus.internal.Channel;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adapts a Hazelcast IQueue to the Channel contract. publish offers messages onto the queue, and
 * each registered handler is attached as an item listener. The listener id is remembered per
 * handler so that the handler can be unregistered. Cluster calls go through
 * HazelcastOperation.perform, except in destroy.
 */
public class HazelcastQueue<E extends Serializable> implements Channel<E> {

    private static final String VERSION = ModuleVersion.register("$Id$");

    private IQueue<E> mQueue;

    /**
     * Registering the same handler twice overwrites its earlier id, and the first listener stays
     * attached with no stored id to remove it by.
     */
    private final ConcurrentHashMap<MessageHandler, String> handlerIDs;
    private final String name;

    private static final LogHelper oLog = new LogHelper(HazelcastQueue.class);

    public HazelcastQueue(IQueue<E> aDistributedQueue, String aName) {
        mQueue = aDistributedQueue;
        handlerIDs = new ConcurrentHashMap<>();
        this.name = aName;
    }

    @Override
    public void publish(E message) {
        checkNotNull(message);
        HazelcastOperation.perform(() -> mQueue.offer(message));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerMessageHandler(MessageHandler<E> aMessageHandler) {
        checkNotNull(aMessageHandler);
        // HazelcastItemListener ignores the event's item and polls the queue head. Each add event
        // therefore lets every attached handler take at most one item, and whoever polls first
        // gets it.
        final String id = HazelcastOperation.perform(() -> mQueue.addItemListener(new HazelcastItemListener<>(mQueue, aMessageHandler), true));
        handlerIDs.put(aMessageHandler, id);
    }

    @Override
    public boolean unRegisterMessageHandler(MessageHandler<E> handler) {
        checkNotNull(handler);
        // The entry stays in handlerIDs after the listener is removed, so a second call looks up
        // the same id again.
        final String id = handlerIDs.get(handler);
        if (id != null) {
            return HazelcastOperation.perform(() -> mQueue.removeItemListener(handlerIDs.get(handler)));
        }
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void destroy() {
        // Destroys the distributed queue itself, not just this wrapper, and the call is made
        // directly instead of through HazelcastOperation.perform.
        mQueue.destroy();
    }
}
