package com.lanritec.platform.search.dispatcher.internal.provider;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.dispatcher.QueueDispatcher;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;
import com.lanritec.platform.search.dispatcher.internal.MultipleQueueDispatcher;
import com.lanritec.platform.search.dispatcher.internal.SingleQueueDispatcher;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Provides {@link QueueDispatcher} based where number of {@link IndexingStrategy} is determined by size of bound strategies.
 * <p>
 * If only one strategy is bound it is reused, otherwise composite dispatcher {@link MultipleQueueDispatcher} is created to provide aggregate functionality
 *
 * @param <Q> queue item type
 *
 */
public class IncrementalQueueDispatcherProvider<Q> implements Provider<QueueDispatcher<Q>>{

    /**
     * $Id:$
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Set<IndexingStrategy<Q>> strategies;

    /**
     * Constructs <code>IncrementalQueueDispatcherProvider</code>
     *
     * @param strategies set of {@link IndexingStrategy}
     */
    @Inject
    public IncrementalQueueDispatcherProvider(@Indexing.Incremental final Set<IndexingStrategy<Q>> strategies) {
        this.strategies = ImmutableSet.copyOf(strategies);
    }

    /**
     * Provides {@link QueueDispatcher} which is filled with {@link IndexingStrategy} from bindings
     *
     * {@inheritDoc}
     */
    @Override
    public QueueDispatcher<Q> get() {

        // One bound strategy yields a SingleQueueDispatcher; zero or several yield a
        // MultipleQueueDispatcher, which with an empty set drops every item unprocessed. Every
        // call constructs a new dispatcher. The raw SingleQueueDispatcher constructor skips
        // generic type checks.
        return (strategies.size() == 1) ? new SingleQueueDispatcher(strategies.iterator().next()) : new MultipleQueueDispatcher<>(strategies);

    }

}
