/*
 * Lists the simple comparison operators, each carrying the string name that ends up in a criteria
 * expression.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.Converter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

public enum SimpleOperator implements Operator {
    EQUALS("equals"),
    GREATER_THAN("greaterThan"),
    GREATER_OR_EQUAL("greaterOrEqual"),
    LOWER_THAN("lowerThan"),
    LOWER_OR_EQUAL("lowerOrEqual"),
    BEGINS_WITH("beginsWith"),
    ENDS_WITH("endsWith"),
    CONTAINS("contains");

    private final String value;

    SimpleOperator(final String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Binds this operator to a creator and returns a converter lambda. Each filter later passed to
     * it is built with this operator.
     */
    public Converter<SearchFilter, BooleanExpression> using(SimpleExpressionCreator creator) {
        return f -> creator.create(this, f);
    }
}
