/*
 * Client-side handle for the single-document custom index action. It names the transport action,
 * creates the empty CustomIndexResponse used to read answers, and creates the
 * CustomIndexRequestBuilder for clients. TransportCustomIndexAction serves it by sending a bulk of
 * one item through the custom bulk action.
 */
package org.elasticsearch.action.index;

import org.elasticsearch.action.Action;
import org.elasticsearch.client.ElasticsearchClient;

/**
 * Indexes one document, leaving out the properties the mapping cannot parse when the request
 * allows it.
 */
public class CustomIndexAction extends Action<CustomIndexRequest, CustomIndexResponse, CustomIndexRequestBuilder> {

    public static final CustomIndexAction INSTANCE = new CustomIndexAction();
    /**
     * Must equal the name TransportCustomIndexAction registers under.
     */
    public static final String NAME = "indices:data/write/index_custom";

    private CustomIndexAction() {
        super(NAME);
    }

    @Override
    public CustomIndexResponse newResponse() {
        return new CustomIndexResponse();
    }

    @Override
    public CustomIndexRequestBuilder newRequestBuilder(ElasticsearchClient client) {
        return new CustomIndexRequestBuilder(client, this);
    }
}
