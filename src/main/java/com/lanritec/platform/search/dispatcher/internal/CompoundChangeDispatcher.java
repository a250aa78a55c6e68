package com.lanritec.platform.search.dispatcher.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.DispatchedChange;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * {@link ChangeDispatcher} that "combines" all {@link ChangeDispatcher} implementations into one
 *
 *
 */
public class CompoundChangeDispatcher implements ChangeDispatcher {

    /**
     * $Id:$
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<ChangeDispatcher> dispatchers;

    /**
     * Constructs <code>CompoundChangeDispatcher</code> with provided set of <code>ChangeDispatcher</code> implementations
     *
     * @param individualChangeDispatchers set of <code>ChangeDispatcher</code> instances
     */
    @Inject
    public CompoundChangeDispatcher(final Set<ChangeDispatcher> individualChangeDispatchers) {
        // The injected set is copied once; dispatch order follows the set's iteration order, which
        // the injector decides.
        dispatchers = ImmutableList.copyOf(individualChangeDispatchers);
    }

    /**
     * Dispatch change to all {@link ChangeDispatcher} implementations
     *
     * {@inheritDoc}
     */
    @Override
    public void dispatchChange(final DispatchedChange change) throws DatabaseException {
        // Dispatchers run in sequence; if one throws DatabaseException, the rest are skipped for
        // this change and the exception reaches the caller.
        for (final ChangeDispatcher dispatcher : dispatchers) {
            dispatcher.dispatchChange(change);
        }
    }

    /**
     * Compute "OR" of the outcomes of {@link ChangeDispatcher#shouldNotifyRemote(DispatchedChange)} from all {@link ChangeDispatcher} implementations
     *
     * {@inheritDoc}
     */
    @Override
    public boolean shouldNotifyRemote(final DispatchedChange change) {
        // Short-circuits at the first dispatcher that returns true, so later ones are not
        // consulted. With no dispatchers bound the result is false.
        return dispatchers.stream()
                          .anyMatch(dispatcher -> dispatcher.shouldNotifyRemote(change));
    }
}
