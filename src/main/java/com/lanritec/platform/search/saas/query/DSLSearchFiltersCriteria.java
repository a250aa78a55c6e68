/*
 * Concrete filter criteria kind whose constructor takes any List, not only an ImmutableList, and
 * passes it to the base class, which stores it as given.
 */
package com.lanritec.platform.search.saas.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;

import java.util.List;

public class DSLSearchFiltersCriteria extends SearchFiltersCriteria {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public DSLSearchFiltersCriteria(final String filterLogic, final List<SearchFilter> filters) {
        super(filterLogic, filters);
    }

    @Override
    public <T> T accept(final FiltersCriteriaConverterAPI<T> criteriaConverter) {
        // The static type of this selects the DSLSearchFiltersCriteria overload of convert, so the
        // converter learns the concrete kind without instanceof checks.
        return criteriaConverter.convert(this);
    }
}
