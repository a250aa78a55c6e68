/*
 * Makes a masked copy of a search request. The base copy constructor copies the source, then the
 * query text and every filter value are replaced by the fixed mask, while the value counts and the
 * filter structure stay as they were.
 */
package com.lanritec.platform.search.searcher;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A copy of a search request whose query text and filter values are masked, so that the query
 * generated from it can be shown (in a report's query, say) without the values a user searched
 * for. Field names, operations and the filter logic stay as they are.
 */
public class ObfuscatedSearchContent extends SearchContent {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public static final String MASK = "***OBFUSCATED***";

    public ObfuscatedSearchContent(SearchContent source) {
        super(source, "obfuscated");
        // A null query stays null, so a search without query text does not gain one.
        if (source.getQuery() != null) {
            setQuery(MASK);
        }
        // The rewrite and match-all settings are copied explicitly after the base copy.
        setQueryRewrite(source.getQueryRewrite());
        setMatchAllQuery(source.isMatchAllQuery());
        // Both the user filters and the policy filters are masked, in place, on the lists that
        // getFilters and getPolicyFilters return.
        mask(getFilters());
        mask(getPolicyFilters());
    }

    /**
     * Each value of each filter is masked; a filter keeps as many values as it had.
     */
    private static void mask(List<SearchFilter> filters) {
        for (SearchFilter filter : filters) {
            if (filter.getValues() != null) {
                // For example, values [Open, Pending] become two copies of MASK. A filter whose
                // values are null keeps null. The new ArrayList leaves the list modifiable, which
                // the list from nCopies is not.
                filter.setValues(new ArrayList<>(Collections.nCopies(filter.getValues().size(), MASK)));
            }
        }
    }
}
