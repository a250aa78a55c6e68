/*
 * Turns a search filter into collection-operator arguments, pairing the filter's name as the
 * property with its whole value list. The list is passed through as it is, with no check on its
 * size or on null.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.Converter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.CollectionOperatorArguments;

import java.util.List;

public class CollectionOperatorArgumentsConverter implements Converter<SearchFilter, CollectionOperatorArguments> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public CollectionOperatorArguments convert(SearchFilter searchFilter) {
		String property = searchFilter.getName();
		List<String> values = searchFilter.getValues();
		return new CollectionOperatorArguments(property, values);
	}
}
