package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.search.saas.query.DataFindSearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import javax.inject.Inject;

/**
 * Converts a filter from data-find criteria into a boolean expression. The filter's name is
 * normalized first, and the result is then routed. A class-name filter becomes an instance-of test
 * in its data-class form, because IndexType.DATA is passed. Any other filter goes to
 * PropertyFilterConverter.
 */
public class DataFindSearchFilterToBooleanExpressionConverter implements SearchFilterConverter<DataFindSearchFiltersCriteria> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final DataFindSearchFilterNormalizer filterNormalizer;

	private final ClassNameFilterConverter classNameFilterConverter;

	private final PropertyFilterConverter propertyFilterConverter;

	@Inject
	public DataFindSearchFilterToBooleanExpressionConverter(ClassNameFilterConverter classNameFilterConverter,
																   PropertyFilterConverter propertyFilterConverter,
																   DataFindSearchFilterNormalizer filterNormalizer) {
		this.classNameFilterConverter = classNameFilterConverter;
		this.propertyFilterConverter = propertyFilterConverter;
		this.filterNormalizer = filterNormalizer;
	}

	@Override
	public Class<DataFindSearchFiltersCriteria> getFilterType() {
		return DataFindSearchFiltersCriteria.class;
	}

	@Override
	public BooleanExpression convert(final SearchFilter source) {
		// The class-name check runs on the normalized filter, so a name that only matches
		// "pxObjClass" after normalization is still routed as a class filter.
		final SearchFilter sourceFilter = normalize(source);
		return ClassNameFilterConverter.isClassNameFilter(sourceFilter) ?
				classNameFilterConverter.convert(sourceFilter, IndexType.DATA) :
				propertyFilterConverter.convert(sourceFilter);
	}

	private SearchFilter normalize(SearchFilter source) {
		return filterNormalizer.normalize(source);
	}
}
