/*
 * Merges the text-search criteria and every filters criteria of a QueryContent into one
 * BooleanExpression. The optional result of SearchCriteriaConverter goes first, then one
 * expression per filters criteria, each obtained by calling its accept with the
 * FiltersCriteriaConverterAPI implementation.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.saas.query.FiltersCriteriaConverterAPI;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filterlogic.ConjunctionProvider;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Converts user and system filter conditions into the logical expression that
 * can be translated to the search query.
 *
 */
public class CriteriaConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Supplies the optional expression for the query phrases of the content and its nested
     * contents.
     */
    private final SearchCriteriaConverter searchCriteriasBuilder;

    private final FiltersCriteriaConverterAPI<BooleanExpression> filterToBooleanExpressionConverter;

    @Inject
    public CriteriaConverter(final SearchCriteriaConverter searchCriteriaConverter,
                             final FiltersCriteriaConverterAPI<BooleanExpression> filterToBooleanExpressionConverter) {
        this.searchCriteriasBuilder = searchCriteriaConverter;
        this.filterToBooleanExpressionConverter = filterToBooleanExpressionConverter;
    }

    /**
     * A single expression is returned as is, and any other count goes to ConjunctionProvider. For
     * example, one phrase criterion and two filters criteria give a conjunction of three
     * expressions. An empty list is also handed to ConjunctionProvider.
     */
    public BooleanExpression convert(final QueryContent queryContent) {
        final List<BooleanExpression> expressions = new LinkedList<>();
        searchCriteriasBuilder.convert(queryContent).ifPresent(expressions::add);

        expressions.addAll(getFiltersCriteria(queryContent));

        return hasOneElementIn(expressions) ?
                expressions.get(0) : ConjunctionProvider.provideConjunctionWith(expressions);
    }

    /**
     * Produces one expression per filters criteria, kept in list order. getFiltersCriteria must
     * not return null, since it is streamed directly.
     */
    private List<BooleanExpression> getFiltersCriteria(final QueryContent queryContent) {
        return queryContent.getFiltersCriteria().stream()
                .map(it -> it.accept(filterToBooleanExpressionConverter))
                .collect(Collectors.toList());
    }

    private boolean hasOneElementIn(final List<BooleanExpression> expressions) {
        return 1 == expressions.size();
    }

}
