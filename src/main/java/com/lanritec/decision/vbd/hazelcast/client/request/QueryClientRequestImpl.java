/*
 * Runs one query on a VBD engine, converting names both ways with the carried mapping.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.lanritec.decision.vbd.client.request.QueryClientRequest;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.service.engine.VBDEngine;

/**
 * Runs a query given in the application's names on the store's columns and answers in the application's names.
 */
final class QueryClientRequestImpl extends AbstractHazelcastClientRequest<QueryResult> implements QueryClientRequest {

    private static final long serialVersionUID = 1L;

    private final AppAttributeMapping mapping;
    private final Query query;

    QueryClientRequestImpl(AppAttributeMapping mapping, Query query) {
        this.mapping = mapping;
        this.query = query;
    }

    @Override
    QueryResult executeOn(VBDEngine engine) {
        // The query is converted to raw names, run, and its result converted back. With
        // DistributedHazelcastServiceEngine, a collection that is not configured yields an empty
        // result carrying the query's group-by properties and measurements rather than an error.
        return mapping.convertRawQueryResult(engine.query(mapping.convertQueryToRaw(query)));
    }
}
