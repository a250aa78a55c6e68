/*
 * Serializable request that reads one batch of raw records from the engine at the token's
 * position, converts each record through the attribute mapping it carries, and returns the
 * converted batch with the engine's next token.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.browse.BrowseResult;
import com.lanritec.decision.vbd.browse.BrowseToken;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.client.request.BrowseCollectionClientRequest;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The next batch of a collection's records from the token's position, in the application's names.
 */
final class BrowseCollectionClientRequestImpl extends AbstractHazelcastClientRequest<BrowseResult> implements BrowseCollectionClientRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Serialized along with the request, so the node converts names using the client's mapping
     * rather than any mapping of its own.
     */
    private final AppAttributeMapping mapping;
    private final String collectionName;
    private final BrowseToken token;

    BrowseCollectionClientRequestImpl(AppAttributeMapping mapping, String collectionName, BrowseToken token) {
        this.mapping = mapping;
        this.collectionName = collectionName;
        this.token = token;
    }

    @Override
    BrowseResult executeOn(VBDEngine engine) {
        // The engine returns records under their stored names; the mapping runs afterwards.
        BrowseResult rawResult = engine.browseCollection(token, collectionName);
        // Converts each record separately and keeps the engine's order.
        List<VBDRecord> records = rawResult.getRecords().stream().map(mapping::convertRawToVBDRecords).collect(Collectors.toList());
        // Passes the engine's next token through unchanged, so the next request continues where
        // this batch ended.
        return new BrowseResult(records, rawResult.getNextToken());
    }
}
