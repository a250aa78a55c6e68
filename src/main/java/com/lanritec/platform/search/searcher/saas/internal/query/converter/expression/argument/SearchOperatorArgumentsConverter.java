/*
 * Builds search-operator arguments from one of two inputs. A QueryContent supplies the user's
 * phrase, the properties to search in, and a fuzziness setting from FuzzinessConverter. A
 * SearchFilter is first rendered into a query string by ESFilterQueryStringConverter, and that
 * string becomes the phrase. The constructor creates both helpers itself, so one instance can
 * serve both paths.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.internal.ESFilterQueryStringConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.Converter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.FuzzinessConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.SearchOperatorArguments;

public class SearchOperatorArgumentsConverter implements Converter<QueryContent, SearchOperatorArguments> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final FuzzinessConverter fuzzinessConverter;
	private final ESFilterQueryStringConverter esFilterQueryStringConverter;

	public SearchOperatorArgumentsConverter() {
		fuzzinessConverter = new FuzzinessConverter();
		esFilterQueryStringConverter = new ESFilterQueryStringConverter();
	}


	@Override
	public SearchOperatorArguments convert(final QueryContent queryContent) {
		return new SearchOperatorArguments(queryContent.getUserQueryPhrase(),
				queryContent.getSearchInProperty(),
				fuzzinessConverter.convert(queryContent));
	}

	/**
	 * Which overload runs depends on the static type of the argument. On this path the search-in
	 * property list is an empty immutable list and fuzziness is null, because the generated query
	 * string already names its fields.
	 */
	public SearchOperatorArguments convert(SearchFilter searchFilter) {
		String generatedQueryString = esFilterQueryStringConverter.generateFilterQuery(searchFilter);
		return new SearchOperatorArguments(generatedQueryString, ImmutableList.of(), null);
	}
}
