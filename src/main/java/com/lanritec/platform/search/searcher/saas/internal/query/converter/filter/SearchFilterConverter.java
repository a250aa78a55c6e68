/*
 * Contract for converters that turn a search filter into a boolean expression, with each
 * implementation tied to one criteria type.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.platform.search.saas.query.SearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.Converter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

public interface SearchFilterConverter<T extends SearchFiltersCriteria> extends Converter<SearchFilter, BooleanExpression> {
    /**
     * Reports the criteria class this converter handles, which lets a caller pick the matching
     * converter by type.
     */
    Class<T> getFilterType();
}
