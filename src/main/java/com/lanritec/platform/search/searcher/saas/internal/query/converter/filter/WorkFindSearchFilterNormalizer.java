/*
 * Normalizes a filter's name and values by delegating to a private, stateless
 * `SearchFilterNormalizer`.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;

public class WorkFindSearchFilterNormalizer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SearchFilterNormalizer searchFilterNormalizer = new SearchFilterNormalizer();

    /**
     * Uses plain value normalization, which keeps inner quotes.
     */
    SearchFilter normalize(SearchFilter searchFilter) {
        return searchFilterNormalizer.normalizeFilterNameAndValues(searchFilter);
    }

    /**
     * Uses DSL value normalization, which turns inner quotes into spaces.
     */
    SearchFilter normalizeForQueryString(SearchFilter searchFilter) {
        return searchFilterNormalizer.normalizeFilterNameAndValuesForDSLQuery(searchFilter);
    }

}
