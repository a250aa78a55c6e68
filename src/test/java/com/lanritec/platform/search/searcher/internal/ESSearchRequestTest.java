/*
 * Checks the Elasticsearch request that a searcher builds from a SearchContent by parsing the
 * request's JSON text with Jackson and reading single parts of it. RequestOnlySearcher extends
 * AbstractESSearcher and exposes only the request-building step, so the query and builder are
 * produced exactly as a search would produce them. workByStatus builds the shared content: three
 * labelled filters, filter logic joining them, one selected field and a 50-row slice. Each test
 * then adds sorting or grouping and asserts on the resulting JSON.
 */
package com.lanritec.platform.search.searcher.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.platform.datastore.query.model.AggregateType;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.search.searcher.AggregateField;
import com.lanritec.platform.search.searcher.FieldType;
import com.lanritec.platform.search.searcher.GroupField;
import com.lanritec.platform.search.searcher.ScrollResult;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher.QueryExecutionObserver;
import com.lanritec.platform.search.searcher.SortField;

import java.util.List;

import org.elasticsearch.index.query.QueryBuilder;
import org.junit.Test;

public class ESSearchRequestTest {

    /** The request part of a searcher, without a node to send it to. */
    private static class RequestOnlySearcher extends AbstractESSearcher {
        RequestOnlySearcher() {
            // No collaborators are passed; the tests reach only request generation and never
            // executeQuery or scroll.
            super(null, null, null);
        }

        /**
         * Generates the query from the content's filters first, then the request builder from the
         * content, its fields, that query and its slice, and returns the builder's text for the
         * tests to parse as JSON.
         */
        String request(SearchContent content) {
            return generateSearchRequestBuilder(content, content.getFields(), queryGenerator.generateQuery(content),
                    content.getSlicingInfo()).toString();
        }

        @Override
        protected List<SearchResult> executeQuery(SearchContent content, QueryBuilder query, QueryExecutionObserver observer) {
            // These tests never reach this; throwing makes any accidental execution fail the test
            // instead of passing silently.
            throw new UnsupportedOperationException();
        }

        @Override
        public ScrollResult scroll(SearchContent content, String scrollId, int timeout) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Filter A is pyStatusWork starting with Open, B is pxUrgencyWork above 10, and C is pyLabel
     * being null, which needs no values; the slice gives a request size of 50.
     */
    private static SearchContent workByStatus() {
        SearchContent content = new SearchContent();
        content.setSearchInProperty("_content");
        content.addFilter(new SearchFilter("pyStatusWork", SearchFilter.FilterType.STARTS_WITH, ImmutableList.of("Open"), "A"));
        content.addFilter(new SearchFilter("pxUrgencyWork", SearchFilter.FilterType.GT, ImmutableList.of("10"), "B"));
        content.addFilter(new SearchFilter("pyLabel", SearchFilter.FilterType.IS_NULL, ImmutableList.of(), "C"));
        // The letters refer to the filters by their last constructor argument, not by field name.
        content.setFilterLogic("A AND NOT (B OR C)");
        content.addField("pyLabel");
        content.setSlicingInfo(new SlicingInfo(0, 50));
        return content;
    }

    @Test
    public void filtersSelectionsAndSortingMakeOneRequest() throws Exception {
        SearchContent content = workByStatus();
        content.addSortField(new SortField("pxCreateDateTime", SortType.DESC));
        content.addSortField(new SortField("pyID", SortType.ASC));

        JsonNode request = new ObjectMapper().readTree(new RequestOnlySearcher().request(content));

        // Each filter turns into one query-string clause: STARTS_WITH gives a trailing wildcard,
        // GT gives a quoted range, and IS_NULL matches all documents that lack the field. The
        // comparison is exact, so the double spaces around NOT and the trailing space must be
        // kept.
        assertEquals("(pyStatusWork:Open*) AND  NOT  ( (pxUrgencyWork:>\"10\") OR (*:* NOT (_exists_:pyLabel)) ) ",
                request.findValue("query_string").get("query").asText());
        // With one selected field, stored_fields is a single string, because Jackson's asText
        // would give an empty string for an array.
        assertEquals("pyLabel", request.get("stored_fields").asText());
        assertEquals(50, request.get("size").asInt());
        // Sort entries keep the order in which they were added, so the first addSortField is at
        // index 0.
        assertEquals("desc", request.at("/sort/0/pxCreateDateTime/order").asText());
        assertEquals("asc", request.at("/sort/1/pyID/order").asText());
    }

    @Test
    public void aggregatesGroupedAndOrderedBySortOrder() throws Exception {
        SearchContent content = workByStatus();
        // The first argument of SortDescription is the sort order; Urgency gets 1, so it is nested
        // outermost even though it is added second.
        content.addGroupField(new GroupField("pyStatusWork", "Status", FieldType.TEXT, new SortDescription(2, SortType.ASC)));
        content.addGroupField(new GroupField("pxUrgencyWork", "Urgency", FieldType.INTEGER, new SortDescription(1, SortType.DESC)));
        content.addAggregateField(new AggregateField("*", "pySummaryCount(1)", AggregateType.COUNT, FieldType.TEXT,
                new SortDescription(3, SortType.DESC)));
        // This average has no sort description; the test checks only that it is placed in the leaf
        // group.
        content.addAggregateField(new AggregateField("pxUrgencyWork", "pySummaryValue(1)", AggregateType.AVG,
                FieldType.INTEGER, null));

        JsonNode request = new ObjectMapper().readTree(new RequestOnlySearcher().request(content));

        // only buckets come back; the primary group (sort order 1) is the outer one
        assertEquals(0, request.get("size").asInt());
        JsonNode urgency = request.at("/aggregations/Urgency");
        assertEquals("pxUrgencyWork", urgency.at("/terms/field").asText());
        // The outer group's order is a single object, not a list, because only its own sort
        // applies at that level.
        assertEquals("desc", urgency.at("/terms/order/_term").asText());
        JsonNode status = urgency.at("/aggregations/Status");
        assertEquals("pyStatusWork", status.at("/terms/field").asText());
        // in the leaf: the group's own order (2) before the count's (3)
        assertEquals("asc", status.at("/terms/order/0/_term").asText());
        assertEquals("desc", status.at("/terms/order/1/pySummaryCount(1)").asText());
        // The count was given the field "*", but the request counts values of pxObjClass.
        assertEquals("pxObjClass", status.at("/aggregations/pySummaryCount(1)/value_count/field").asText());
        assertEquals("pxUrgencyWork", status.at("/aggregations/pySummaryValue(1)/avg/field").asText());
        // Status appears only nested under Urgency and never as a second top-level aggregation.
        assertTrue(request.at("/aggregations/Status").isMissingNode());
    }
}
