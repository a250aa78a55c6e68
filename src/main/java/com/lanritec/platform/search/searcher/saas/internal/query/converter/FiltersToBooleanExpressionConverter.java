/*
 * Turns one filters criteria into a BooleanExpression by joining its filter logic with per-filter
 * expressions. The filters are first indexed by label. FilterExpressionConverter then receives the
 * logic and a function that converts, through the wrapped SearchFilterConverter, the filter whose
 * label matches each id the logic asks for. Two distinct filters sharing a label, or an id with no
 * filter, raise SRSQueryGeneratorException.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.saas.query.SearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.SRSQueryGeneratorException;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filter.SearchFilterConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic.FilterExpressionConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Converts search filters to the boolean expression.
 *
 */
class FiltersToBooleanExpressionConverter<T extends SearchFiltersCriteria> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SearchFilterConverter<T> filterToBooleanExpressionConverter;

    FiltersToBooleanExpressionConverter(final SearchFilterConverter<T> filterToBooleanExpressionConverter) {
        this.filterToBooleanExpressionConverter = filterToBooleanExpressionConverter;
    }

    /**
     * The label map is built before the logic is processed, so a conflicting duplicate label fails
     * even if the logic never refers to it.
     */
    BooleanExpression convert(final T filtersCriteria) {
        return FilterExpressionConverter.toBooleanExpression(filtersCriteria.getFilterLogic(),
                createConverter(filtersCriteria.getFilters()));
    }

    private Function<String, BooleanExpression> createConverter(final List<SearchFilter> searchFilters) {
        final Map<String, SearchFilter> filters = toMapWithSafeDuplicateCheck(searchFilters);
        // Nothing is cached, so each call converts anew and an id referenced twice in the logic is
        // converted twice.
        return (filterId) -> {
            final SearchFilter filter = filters.get(filterId);
            if (null != filter) {
                return convert(filter);
            } else {
                throw new SRSQueryGeneratorException("Unable to generate a search query: unknown search filter label '" + filterId + "'");
            }
        };
    }

    private BooleanExpression convert(final SearchFilter filter) {
        return filterToBooleanExpressionConverter.convert(filter);
    }

    /**
     * Duplicates are allowed only when isIdenticalAs holds. For example, two identical filters
     * labelled "1" leave the later one stored under "1" at the earlier one's position. If the two
     * differ instead, the loop throws on the second.
     */
    private Map<String, SearchFilter> toMapWithSafeDuplicateCheck(final Collection<SearchFilter> filters) {
        final Map<String, SearchFilter> output = new LinkedHashMap<>(filters.size());
        for (final SearchFilter filter : filters) {
            final SearchFilter duplicate = output.get(filter.getLabel());
            if (null != duplicate && !filter.isIdenticalAs(duplicate)) {
                throw new SRSQueryGeneratorException("Unable to generate a search query: there are two distinct filters with the same label '" +
                        filter.getLabel() + "'");
            } else {
                output.put(filter.getLabel(), filter);
            }
        }
        return output;
    }

}
