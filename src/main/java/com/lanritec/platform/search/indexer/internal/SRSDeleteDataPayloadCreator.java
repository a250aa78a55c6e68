/*
 * Builds a DELETE indexing request for an aggregation's index from its documents, keeping only the
 * entries that are JSON objects.
 */
package com.lanritec.platform.search.indexer.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

final class SRSDeleteDataPayloadCreator implements IndexingPayloadCreator {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ObjectMapper objectMapper;

    SRSDeleteDataPayloadCreator(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public IndexingPayload createPayload(BulkAggregation aggregation) {
        Object documentKeys = createJsonRepresentation(aggregation);
        return new IndexingPayload(documentKeys, objectMapper);
    }

    // All documents will go as DELETE action to the SRS
    private Object createJsonRepresentation(BulkAggregation bulkAggregation) {
        // The documents serve as document keys; the filter builds a new array and leaves this one
        // unchanged.
        JSONArray documents = bulkAggregation.getDocuments();
        return new IndexingRequest(IndexingRequest.Action.DELETE, bulkAggregation.getIndexName(), filterJSONObjects(documents));
    }

    // Only JSON objects are added to the final document payload; other entries are skipped.
    private JSONArray filterJSONObjects(JSONArray values) {
        // Example: for [{id:1}, "x", {id:2}] the result is [{id:1}, {id:2}]; if nothing matches,
        // the request is still built, with an empty array.
        JSONArray documents = new JSONArray();
        for (Object value : values) {
            if (value instanceof JSONObject) {
                documents.add(value);
            }
        }
        return documents;
    }
}
