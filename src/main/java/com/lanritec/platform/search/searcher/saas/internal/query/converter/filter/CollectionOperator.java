/*
 * Lists the collection operators and the expression name each one writes. It also lets each
 * operator be bound to a creator as a ready converter.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.Converter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

enum CollectionOperator implements Operator {
	ONE_OF("oneOf"),
	ALL_OF("allOf");

	private final String value;

	CollectionOperator(final String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * The returned lambda holds on to this constant, so one creator can serve both ONE_OF and
	 * ALL_OF through separate converters.
	 */
	Converter<SearchFilter, BooleanExpression> using(final CollectionExpressionCreator collectionExpressionCreator) {
		return filter -> collectionExpressionCreator.create(this, filter);
	}
}
