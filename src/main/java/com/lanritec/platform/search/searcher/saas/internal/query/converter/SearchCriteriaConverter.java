/*
 * Produces the optional text-search part of the criteria. One SearchCriteria is made for the
 * top-level QueryContent and one for each nested content, but only where the user query phrase is
 * not blank. The arguments of each SearchCriteria come from SearchOperatorArgumentsConverter. No
 * criteria gives an empty Optional, one is returned alone, and several become a Disjunction.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.SearchOperatorArgumentsConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.Disjunction;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.SearchCriteria;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts DTOs with conditions defined by the user query to the logical
 * expression that can be translated to the search query.
 *
 */
public class SearchCriteriaConverter
        implements com.lanritec.platform.search.converter.Converter<QueryContent, Optional<BooleanExpression>> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SearchOperatorArgumentsConverter searchOperatorArgumentsConverter;

    @Inject
    public SearchCriteriaConverter(final SearchOperatorArgumentsConverter searchOperatorArgumentsConverter) {
        this.searchOperatorArgumentsConverter = searchOperatorArgumentsConverter;
    }

    @Override
    public Optional<BooleanExpression> convert(final QueryContent queryContent) {
        // The top-level criterion, if any, comes first, followed by the nested ones in the order
        // of getNestedContent.
        final List<BooleanExpression> criteria = new LinkedList<>();
        createSearchCriteriaForContent(queryContent).ifPresent(criteria::add);
        criteria.addAll(createSearchCriteriaForNestedContent(queryContent));
        return combineSearchCriteria(criteria);
    }

    private Optional<SearchCriteria> createSearchCriteriaForContent(final QueryContent queryContent) {
        if (shouldCreateSearchCriteria(queryContent)) {
            return Optional.of(new SearchCriteria(searchOperatorArgumentsConverter.convert(queryContent)));
        } else {
            return Optional.empty();
        }
    }

    /**
     * StringUtils.isNotBlank is false for null, empty and whitespace-only phrases, so a phrase of
     * "  " creates no criterion.
     */
    private boolean shouldCreateSearchCriteria(final QueryContent queryContent) {
        return StringUtils.isNotBlank(queryContent.getUserQueryPhrase());
    }

    /**
     * Only direct nested contents are examined, because createSearchCriteriaForContent does not
     * look at the nested contents of a nested content.
     */
    private List<SearchCriteria> createSearchCriteriaForNestedContent(final QueryContent queryContent) {
        return queryContent.getNestedContent().stream()
                .map(it -> createSearchCriteriaForContent(it.getQueryContent()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * For example, a top-level phrase "abc" plus two nested contents, one with a blank phrase,
     * gives two criteria and therefore a Disjunction of two.
     */
    private Optional<BooleanExpression> combineSearchCriteria(final List<BooleanExpression> criterias) {
        if (criterias.isEmpty()) {
            return Optional.empty();
        } else if (1 == criterias.size()) {
            return criterias.stream().findFirst();
        } else {
            return Optional.of(new Disjunction(ImmutableList.copyOf(criterias)));
        }
    }

}
