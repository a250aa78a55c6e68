/*
 * Builds the search-operator form of a boolean expression. The filter is turned into operator
 * arguments by the injected converter, and those arguments are wrapped in a `SearchCriteria`.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.SearchOperatorArgumentsConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.SearchCriteria;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.SearchOperatorArguments;

import javax.inject.Inject;

public class SearchOperatorExpressionCreator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SearchOperatorArgumentsConverter searchOperatorArgumentsConverter;

    @Inject
    public SearchOperatorExpressionCreator(SearchOperatorArgumentsConverter searchOperatorArgumentsConverter) {
        this.searchOperatorArgumentsConverter = searchOperatorArgumentsConverter;
    }

    /**
     * Package-private, so only code in this package can call it. It does no checks of its own and
     * returns a new `SearchCriteria` on each call.
     */
    BooleanExpression create(SearchFilter searchFilter) {
        SearchOperatorArguments arguments = searchOperatorArgumentsConverter.convert(searchFilter);
        return new SearchCriteria(arguments);
    }
}
