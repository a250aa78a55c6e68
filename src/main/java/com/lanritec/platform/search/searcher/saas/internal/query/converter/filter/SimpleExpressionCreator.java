/*
 * Builds a simple-operator boolean expression by pairing an operator's string value with arguments
 * the injected converter derives from the filter.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.SimpleOperatorArgumentsConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.CriteriaExpression;

import javax.inject.Inject;

public class SimpleExpressionCreator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SimpleOperatorArgumentsConverter simpleOperatorArgumentsConverter;

    @Inject
    public SimpleExpressionCreator(SimpleOperatorArgumentsConverter simpleOperatorArgumentsConverter) {
        this.simpleOperatorArgumentsConverter = simpleOperatorArgumentsConverter;
    }

    /**
     * For example, with `GREATER_THAN`, the result is a `CriteriaExpression` whose operator name
     * is `greaterThan`.
     */
    BooleanExpression create(SimpleOperator operator, SearchFilter searchFilter) {
        return new CriteriaExpression(operator.getValue(), simpleOperatorArgumentsConverter.convert(searchFilter));
    }
}
