/*
 * Builds an "isNull" boolean expression from a search filter, with the property and the optional
 * empty-as-null flag supplied by NullOperatorArgumentsConverter.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.NullOperatorArgumentsConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.CriteriaExpression;

import javax.inject.Inject;

public class NullExpressionCreator {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final NullOperatorArgumentsConverter nullOperatorArgumentsConverter;

	@Inject
	public NullExpressionCreator(final NullOperatorArgumentsConverter nullOperatorArgumentsConverter) {
		this.nullOperatorArgumentsConverter = nullOperatorArgumentsConverter;
	}

	BooleanExpression create(final SearchFilter searchFilter) {
		return new CriteriaExpression("isNull", nullOperatorArgumentsConverter.convert(searchFilter));
	}
}
