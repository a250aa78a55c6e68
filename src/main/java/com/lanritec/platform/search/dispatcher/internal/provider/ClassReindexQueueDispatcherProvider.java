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
 * Provider creates {@link QueueDispatcher} based where number of {@link IndexingStrategy} is determined per binding.
 * <p>
 * If only one strategy is bound it is reused, otherwise composite dispatcher {@link MultipleQueueDispatcher} is created to provide aggregate functionality
 *
 * @param <Q> queue item type
 *
 */
public class ClassReindexQueueDispatcherProvider<Q> implements Provider<QueueDispatcher<Q>> {

    /**
     * $Id:$
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Set<IndexingStrategy<Q>> strategies;

    /**
     * Constructs <code>ClassReindexQueueDispatcherProvider</code>
     *
     * @param strategies set of {@link IndexingStrategy}
     */
    @Inject
    public ClassReindexQueueDispatcherProvider(@Indexing.ClassReindex final Set<IndexingStrategy<Q>> strategies) {
        this.strategies = ImmutableSet.copyOf(strategies);
    }

    /**
     * Provides {@link QueueDispatcher} which is filled with {@link IndexingStrategy} from bindings
     *
     * {@inheritDoc}
     */
    @Override
    public QueueDispatcher<Q> get() {
        // With exactly one strategy a SingleQueueDispatcher wraps it; zero or several give a
        // MultipleQueueDispatcher, where an empty set silently drops every item. Each call returns
        // a new instance. The raw SingleQueueDispatcher call skips generic type checks.
        return (strategies.size() == 1) ? new SingleQueueDispatcher(strategies.iterator().next()) : new MultipleQueueDispatcher<>(strategies);
    }

}
