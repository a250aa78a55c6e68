/*
 * Creates SRS bulk indexers, each given a dispatch table that maps the CREATE, DELETE and UPSERT
 * aggregation types to the payload creator that turns an aggregation into a request body. The
 * table is built once in the constructor, and the same map is handed to every indexer.
 */
package com.lanritec.platform.search.indexer.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Implementation of {@link BulkIndexProvider} that indexes through the SRS connector.
 */
public class SRSBulkIndexProvider implements BulkIndexProvider {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final SRSConnector connector;
    /**
     * An EnumMap keyed by aggregation type; a type with no creator registered has no entry.
     */
    private Map<BulkAggregation.Type, IndexingPayloadCreator> payloadCreatorDispatcher = new EnumMap<>(BulkAggregation.Type.class);

    @Inject
    public SRSBulkIndexProvider(SRSConnector connector) {
        this.connector = connector;
        initializePayloadDispatchers();
    }

    @Override
    public BulkIndexer createInstance(int size, boolean useLocking) {
        // The index endpoint is fetched from the connector on each call, so every new indexer uses
        // the endpoint details current when it is created.
        BulkIndexer bulkIndexer = new SRSBulkIndexer(payloadCreatorDispatcher, connector, connector.fetchEndpointDetails(SRSEndpointType.INDEX), size);
        return useLocking ? new LockingBulkIndexer(bulkIndexer) : bulkIndexer;
    }

    private void initializePayloadDispatchers() {
        //one ObjectMapper is shared by all payload creators
        ObjectMapper objectMapper = new ObjectMapper();
        payloadCreatorDispatcher.put(BulkAggregation.Type.CREATE, new SRSCreateDataPayloadCreator(objectMapper));
        payloadCreatorDispatcher.put(BulkAggregation.Type.DELETE, new SRSDeleteDataPayloadCreator(objectMapper));
        payloadCreatorDispatcher.put(BulkAggregation.Type.UPSERT, new SRSUpsertDataPayloadCreator(objectMapper));
    }
}
