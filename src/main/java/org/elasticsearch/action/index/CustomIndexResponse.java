/*
 * Pairs the stock IndexResponse with the names of left-out properties and streams them in order:
 * base response fields, then the index response, then the names. readFrom creates a new
 * IndexResponse to read into, so on a default instance it must run before the getters are used.
 */
package org.elasticsearch.action.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * The answer to an index request: the index response of the document, and the properties that
 * were left out of it because the mapping could not parse their values.
 */
public class CustomIndexResponse extends ActionResponse {

    private IndexResponse indexResponse;

    /**
     * Empty, not null, by default.
     */
    private List<String> parseExceptionProperties = Collections.emptyList();

    public CustomIndexResponse() {
    }

    public CustomIndexResponse(IndexResponse indexResponse, List<String> parseExceptionProperties) {
        this.indexResponse = indexResponse;
        this.parseExceptionProperties = parseExceptionProperties;
    }

    public IndexResponse getIndexResponse() {
        return indexResponse;
    }

    public List<String> getParseExceptionProperties() {
        return parseExceptionProperties;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        super.readFrom(in);
        // A new IndexResponse is created here because the default constructor leaves the field
        // null.
        indexResponse = new IndexResponse();
        indexResponse.readFrom(in);
        parseExceptionProperties = new ArrayList<>(in.readList(StreamInput::readString));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        indexResponse.writeTo(out);
        // Written last, matching the order in readFrom.
        out.writeStringList(parseExceptionProperties);
    }
}
