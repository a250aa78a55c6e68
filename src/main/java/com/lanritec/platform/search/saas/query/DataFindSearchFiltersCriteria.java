/*
 * Filter criteria kind built from an ImmutableList of filters; it adds no state of its own, and
 * its only behavior is routing itself to the matching converter overload.
 */
package com.lanritec.platform.search.saas.query;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;

public class DataFindSearchFiltersCriteria extends SearchFiltersCriteria {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public DataFindSearchFiltersCriteria(final String filterLogic,
                                         final ImmutableList<SearchFilter> filters) {
        super(filterLogic, filters);
    }

    @Override
    public <T> T accept(final FiltersCriteriaConverterAPI<T> criteriaConverter) {
        // Overload resolution picks convert(DataFindSearchFiltersCriteria) here at compile time,
        // which gives double dispatch: the caller holds only a SearchFiltersCriteria.
        return criteriaConverter.convert(this);
    }
}
