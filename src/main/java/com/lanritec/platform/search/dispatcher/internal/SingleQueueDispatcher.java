/*
 * Routes every queue item to one indexing strategy and calls accepts before processQueueItem, so
 * the strategy only processes items it has agreed to handle. Apart from the strategy no state is
 * kept, so items may be dispatched in any order.
 */
package com.lanritec.platform.search.dispatcher.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.dispatcher.QueueDispatcher;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;

/**
 * {@link QueueDispatcher} of a queue that a single {@link IndexingStrategy} serves.
 *
 * @param <Q> queue item (Entity or Queue Operation)
 */
public class SingleQueueDispatcher<Q> implements QueueDispatcher<Q> {

    /**
     * $Id:$
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexingStrategy<Q> strategy;

    /**
     * Constructs <code>SingleQueueDispatcher</code>
     *
     * @param strategy the {@link IndexingStrategy} of the queue
     */
    public SingleQueueDispatcher(final IndexingStrategy<Q> strategy) {
        this.strategy = strategy;
    }

    /**
     * Process the queue item in the strategy when it accepts it; an item it does not accept is
     * dropped, as the composite dispatcher drops an item no strategy accepts.
     *
     * {@inheritDoc}
     */
    @Override
    public void dispatchIndexingQueueItem(final Q item) {
        // An item the strategy rejects produces no call and no error, so the caller gets no sign
        // that it was skipped.
        if (strategy.accepts(item)) {
            strategy.processQueueItem(item);
        }
    }
}
