/*
 * Calls every phase on the same context and definition and returns nothing; results travel only
 * through the context.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;

import java.util.List;

/**
 * The validation phases of a data store run as one, in their order; each reports what it finds
 * through the context's alert observer.
 */
class CompositeValidationPhase<C extends QueryRuntimeContext> implements QueryValidationPhase<C, QueryDefinition> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<QueryValidationPhase<C, QueryDefinition>> phases;

    CompositeValidationPhase(List<QueryValidationPhase<C, QueryDefinition>> phases) {
        // Copied so that changes to the caller's list cannot alter the phases.
        this.phases = ImmutableList.copyOf(phases);
    }

    @Override
    public void validate(C context, QueryDefinition queryDefinition) {
        for (QueryValidationPhase<C, QueryDefinition> phase : phases) {
            // An exception from one phase stops the loop, so later phases do not run.
            phase.validate(context, queryDefinition);
        }
    }
}
