/*
 * Inserts the carried records after converting them to raw names, then rebuilds the engine's
 * per-record outcome in the application's names. Each stored record is converted back and added as
 * a success. Each failure keeps its error and retry flag, and its record is converted back.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.client.request.InsertWithResultsClientRequest;
import com.lanritec.decision.vbd.insert.InsertResults;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

import java.util.Arrays;

/**
 * Stores records given in the application's names under the store's columns and tells which were stored and which failed, in the application's names.
 */
final class InsertWithResultsClientRequestImpl extends AbstractHazelcastClientRequest<InsertResults> implements InsertWithResultsClientRequest {

    private static final long serialVersionUID = 1L;

    private final AppAttributeMapping mapping;
    private final VBDRecord[] records;

    InsertWithResultsClientRequestImpl(AppAttributeMapping mapping, VBDRecord[] records) {
        this.mapping = mapping;
        this.records = records;
    }

    @Override
    InsertResults executeOn(VBDEngine engine) {
        // Unlike InsertClientRequestImpl, with DistributedHazelcastServiceEngine a failure does
        // not stop the batch: each record is tried and reported on its own.
        InsertResults rawResults = engine.insertWithResults(
                Arrays.stream(records).map(mapping::convertVBDRecordsToRaw).toArray(VBDRecord[]::new));
        InsertResults results = new InsertResults();
        for (VBDRecord stored : rawResults.getSucceeded()) {
            results.add(mapping.convertRawToVBDRecords(stored));
        }
        // The rebuilt results list successes first and failures after, whatever order the records
        // were sent in.
        for (InsertResults.Failure failure : rawResults.getFailed()) {
            results.add(failure.getError(), failure.isRetryable(), mapping.convertRawToVBDRecords(failure.getRecord()));
        }
        return results;
    }
}
