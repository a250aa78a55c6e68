/*
 * Pairs an Elasticsearch search response with the row limit the packager uses to stop reading
 * buckets.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.elasticsearch.action.search.SearchResponse;

/**
 * <p>Wrapper object for {@link SearchResponse} containing aggregations and expected
 * number of aggregation results for slicing</p>
 *
 */
public class ESAggregationResponse {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final SearchResponse searchResponse;
    private final int aggregationLimit;

    ESAggregationResponse(SearchResponse searchResponse, int aggregationLimit) {
        this.searchResponse = searchResponse;
        this.aggregationLimit = aggregationLimit;
    }

    public ESAggregationResponse(SearchResponse searchResponse, SlicingInfo slice) {
        // The public constructor derives the limit from the slice's absolute size, the same value
        // the generator gives ESGroupAggregation; the package-private one takes the limit
        // directly.
        this(searchResponse, slice.getAbsoluteSize());
    }

    public SearchResponse getSearchResponse() {
        return searchResponse;
    }

    public int getAggregationLimit() {
        return aggregationLimit;
    }
}
