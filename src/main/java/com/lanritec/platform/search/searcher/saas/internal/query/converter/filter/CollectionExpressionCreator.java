/*
 * Builds a collection boolean expression, such as oneOf or allOf, from a search filter. The caller
 * picks the operator, and the name and values of the filter supply the arguments.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.CollectionOperatorArgumentsConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.CriteriaExpression;

import javax.inject.Inject;

public class CollectionExpressionCreator {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final CollectionOperatorArgumentsConverter collectionOperatorArgumentsConverter;

	@Inject
	public CollectionExpressionCreator(final CollectionOperatorArgumentsConverter collectionOperatorArgumentsConverter) {
		this.collectionOperatorArgumentsConverter = collectionOperatorArgumentsConverter;
	}

	/**
	 * The operator's string value becomes the expression name, so ONE_OF produces a
	 * CriteriaExpression named "oneOf".
	 */
	BooleanExpression create(final CollectionOperator operator, final SearchFilter searchFilter) {
		return new CriteriaExpression(operator.getValue(), collectionOperatorArgumentsConverter.convert(searchFilter));
	}
}
