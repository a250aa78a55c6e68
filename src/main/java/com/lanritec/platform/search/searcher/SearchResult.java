/*
 * Pairs one result map with a list of nested result maps, both stored by reference as given. Two
 * results are equal when both the main map and the nested list are equal, and hashCode uses the
 * same two values, so results can be compared or deduplicated by content.
 */
package com.lanritec.platform.search.searcher;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Objects;

public class SearchResult {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    public static final String INDEX_NAME = "index";

    private StringMap results;
    private List<StringMap> nestedResults;

    public SearchResult(StringMap results, List<StringMap> nestedResults) {
        this.results = results;
        this.nestedResults = nestedResults;
    }

    public StringMap getResults() {
        return results;
    }

    public List<StringMap> getNestedResults() {
        return nestedResults;
    }

    @Override
    public String toString() {
        return "SearchResult{" +
                "results=" + results +
                ", nestedResults=" + nestedResults +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchResult that = (SearchResult) o;
        // Objects.equals allows either part to be null: two results with equal maps and null
        // nested lists are equal.
        return Objects.equals(results, that.results) &&
                Objects.equals(nestedResults, that.nestedResults);
    }

    @Override
    public int hashCode() {

        return Objects.hash(results, nestedResults);
    }
}
