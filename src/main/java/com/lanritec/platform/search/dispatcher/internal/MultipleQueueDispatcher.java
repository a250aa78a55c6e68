package com.lanritec.platform.search.dispatcher.internal;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.dispatcher.QueueDispatcher;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;

import java.util.Set;

/**
 * {@link QueueDispatcher} that "combine" number of {@link IndexingStrategy} into one
 *
 * @param <Q> queue item (Entity or Queue Operation)
 *
 */
public class MultipleQueueDispatcher<Q> implements QueueDispatcher<Q> {

    /**
     * $Id:$
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Set<IndexingStrategy<Q>> strategies;

    /**
     * Constructs <code>MultipleQueueDispatcher</code>
     *
     * @param strategies given {@link IndexingStrategy} instances
     */
    public MultipleQueueDispatcher(final Set<IndexingStrategy<Q>> strategies) {
        this.strategies = ImmutableSet.copyOf(strategies);
    }

    /**
     * Process queue item in the first {@link IndexingStrategy} that accepts it
     *
     * {@inheritDoc}
     */
    @Override
    public void dispatchIndexingQueueItem(final Q item) {
        // Only the first accepting strategy processes the item, and the choice depends on set
        // iteration order, so strategies should accept disjoint items. An item that no strategy
        // accepts is dropped without notice.
        for (final IndexingStrategy<Q> strategy : strategies) {
            if (strategy.accepts(item)) {
                strategy.processQueueItem(item);
                break;
            }
        }
    }
}
