/*
 * Client-side builder for CustomBulkRequest: collects index, update and delete items in order,
 * plus the type-to-property map, then executes through CustomBulkAction. Index and delete items
 * are taken from their builders' requests; update items are added as requests directly.
 */
package org.elasticsearch.action.bulk;

import java.util.Map;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.index.CustomIndexRequestBuilder;
import org.elasticsearch.action.update.CustomUpdateRequest;
import org.elasticsearch.client.ElasticsearchClient;

public class CustomBulkRequestBuilder extends ActionRequestBuilder<CustomBulkRequest, CustomBulkResponse, CustomBulkRequestBuilder> {

    public CustomBulkRequestBuilder(ElasticsearchClient client, CustomBulkAction action) {
        super(client, action, new CustomBulkRequest());
    }

    public CustomBulkRequestBuilder add(CustomIndexRequestBuilder indexRequest) {
        // Each index item keeps its own retry flag; only items built with
        // setRetryOnMapperParsingException(true) are retried.
        request.add(indexRequest.request());
        return this;
    }

    public CustomBulkRequestBuilder add(CustomUpdateRequest updateRequest) {
        request.add(updateRequest);
        return this;
    }

    public CustomBulkRequestBuilder add(DeleteRequestBuilder deleteRequest) {
        request.add(deleteRequest.request());
        return this;
    }

    public CustomBulkRequestBuilder setTypeToPropList(Map<String, Object> typeToPropList) {
        // The request stores null as an empty map.
        request.setTypeToPropList(typeToPropList);
        return this;
    }

    public int numberOfActions() {
        // Counts the items added so far, of every kind.
        return request.numberOfActions();
    }
}
