/*
 * Buffers documents under an operation type and an index name, and sends each index's array as one
 * payload through the SRS connector once the threshold is hit or on request. The type comes from
 * typeOf, and the payload is built by the creator registered for that type. Metadata given through
 * putMetadata, currently a tracking id, applies to every request of the next batch sent. A request
 * counts all its documents as succeeded on a 2xx status, and as failed otherwise or on a connector
 * error.
 */
package com.lanritec.platform.search.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.infrastructure.ConnectorContext;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorException;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointDetails;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;

/**
 * Collects documents per operation (write anew, merge, delete) and per index, and sends each such
 * aggregation to the index endpoint of the search and reporting service as one request once the
 * batch is full. A document counts as succeeded when the service accepted its request (2xx), as
 * failed otherwise.
 */
final class SRSBulkIndexer implements BulkIndexer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(SRSBulkIndexer.class);

    /**
     * Metadata key whose value becomes the tracking id of the next batch's requests.
     */
    static final String TRACKING_ID = "TRACKING_ID";

    /**
     * One payload creator per aggregation type, looked up when the batch is sent.
     */
    private final Map<BulkAggregation.Type, IndexingPayloadCreator> payloadCreators;
    private final SRSConnector connector;
    private final SRSEndpointDetails endpointDetails;
    private final int maxThreshold;
    /**
     * Read at send time, so a value put before processBulkRequest affects that batch.
     */
    private final Map<String, String> metadata = new HashMap<>();

    /**
     * EnumMap iterates in the declaration order of the type enum, so the types go out in that
     * order whatever order the documents arrived in. Within one type, the LinkedHashMap keeps
     * indices in first-seen order.
     */
    private Map<BulkAggregation.Type, Map<String, JSONArray>> pending = new EnumMap<>(BulkAggregation.Type.class);
    /**
     * Documents pending over all types and indices, compared against maxThreshold.
     */
    private int pendingCount;

    SRSBulkIndexer(Map<BulkAggregation.Type, IndexingPayloadCreator> payloadCreators, SRSConnector connector,
        SRSEndpointDetails endpointDetails, int maxThreshold) {
        if (maxThreshold <= 0) {
            throw new IllegalArgumentException("Batch size can't be 0 or less than 0");
        }
        this.payloadCreators = payloadCreators;
        this.connector = connector;
        this.endpointDetails = endpointDetails;
        this.maxThreshold = maxThreshold;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IndexResponse addToBulkRequest(IndexContent indexContent) {
        // Two levels are created on demand, first the type bucket and then the JSON array of that
        // index. The content is appended to that array.
        pending.computeIfAbsent(typeOf(indexContent), type -> new LinkedHashMap<>())
            .computeIfAbsent(indexContent.getIndexName(), index -> new JSONArray())
            .add(indexContent.getContent());
        pendingCount++;
        // When the threshold is reached, this call returns the counts of the whole batch it just
        // sent.
        if (pendingCount >= maxThreshold) {
            return processBulkRequest();
        }
        return new IndexResponse();
    }

    /**
     * Delete wins over merge, merge (an update or an upsert) over writing the document anew.
     */
    private static BulkAggregation.Type typeOf(IndexContent indexContent) {
        if (indexContent.isDelete()) {
            return BulkAggregation.Type.DELETE;
        }
        if (indexContent.isUpdate() || indexContent.isUpsert()) {
            return BulkAggregation.Type.UPSERT;
        }
        return BulkAggregation.Type.CREATE;
    }

    @Override
    public IndexResponse processBulkRequest() {
        IndexResponse indexResponse = new IndexResponse();
        if (pendingCount == 0) {
            return indexResponse;
        }
        int[] count = new int[2];
        // The batch is detached and the counter reset first, so documents of this batch are never
        // resent by a later call, even if sending fails.
        Map<BulkAggregation.Type, Map<String, JSONArray>> batch = pending;
        pending = new EnumMap<>(BulkAggregation.Type.class);
        pendingCount = 0;
        // Without a tracking id of its own the batch goes out with the connector's default context.
        String trackingId = metadata.get(TRACKING_ID);
        // The lambda implements ConnectorContext with the captured id as its tracking id.
        ConnectorContext context = trackingId == null ? null : () -> trackingId;
        for (Map.Entry<BulkAggregation.Type, Map<String, JSONArray>> byType : batch.entrySet()) {
            IndexingPayloadCreator creator = payloadCreators.get(byType.getKey());
            for (Map.Entry<String, JSONArray> byIndex : byType.getValue().entrySet()) {
                // Taken before sending so that both the success and failure paths count the same
                // number.
                int documents = byIndex.getValue().size();
                try {
                    IndexingPayload payload = creator.createPayload(new BulkAggregation(byIndex.getKey(), byIndex.getValue()));
                    SRSConnector.SRSResponse<Object> response = connector.sendRequest(endpointDetails, payload.getJson(), Object.class, context);
                    // Only the 200–299 range counts as success. For example, 204 succeeds, while
                    // 301 or 404 counts all documents of the request as failed.
                    if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                        count[0] += documents;
                    } else {
                        oLog.warnForced("Failed to index %d documents of index %s (%s): HTTP %d %s", documents, byIndex.getKey(),
                            byType.getKey(), response.getStatusCode(), response.getRawResponse());
                        count[1] += documents;
                    }
                } catch (SRSConnectorException | java.io.UncheckedIOException e) {
                    oLog.error("Failed to index " + documents + " documents of index " + byIndex.getKey() + " (" + byType.getKey() + ")", e);
                    count[1] += documents;
                }
            }
        }
        // Slot 0 holds succeeded documents and slot 1 failed ones, summed over every type and
        // index.
        indexResponse.setCount(count);
        return indexResponse;
    }

    /**
     * The service keeps its own model of each index, so the mappings of the search indices are not
     * needed here.
     */
    @Override
    public void setIndexToMappingsMetadata(Map<String, Object> indexToMappingsMetadata) {
        // the service takes no mapping metadata
    }

    @Override
    public void putMetadata(String key, String value) {
        // A later value for the same key replaces the earlier one.
        metadata.put(key, value);
    }

    @Override
    public boolean isBulkRequestReadyToProcess() {
        // Becomes true once one more document would reach the threshold. With maxThreshold 5 it is
        // true from 4 pending documents.
        return pendingCount >= maxThreshold - 1;
    }
}
