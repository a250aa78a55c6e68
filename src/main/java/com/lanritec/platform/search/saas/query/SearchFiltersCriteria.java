/*
 * Base of the filter criteria kinds: holds a filter logic string and a filter list, both checked
 * once in the constructor, and leaves accept abstract so converters dispatch on the concrete
 * subclass.
 */
package com.lanritec.platform.search.saas.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.searcher.SearchFilter;

import java.util.List;
import java.util.Objects;

public abstract class SearchFiltersCriteria {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String filterLogic;
    private final List<SearchFilter> filters;

    protected SearchFiltersCriteria(final String filterLogic, final List<SearchFilter> filters) {
        this.filterLogic = StringUtils.requireNonBlank(filterLogic);
        // A null list throws NullPointerException; an empty list is accepted.
        this.filters = Objects.requireNonNull(filters);
    }

    public String getFilterLogic() {
        return filterLogic;
    }

    public List<SearchFilter> getFilters() {
        // Returns the stored list itself, not a copy.
        return filters;
    }

    public abstract <T> T accept(final FiltersCriteriaConverterAPI<T> criteriaConverter);
}
