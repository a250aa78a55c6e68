/*
 * Flattens an Elasticsearch aggregation response into rows of string properties. Multi-bucket
 * aggregations are walked recursively: each bucket yields either one row with its key and document
 * count, or the rows of its nested aggregations tagged with its key. The other aggregations at the
 * same level are merged into a single row, which comes after the bucket rows. A fresh scope per
 * call counts every row created and stops reading further buckets once that count reaches the
 * response's limit.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.valuecount.ValueCount;

class ESAggregationPackager implements Function<ESAggregationResponse, List<SearchResult>> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    @VisibleForTesting
    static final String COUNT_BINDING = "count";

    @Override
    public List<SearchResult> apply(ESAggregationResponse input) {
        // A new scope on every call, because the row counter is mutable and has to start at zero
        // for each response.
        return new PackagerScope(input.getAggregationLimit()).toResults(input.getSearchResponse().getAggregations());
    }

    private static class PackagerScope {

        private final int aggregationLimit;
        /**
         * Counts every row made through toResult, nested ones included, across the whole
         * recursion; it is compared with the limit after each bucket.
         */
        private int numberOfAggregations = 0;

        PackagerScope(int aggregationLimit) {
            this.aggregationLimit = aggregationLimit;
        }

        private List<SearchResult> toResults(final Aggregations aggregations) {
            if (aggregations == null) {
                return ImmutableList.of();
            }
            final List<SearchResult> results = Lists.newArrayList();
            // The linked set keeps response order, and the filter and difference are views over
            // it, so bucket aggregations and single metrics each stay in that order.
            final Set<Aggregation> aggregationsSet = Sets.newLinkedHashSet(aggregations.asList());
            final Set<Aggregation> multiAggregations = Sets.filter(aggregationsSet, Predicates.instanceOf(MultiBucketsAggregation.class));
            final Set<Aggregation> singleAggregations = Sets.difference(aggregationsSet, multiAggregations);
            results.addAll(fromMultiBucket(multiAggregations));
            // All non-bucket metrics at one level share one row; when there are none no row is
            // added, so nothing extra counts against the limit.
            if (!singleAggregations.isEmpty()) {
                results.add(fromSingleBucket(singleAggregations));
            }
            return results;
        }

        private SearchResult fromSingleBucket(final Iterable<Aggregation> singleAggregations) {
            final StringMap properties = new HashStringMap();
            for (final Aggregation aggregation : singleAggregations) {
                // Counts and distinct counts are tested before the generic single-value case so
                // they come out as whole numbers such as "5" rather than Double text such as
                // "5.0"; aggregations of any other kind are skipped.
                if (aggregation instanceof ValueCount) {
                    properties.putString(aggregation.getName(), Long.toString(((ValueCount) aggregation).getValue()));
                } else if (aggregation instanceof Cardinality) {
                    properties.putString(aggregation.getName(), Long.toString(((Cardinality) aggregation).getValue()));
                } else if (aggregation instanceof NumericMetricsAggregation.SingleValue) {
                    properties.putString(aggregation.getName(), Double.toString(((NumericMetricsAggregation.SingleValue) aggregation).value()));
                }
            }
            return toResult(properties);
        }

        private Collection<SearchResult> fromMultiBucket(final Iterable<Aggregation> multiAggregations) {
            final Collection<SearchResult> results = Lists.newArrayList();
            for (final Aggregation multi : multiAggregations) {
                final MultiBucketsAggregation aggregation = (MultiBucketsAggregation) multi;
                results.addAll(toResults(aggregation.getName(), aggregation.getBuckets()));
            }
            return results;
        }

        private SearchResult toResult(final String key, final long value) {
            final StringMap bucketContent = new HashStringMap();
            bucketContent.putString(key, Long.toString(value));
            return toResult(bucketContent);
        }

        private SearchResult toResult(final StringMap content) {
            // Every row passes through here, so this increment is what the limit check counts.
            numberOfAggregations++;
            return new SearchResult(content, ImmutableList.of());
        }

        private Collection<SearchResult> toResults(final String name, final Iterable<? extends MultiBucketsAggregation.Bucket> buckets) {
            final Collection<SearchResult> results = Lists.newArrayList();
            for (final MultiBucketsAggregation.Bucket bucket : buckets) {
                // Nested aggregations recurse through the same scope, so rows made deep inside
                // also count toward the limit.
                final Collection<SearchResult> nested = bucket.getAggregations() == null ? ImmutableList.of() : toResults(bucket.getAggregations());
                if (nested.isEmpty()) {
                    // A bucket with no nested rows becomes one row: its document count plus the
                    // bucket key under this aggregation's name.
                    final SearchResult result = toResult(COUNT_BINDING, bucket.getDocCount());
                    result.getResults().putString(name, bucket.getKeyAsString());
                    results.add(result);
                } else {
                    for (final SearchResult result : nested) {
                        result.getResults().putString(name, bucket.getKeyAsString());
                        // Rows from deeper buckets already carry their own, narrower count, which
                        // is kept; only rows without one, such as a metrics row, get this bucket's
                        // count.
                        if (!result.getResults().containsKey(COUNT_BINDING)) {
                            result.getResults().putString(COUNT_BINDING, Long.toString(bucket.getDocCount()));
                        }
                    }
                    results.addAll(nested);
                }
                // The limit is checked only after a whole bucket is added: with a limit of 2 and a
                // first bucket yielding 3 nested rows, all 3 are kept and the loop then stops;
                // outer levels share the counter and stop after their current bucket too.
                if (numberOfAggregations >= aggregationLimit) {
                    break;
                }
            }
            return results;
        }
    }

}
