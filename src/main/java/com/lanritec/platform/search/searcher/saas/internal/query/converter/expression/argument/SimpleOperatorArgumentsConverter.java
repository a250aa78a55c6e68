/*
 * Turns a search filter into simple operator arguments from its name and its first value. The
 * filter must carry at least one value; any values after the first are ignored.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.Converter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.SimpleOperatorArguments;

public class SimpleOperatorArgumentsConverter implements Converter<SearchFilter, SimpleOperatorArguments> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public SimpleOperatorArguments convert(SearchFilter searchFilter) {
		return new SimpleOperatorArguments(searchFilter.getName(), searchFilter.getValues().get(0));
	}
}
