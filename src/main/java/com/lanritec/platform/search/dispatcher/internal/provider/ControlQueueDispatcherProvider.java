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
public class ControlQueueDispatcherProvider<Q> implements Provider<QueueDispatcher<Q>> {

    /**
     * $Id:$
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Set<IndexingStrategy<Q>> strategies;

    /**
     * Constructs <code>ControlQueueDispatcherProvider</code>
     *
     * @param strategies set of {@link IndexingStrategy}
     */
    @Inject
    public ControlQueueDispatcherProvider(@Indexing.Control final Set<IndexingStrategy<Q>> strategies) {

        this.strategies = ImmutableSet.copyOf(strategies);
    }

    /**
     * Provides {@link QueueDispatcher} which is filled with {@link IndexingStrategy} from bindings
     *
     * {@inheritDoc}
     */
    @Override
    public QueueDispatcher<Q> get() {

        // Exactly one strategy is wrapped in a SingleQueueDispatcher; otherwise a
        // MultipleQueueDispatcher is built, and with no strategies bound it drops every item. Each
        // call creates a fresh dispatcher. The raw SingleQueueDispatcher construction skips
        // generic type checking.
        return (strategies.size() == 1) ? new SingleQueueDispatcher(strategies.iterator().next()) : new MultipleQueueDispatcher<>(strategies);

    }

}
