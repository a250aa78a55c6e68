/*
 * Client-side builder for one CustomIndexRequest: each setter writes into the request and returns
 * the builder for chaining, and execution goes through CustomIndexAction. The retry flag stays
 * false unless setRetryOnMapperParsingException is called.
 */
package org.elasticsearch.action.index;

import java.util.Map;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.ElasticsearchClient;

public class CustomIndexRequestBuilder extends ActionRequestBuilder<CustomIndexRequest, CustomIndexResponse, CustomIndexRequestBuilder> {

    public CustomIndexRequestBuilder(ElasticsearchClient client, CustomIndexAction action) {
        super(client, action, new CustomIndexRequest());
    }

    public CustomIndexRequestBuilder setIndex(String index) {
        request.index(index);
        return this;
    }

    public CustomIndexRequestBuilder setType(String type) {
        request.type(type);
        return this;
    }

    public CustomIndexRequestBuilder setId(String id) {
        request.id(id);
        return this;
    }

    public CustomIndexRequestBuilder setSource(Map<String, ?> source) {
        // IndexRequest.source turns the map into the request's document source.
        request.source(source);
        return this;
    }

    public CustomIndexRequestBuilder setRetryOnMapperParsingException(boolean retryOnMapperParsingException) {
        request.setRetryOnMapperParsingException(retryOnMapperParsingException);
        return this;
    }
}
