/*
 * Wraps the stock BulkItemResponse of one item together with the names of properties left out of
 * it, and streams both. Both readFrom and writeTo handle the item first and then the list.
 * getResponse turns a successful index item into a CustomIndexResponse; the other getters pass
 * straight through to the wrapped item.
 */
package org.elasticsearch.action.bulk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.index.CustomIndexResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Streamable;

/**
 * The result of one item of a custom bulk request; an index item that succeeded answers with a
 * {@link CustomIndexResponse} naming the properties that were left out.
 */
public class CustomBulkItemResponse implements Streamable {

    /**
     * Set by the constructor or by readFrom; every getter reads through it.
     */
    private BulkItemResponse item;

    /**
     * Empty, not null, until set, so a response with nothing left out streams as an empty list.
     */
    private List<String> parseExceptionProperties = Collections.emptyList();

    /**
     * Used by read, which fills both fields from the stream.
     */
    CustomBulkItemResponse() {
    }

    public CustomBulkItemResponse(BulkItemResponse item, List<String> parseExceptionProperties) {
        this.item = item;
        this.parseExceptionProperties = parseExceptionProperties;
    }

    public boolean isFailed() {
        return item.isFailed();
    }

    public String getId() {
        return item.getId();
    }

    public String getIndex() {
        return item.getIndex();
    }

    public String getFailureMessage() {
        return item.getFailureMessage();
    }

    public BulkItemResponse.Failure getFailure() {
        return item.getFailure();
    }

    public DocWriteRequest.OpType getOpType() {
        return item.getOpType();
    }

    /**
     * For an index item the custom index response, for the others the response of the operation.
     */
    public ActionResponse getResponse() {
        if (item.isFailed()) {
            // A failed item has no response; its failure is reached through getFailure.
            return null;
        }
        if (item.getResponse() instanceof IndexResponse) {
            // Paired with the names of the properties left out, which is empty if the document was
            // indexed on the first try.
            return new CustomIndexResponse(item.getResponse(), parseExceptionProperties);
        }
        return item.getResponse();
    }

    static CustomBulkItemResponse read(StreamInput in) throws IOException {
        CustomBulkItemResponse response = new CustomBulkItemResponse();
        response.readFrom(in);
        return response;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        item = BulkItemResponse.readBulkItem(in);
        // The names read are copied, so the field always holds an ArrayList after reading.
        parseExceptionProperties = new ArrayList<>(in.readList(StreamInput::readString));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        item.writeTo(out);
        // Written after the item, matching the order in readFrom; changing either side breaks the
        // stream.
        out.writeStringList(parseExceptionProperties);
    }
}
