/*
 * Holds the aggregations node taken from a REST search response together with the row limit that
 * the packager stops at.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The aggregations of a search answered over the REST interface: the "aggregations" object of
 * the response's JSON, with the most result rows to take from it.
 */
public class JestAggregationResponse {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final JsonNode aggregations;
    private final int aggregationLimit;

    /**
     * Takes the node and the limit directly, without a whole response or a slice.
     */
    JestAggregationResponse(JsonNode aggregations, int aggregationLimit) {
        this.aggregations = aggregations;
        this.aggregationLimit = aggregationLimit;
    }

    /**
     * @param response the JSON of the whole search response
     * @param slice the slice of the results asked for
     */
    public JestAggregationResponse(JsonNode response, SlicingInfo slice) {
        // JsonNode.get returns null when the response has no "aggregations", and the packager
        // turns that into no rows. The limit is the slice's getAbsoluteSize value.
        this(response.get("aggregations"), slice.getAbsoluteSize());
    }

    public JsonNode getAggregations() {
        return aggregations;
    }

    public int getAggregationLimit() {
        return aggregationLimit;
    }
}
