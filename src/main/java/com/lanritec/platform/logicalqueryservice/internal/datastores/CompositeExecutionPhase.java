/*
 * Runs a fixed list of phases on the same context and definition. The context is the channel
 * between phases, since each resolved query is stored there before the next phase runs.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;

import java.util.List;
import java.util.Optional;

/**
 * The execution phases of a data store run as one, in their order: each phase resolves the query
 * further from what the phases before it left in the context; the query a phase resolves is put in
 * the context for the next one. The result is the query as the last phase that resolved it left
 * it.
 */
class CompositeExecutionPhase<Q extends ResolvedQuery, C extends QueryResolutionContext<Q>>
        implements QueryExecutionPhase<C, QueryDefinition, Q> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<QueryExecutionPhase<C, QueryDefinition, Q>> phases;

    CompositeExecutionPhase(List<QueryExecutionPhase<C, QueryDefinition, Q>> phases) {
        // The copy keeps later changes to the caller's list out of the phases; Guava's copyOf also
        // rejects null elements.
        this.phases = ImmutableList.copyOf(phases);
    }

    @Override
    public Optional<Q> execute(C context, QueryDefinition definition) {
        // With no phases, or none that resolves, the result stays empty and the context is left
        // untouched.
        Optional<Q> resolved = Optional.empty();
        for (QueryExecutionPhase<C, QueryDefinition, Q> phase : phases) {
            final Optional<Q> result = phase.execute(context, definition);
            // An empty result keeps both the context and the earlier result. For example, if A
            // resolves q1, B returns empty and C resolves q3, the result is q3; if C were empty as
            // well, it would be q1.
            if (result.isPresent()) {
                // Set before the next phase runs, because that phase reads its input from the
                // context.
                context.setResolvedQuery(result.get());
                resolved = result;
            }
        }
        return resolved;
    }
}
