/*
 * Stock index request plus one flag saying whether TransportCustomBulkAction may send it again,
 * with properties stripped, after a mapper parsing failure. readFrom and writeTo both stream the
 * flag after the stock fields.
 */
package org.elasticsearch.action.index;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * An index request that may be sent again without the properties whose values the index mapping
 * cannot parse, instead of failing (see TransportCustomBulkAction).
 */
public class CustomIndexRequest extends IndexRequest {

    /**
     * False by default, so a request without the flag fails on a parsing error the way a plain
     * index request would.
     */
    private boolean retryOnMapperParsingException;

    public CustomIndexRequest() {
    }

    public CustomIndexRequest(String index, String type, String id) {
        super(index, type, id);
    }

    public boolean isRetryOnMapperParsingException() {
        return retryOnMapperParsingException;
    }

    public CustomIndexRequest setRetryOnMapperParsingException(boolean retryOnMapperParsingException) {
        this.retryOnMapperParsingException = retryOnMapperParsingException;
        return this;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        super.readFrom(in);
        // Read after the base fields, matching writeTo; both sides must keep this order.
        retryOnMapperParsingException = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(retryOnMapperParsingException);
    }
}
