/*
 * Client-side handle for the custom bulk action. It names the transport action that
 * TransportCustomBulkAction serves and creates the empty response and the request builder that
 * clients use.
 */
package org.elasticsearch.action.bulk;

import org.elasticsearch.client.ElasticsearchClient;

/**
 * Bulk indexing in which an index item whose property values the mapping cannot parse is sent
 * again without those properties, if the item allows it (see TransportCustomBulkAction).
 */
public class CustomBulkAction extends org.elasticsearch.action.Action<CustomBulkRequest, CustomBulkResponse, CustomBulkRequestBuilder> {

    /**
     * Single shared instance; the private constructor allows no other.
     */
    public static final CustomBulkAction INSTANCE = new CustomBulkAction();
    /**
     * The name TransportCustomBulkAction registers under; client and server must use the same
     * value for requests to reach that handler.
     */
    public static final String NAME = "indices:data/write/bulk_custom";

    private CustomBulkAction() {
        super(NAME);
    }

    @Override
    public CustomBulkResponse newResponse() {
        // Empty response whose fields readFrom fills when the answer arrives.
        return new CustomBulkResponse();
    }

    @Override
    public CustomBulkRequestBuilder newRequestBuilder(ElasticsearchClient client) {
        return new CustomBulkRequestBuilder(client, this);
    }
}
