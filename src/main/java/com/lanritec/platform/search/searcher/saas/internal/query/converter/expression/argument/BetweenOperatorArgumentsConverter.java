/*
 * Turns a search filter into the arguments of a 'between' criterion. The filter's name becomes the
 * property, and its first and second values become the two bounds. Any other number of values is
 * rejected with an exception.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.SRSQueryGeneratorException;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.Converter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BetweenOperatorArguments;

import java.util.List;

public class BetweenOperatorArgumentsConverter implements Converter<SearchFilter, BetweenOperatorArguments> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public BetweenOperatorArguments convert(final SearchFilter filter) {
		final List<String> values = filter.getValues();

		// The check is for exactly two values, so a filter with ["1", "10"] yields bounds "1" and
		// "10", while one with three values is refused rather than cut down to two.
		if (null != values && 2 == values.size()) {
			return new BetweenOperatorArguments(filter.getName(), values.get(0), values.get(1));
		}

		// A null list is reported as 0 values, so the message stays readable instead of failing
		// while it is being built.
		final int size = null != values ? values.size() : 0;
		throw new SRSQueryGeneratorException(String
				.format("Can not create 'between' operand for search filter. It should have 2 values, but there are %d value(s).", size));
	}
}
