/*
 * Turns an aggregation into an OVERWRITE indexing request for its index, carrying all of its
 * documents, wrapped with the shared ObjectMapper.
 */
package com.lanritec.platform.search.indexer.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.ModuleVersion;

final class SRSCreateDataPayloadCreator implements IndexingPayloadCreator {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ObjectMapper objectMapper;

    SRSCreateDataPayloadCreator(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public IndexingPayload createPayload(BulkAggregation aggregation) {
        Object documents = createJsonRepresentation(aggregation);
        return new IndexingPayload(documents, objectMapper);
    }

    // All documents will go as OVERWRITE action to the SRS
    private Object createJsonRepresentation(BulkAggregation bulkAggregation) {
        // Documents are passed through unfiltered, unlike the delete creator, which keeps only
        // JSON objects.
        return new IndexingRequest(IndexingRequest.Action.OVERWRITE, bulkAggregation.getIndexName(), bulkAggregation.getDocuments());
    }

}
