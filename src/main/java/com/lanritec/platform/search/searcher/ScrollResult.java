/*
 * Immutable value for one scroll page. The searcher fills it with the page's results, the id for
 * the next request and whether more pages follow; the scroll method takes that id back to fetch
 * the next page.
 */
package com.lanritec.platform.search.searcher;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * One page of a search that is read page by page: its results, the id under which the search
 * keeps its place for the next page, and whether there is a next page.
 */
public class ScrollResult {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<SearchResult> searchResults;

    private final String scrollId;

    private final boolean moreResults;

    public ScrollResult(List<SearchResult> searchResults, String scrollId, boolean moreResults) {
        // ImmutableList.copyOf copies the list, so later changes to the caller's list do not show
        // here; it throws on a null list or on null elements.
        this.searchResults = ImmutableList.copyOf(searchResults);
        this.scrollId = scrollId;
        this.moreResults = moreResults;
    }

    public List<SearchResult> getSearchResults() {
        return searchResults;
    }

    /**
     * @return the id to ask for the next page with; null once the search has ended
     */
    public String getScrollId() {
        return scrollId;
    }

    public boolean hasMoreResults() {
        return moreResults;
    }
}
