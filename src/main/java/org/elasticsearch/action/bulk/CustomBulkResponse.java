/*
 * Holds one CustomBulkItemResponse per item of a custom bulk request, plus the total time taken.
 * They are streamed as a count, then the items, then the time. hasFailures scans every item and
 * returns false for an empty array.
 */
package org.elasticsearch.action.bulk;

import java.io.IOException;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * The answers to the items of a custom bulk request, in the order of the request.
 */
public class CustomBulkResponse extends ActionResponse {

    /**
     * Empty, not null, so a default response reports no items and no failures.
     */
    private CustomBulkItemResponse[] items = new CustomBulkItemResponse[0];

    /**
     * Measured by TransportCustomBulkAction from its first round to its last, retries included.
     */
    private long tookInMillis;

    public CustomBulkResponse() {
    }

    public CustomBulkResponse(CustomBulkItemResponse[] items, long tookInMillis) {
        this.items = items;
        this.tookInMillis = tookInMillis;
    }

    public CustomBulkItemResponse[] getItems() {
        return items;
    }

    public long getTookInMillis() {
        return tookInMillis;
    }

    public boolean hasFailures() {
        for (CustomBulkItemResponse item : items) {
            if (item.isFailed()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        super.readFrom(in);
        // The count written first sizes the array, then each item is read in turn.
        items = new CustomBulkItemResponse[in.readVInt()];
        for (int i = 0; i < items.length; i++) {
            items[i] = CustomBulkItemResponse.read(in);
        }
        tookInMillis = in.readVLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeVInt(items.length);
        for (CustomBulkItemResponse item : items) {
            item.writeTo(out);
        }
        out.writeVLong(tookInMillis);
    }
}
