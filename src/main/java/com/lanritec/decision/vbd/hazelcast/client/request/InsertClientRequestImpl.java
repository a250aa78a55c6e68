/*
 * Converts each carried record from the application's names to the store's raw names and inserts
 * the converted batch into the engine, returning nothing.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.client.request.InsertClientRequest;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

import java.util.Arrays;

/**
 * Stores records given in the application's names under the store's columns.
 */
final class InsertClientRequestImpl extends AbstractHazelcastClientRequest<Void> implements InsertClientRequest {

    private static final long serialVersionUID = 1L;

    private final AppAttributeMapping mapping;
    private final VBDRecord[] records;

    InsertClientRequestImpl(AppAttributeMapping mapping, VBDRecord[] records) {
        this.mapping = mapping;
        this.records = records;
    }

    @Override
    Void executeOn(VBDEngine engine) {
        // Records are converted one at a time into a new array. With
        // DistributedHazelcastServiceEngine, a failure on one record leaves the earlier records
        // already stored and the exception reaches the caller.
        engine.insert(Arrays.stream(records).map(mapping::convertVBDRecordsToRaw).toArray(VBDRecord[]::new));
        return null;
    }
}
