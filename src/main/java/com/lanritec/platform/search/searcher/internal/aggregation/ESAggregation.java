package com.lanritec.platform.search.searcher.internal.aggregation;

import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;

/**
 * <p>Provides aggregation routines for Elastic Search endpoints by producing aggregation and combining results</p>
 *
 */
public class ESAggregation {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Static factory holder only; never instantiated.
     */
    private ESAggregation() {}

    /**
     * @return Generator for AggregationBuilders
     */
    public static Function<SearchContent, Collection<AbstractAggregationBuilder>> generator() {
        // Each call returns a new generator with its own sorter and order producer, so callers
        // share no state.
        return new ESAggregationGenerator(new ESAggregationSorter(), new ESBucketTermOrderProducer());
    }

    /**
     * @param slice {@link SlicingInfo} instance containing From & Size directives
     * @return Operator for slicing combined aggregation result per From and Size settings
     */
    public static UnaryOperator<List<SearchResult>> slicer(final SlicingInfo slice) {
        // The slicer works on the combined result list, so it runs after packaging, not on the raw
        // response.
        return new ESAggregationSlicer(slice);
    }

    /**
     * Flattens an ES aggregation response into one SearchResult per bucket row, capped at the
     * response's aggregation limit.
     */
    public static Function<ESAggregationResponse, List<SearchResult>> packager() {
                return new ESAggregationPackager();
    }

    public static Function<JestAggregationResponse, List<SearchResult>> jestAggregationPackager() { 
        return new ESJestAggregationPackager(); 
    }

}
