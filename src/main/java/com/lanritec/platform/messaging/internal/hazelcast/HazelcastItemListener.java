package com.lanritec.platform.messaging.internal.hazelcast;

import com.hazelcast.core.IQueue;
import com.hazelcast.core.ItemEvent;
import com.hazelcast.core.ItemListener;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.messaging.messagebus.MessageHandler;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * This listener takes added items from the queue and passes them to the wrapped messageHandler
 *
 * @param <E> the type of message this Queue can handle
 */
public class HazelcastItemListener<E extends Serializable> implements ItemListener<E> {
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper oLog = new LogHelper(HazelcastItemListener.class);
    private final MessageHandler<E> mMessageHandler;
    private IQueue<E> mQueue;

    public HazelcastItemListener(IQueue<E> aDistributedQueue, MessageHandler<E> aMessageHandler) {
        mQueue = aDistributedQueue;
        mMessageHandler = aMessageHandler;
    }

    /**
     * The event's own item is ignored; instead the listener takes the head of the queue, so each
     * handler consumes at most one item per add event.
     */
    @Override
    public void itemAdded(ItemEvent<E> itemEvent) {
        try {
            // poll does not wait; if another consumer already removed the item, nothing is
            // passed on.
            E item = mQueue.poll(0, TimeUnit.MILLISECONDS);
            if (item != null) {
                mMessageHandler.onMessage(item);
            }
        } catch (InterruptedException e) {
            // An interrupt is logged and the interrupt flag is not restored.
            oLog.error("Exception while reading response", e);
        }
    }

    @Override
    public void itemRemoved(ItemEvent<E> itemEvent) {

    }
}
