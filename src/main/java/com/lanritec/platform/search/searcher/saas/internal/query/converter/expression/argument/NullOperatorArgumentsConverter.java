/*
 * Turns a search filter into the arguments of a null test on the property named by the filter.
 * When the filter has values, the first one switches on whether empty counts as null. With no
 * values, the arguments are built from the property alone.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.Converter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.NullOperatorArguments;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class NullOperatorArgumentsConverter implements Converter<SearchFilter, NullOperatorArguments> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public NullOperatorArguments convert(SearchFilter searchFilter) {
		final String property = searchFilter.getName();

		/*
		The first value, if present, tells whether an empty value is treated as null.
		 */
		final List<String> values = searchFilter.getValues();
		// CollectionUtils.isNotEmpty is false for both a null list and an empty one, so either
		// case falls through to the single-argument form.
		if(CollectionUtils.isNotEmpty(values)) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" or an
			// empty string all give false. Any values after the first are ignored.
			final boolean emptyAsNull = Boolean.parseBoolean(values.get(0));
			return new NullOperatorArguments(property, emptyAsNull);
		}
		return new NullOperatorArguments(property);
	}
}
