package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;

/**
 * Prepares a data-find filter by normalizing only its name, through a SearchFilterNormalizer that
 * it creates itself.
 */
public class DataFindSearchFilterNormalizer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    SearchFilterNormalizer searchFilterNormalizer = new SearchFilterNormalizer();

    SearchFilter normalize(SearchFilter source) {
        return searchFilterNormalizer.normalizeFilterName(source);
    }
}
