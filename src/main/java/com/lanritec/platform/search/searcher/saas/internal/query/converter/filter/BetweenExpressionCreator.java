/*
 * Builds a 'between' boolean expression from a search filter. The operator name is fixed as
 * "between", and the filter's two bounds come from the injected BetweenOperatorArgumentsConverter.
 * A filter without exactly two values makes that converter throw, and the exception passes through
 * create unchanged.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.BetweenOperatorArgumentsConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.CriteriaExpression;

import javax.inject.Inject;

public class BetweenExpressionCreator {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final BetweenOperatorArgumentsConverter betweenOperatorArgumentsConverter;

	@Inject
	public BetweenExpressionCreator(final BetweenOperatorArgumentsConverter betweenOperatorArgumentsConverter) {
		this.betweenOperatorArgumentsConverter = betweenOperatorArgumentsConverter;
	}

	BooleanExpression create(final SearchFilter searchFilter) {
		return new CriteriaExpression("between", betweenOperatorArgumentsConverter.convert(searchFilter));
	}
}
