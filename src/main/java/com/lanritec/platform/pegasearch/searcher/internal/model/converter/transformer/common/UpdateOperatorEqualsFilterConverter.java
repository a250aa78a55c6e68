/*
 * Turns the query of a search content into a single equals filter on pxUpdateOperator when the
 * search-in property is pxUpdateOperator and the query is not blank. Otherwise the result is
 * empty.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.common;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.converter.Converter;
import com.lanritec.platform.search.searcher.SearchFilter;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds an equals filter on pxUpdateOperator when the search targets that property
 *
 */
public class UpdateOperatorEqualsFilterConverter implements Converter<PegaSearchContent, Optional<SearchFilter>> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Logic label attached to the one filter built here.
     */
    private static final String FILTER_LOGIC = "A";

    @Override
    public Optional<SearchFilter> convert(PegaSearchContent content) {
        if (!isUpdateOperatorQuery(content)) {
            return Optional.empty();
        }
        // Example: search-in property pxUpdateOperator with query X gives a filter
        // pxUpdateOperator EQUALS [X] with logic A.
        SearchFilter searchFilter = new SearchFilter("pxUpdateOperator", SearchFilter.FilterType.EQUALS, ImmutableList.of(content.getQuery()), FILTER_LOGIC);
        return Optional.of(searchFilter);
    }

    private boolean isUpdateOperatorQuery(final PegaSearchContent content) {
        // Apache Commons isNotBlank is used, so a null, empty or whitespace-only query yields no
        // filter.
        return "pxUpdateOperator".equals(content.getSearchInProperty()) && StringUtils.isNotBlank(content.getQuery());
    }
}
