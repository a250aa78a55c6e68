package com.lanritec.platform.search.indexer.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Index data to the SRS with the action MERGE.
 */
public class SRSUpsertDataPayloadCreator implements IndexingPayloadCreator {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ObjectMapper objectMapper;

    SRSUpsertDataPayloadCreator(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public IndexingPayload createPayload(BulkAggregation aggregation) {
        Object documents = createJsonRepresentation(aggregation);
        return new IndexingPayload(documents, objectMapper);
    }

    // All documents will go as MERGE action to the SRS
    private Object createJsonRepresentation(BulkAggregation bulkAggregation) {
        // Unlike delete, documents are not filtered before sending.
        return new IndexingRequest(IndexingRequest.Action.MERGE, bulkAggregation.getIndexName(), bulkAggregation.getDocuments());
    }
}
