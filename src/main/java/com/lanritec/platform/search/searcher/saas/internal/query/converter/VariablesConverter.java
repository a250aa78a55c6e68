/*
 * Wraps the SearchInput built by SearchInputBuilder in a Variables, forming the variables half of
 * the QueryEnvelope. It adds no logic of its own, so any failure comes from SearchInputBuilder.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.Variables;

import javax.inject.Inject;

public class VariablesConverter implements Converter<QueryContent, Variables> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SearchInputBuilder searchInputBuilder;

    @Inject
    public VariablesConverter(SearchInputBuilder searchInputBuilder) {
        this.searchInputBuilder = searchInputBuilder;
    }

    @Override
    public Variables convert(QueryContent queryContent) {
        return new Variables(searchInputBuilder.convert(queryContent));
    }
}
