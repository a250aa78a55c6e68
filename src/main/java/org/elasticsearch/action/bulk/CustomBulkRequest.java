/*
 * Extends the stock bulk request with a map from index name to property names per type.
 * TransportCustomBulkAction uses it when a parsing failure names no property it can remove. The
 * setter never lets the map become null, and the map travels on the stream after the stock bulk
 * fields.
 */
package org.elasticsearch.action.bulk;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A bulk request that carries, per index, the properties of the documents grouped by their mapped
 * type (index name to a map of type to property names). When the mapping names no property that
 * failed to parse, these are the properties left out before a document is sent again.
 */
public class CustomBulkRequest extends BulkRequest {

    /**
     * Values are expected to be maps of type to lists of names;
     * TransportCustomBulkAction.listedProperties skips values of any other shape.
     */
    private Map<String, Object> typeToPropList = Collections.emptyMap();

    public Map<String, Object> getTypeToPropList() {
        return typeToPropList;
    }

    public void setTypeToPropList(Map<String, Object> typeToPropList) {
        // Null becomes an empty map, so lookups never need a null check.
        this.typeToPropList = typeToPropList == null ? Collections.<String, Object>emptyMap() : typeToPropList;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        super.readFrom(in);
        // Read after the base fields, in the same order writeTo writes them.
        typeToPropList = in.readMap();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeMap(typeToPropList);
    }
}
