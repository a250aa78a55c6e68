/*
 * Converts the requested levels to the store's raw names with the carried mapping, gathers their
 * values from the engine, and converts the answer back. An empty set of collection names selects
 * the engine overload that covers every collection.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.vbd.client.PossibleValues;
import com.lanritec.decision.vbd.client.request.GetPossibleValuesClientRequest;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * The values each level takes in the named collections (every collection when none is named), levels given and answered in the application's names.
 */
final class GetPossibleValuesClientRequestImpl extends AbstractHazelcastClientRequest<PossibleValues> implements GetPossibleValuesClientRequest {

    private static final long serialVersionUID = 1L;

    private final AppAttributeMapping mapping;
    /**
     * Empty means every collection, not none.
     */
    private final ImmutableSet<String> collectionNames;
    private final GroupByLevels[] levels;

    GetPossibleValuesClientRequestImpl(AppAttributeMapping mapping, ImmutableSet<String> collectionNames, GroupByLevels[] levels) {
        this.mapping = mapping;
        this.collectionNames = collectionNames;
        this.levels = levels;
    }

    @Override
    PossibleValues executeOn(VBDEngine engine) {
        // The engine is asked in raw names, so the levels are converted first, and the same
        // mapping converts the result back below.
        GroupByLevels[] rawLevels = mapping.convertGroupByLevelsToRaw(levels);
        // With DistributedHazelcastServiceEngine, the overload without names reads every
        // configured collection, and a named collection that is not configured adds no values.
        PossibleValues rawValues = collectionNames.isEmpty() ? engine.getPossibleValues(rawLevels)
                : engine.getPossibleValues(collectionNames.toArray(new String[0]), rawLevels);
        return mapping.convertRawPossibleValues(rawValues);
    }
}
