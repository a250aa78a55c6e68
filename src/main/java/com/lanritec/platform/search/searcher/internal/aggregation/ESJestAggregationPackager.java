/*
 * Converts the JSON aggregations object into SearchResult rows by walking it depth first. The
 * one-argument toResults scans an aggregations object: each bucketed aggregation goes to the
 * two-argument toResults, and the single-value metrics at that level are gathered into one row.
 * The two-argument toResults recurses into each bucket's sub-aggregations and stamps the bucket
 * key and count onto the rows that come back. Each apply call creates its own PackagerScope, so
 * the row counter it holds covers exactly one response and all recursion levels within it.
 */
package com.lanritec.platform.search.searcher.internal.aggregation;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Turns the aggregations of a REST search response into result rows, as
 * {@link ESAggregationPackager} does for a transport response: a row per innermost bucket, with
 * the key of each enclosing bucket under its group's name and the bucket's document count under
 * "count", and one row with the metrics outside any group. A count or distinct count comes out as
 * a whole number, another metric as a double.
 */
class ESJestAggregationPackager implements Function<JestAggregationResponse, List<SearchResult>> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public List<SearchResult> apply(JestAggregationResponse input) {
        // A fresh scope per call means the row counter never carries over between responses, so
        // one packager instance can be applied repeatedly.
        return new PackagerScope(input.getAggregationLimit()).toResults(input.getAggregations());
    }

    private static class PackagerScope {

        private final int aggregationLimit;
        /**
         * Only toResult increments this, once per row created, whether the row is a metric row or
         * a leaf bucket row. It is shared by every recursion level, so the limit applies to the
         * whole tree rather than to each level.
         */
        private int numberOfAggregations = 0;

        PackagerScope(int aggregationLimit) {
            this.aggregationLimit = aggregationLimit;
        }

        private List<SearchResult> toResults(final JsonNode aggregations) {
            // A response without "aggregations" reaches here as null, and both null and a
            // non-object yield an empty list.
            if (aggregations == null || !aggregations.isObject()) {
                return ImmutableList.of();
            }
            final List<SearchResult> results = Lists.newArrayList();
            final StringMap metrics = new HashStringMap();
            final Iterator<Map.Entry<String, JsonNode>> fields = aggregations.fields();
            while (fields.hasNext()) {
                final Map.Entry<String, JsonNode> aggregation = fields.next();
                final JsonNode body = aggregation.getValue();
                // Any member with "buckets" is treated as a bucket aggregation. Otherwise a
                // non-null "value" makes it a metric. Members with neither, or with a JSON null
                // value, are skipped, which is also how a bucket's own "key" and "doc_count"
                // fields are passed over when a bucket is scanned as an aggregations object.
                if (body.has("buckets")) {
                    results.addAll(toResults(aggregation.getKey(), body.get("buckets")));
                } else if (body.has("value") && !body.get("value").isNull()) {
                    final JsonNode value = body.get("value");
                    // The JSON number type decides the format: 42 is stored as "42", 3.5 as "3.5",
                    // and an integral 3 from any metric as "3" rather than "3.0".
                    metrics.putString(aggregation.getKey(),
                            value.isIntegralNumber() ? Long.toString(value.asLong()) : Double.toString(value.asDouble()));
                }
            }
            // At the top level this is the totals row. Inside a bucket it becomes a nested row,
            // which the caller then stamps with that bucket's key and count.
            if (!metrics.isEmpty()) {
                results.add(toResult(metrics));
            }
            return results;
        }

        private SearchResult toResult(final StringMap content) {
            numberOfAggregations++;
            return new SearchResult(content, ImmutableList.of());
        }

        private Collection<SearchResult> toResults(final String name, final JsonNode buckets) {
            final Collection<SearchResult> results = Lists.newArrayList();
            for (final JsonNode bucket : buckets) {
                // A formatted "key_as_string", as date histograms give, is preferred over the raw
                // "key".
                final String key = bucket.has("key_as_string") ? bucket.get("key_as_string").asText() : bucket.get("key").asText();
                // path returns a missing node rather than null, so a bucket without "doc_count"
                // gets a count of 0.
                final long docCount = bucket.path("doc_count").asLong();
                // The bucket itself is scanned as an aggregations object, so its sub-aggregations
                // produce the nested rows.
                final Collection<SearchResult> nested = toResults(bucket);
                // Without sub-aggregations the bucket becomes a leaf row holding its count and its
                // key under the group's name.
                if (nested.isEmpty()) {
                    final StringMap content = new HashStringMap();
                    content.putString(ESAggregationPackager.COUNT_BINDING, Long.toString(docCount));
                    content.putString(name, key);
                    results.add(toResult(content));
                } else {
                    for (final SearchResult result : nested) {
                        // Each enclosing level adds its own key as the recursion unwinds. For
                        // example, a city row {count: 5, city: Lyon} comes back to the country
                        // level and gains country: FR.
                        result.getResults().putString(name, key);
                        // An inner count is never overwritten, so each row keeps the count of its
                        // innermost bucket. A nested metric row, which has no count, takes this
                        // bucket's count.
                        if (!result.getResults().containsKey(ESAggregationPackager.COUNT_BINDING)) {
                            result.getResults().putString(ESAggregationPackager.COUNT_BINDING, Long.toString(docCount));
                        }
                    }
                    results.addAll(nested);
                }
                // The check runs only after a whole bucket is handled, so the rows of one bucket
                // can overshoot the limit. With a limit of 2, a first bucket yielding 3 rows stops
                // the loop at 3. The break leaves only this level; each outer level checks again
                // after its call returns.
                if (numberOfAggregations >= aggregationLimit) {
                    break;
                }
            }
            return results;
        }
    }
}
