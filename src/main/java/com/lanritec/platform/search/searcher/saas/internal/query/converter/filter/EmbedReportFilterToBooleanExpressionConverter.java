package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.search.saas.query.EmbedReportSearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import javax.inject.Inject;

/**
 * Converts a filter from embedded-report criteria into a boolean expression, with no normalization
 * step. A class-name filter becomes an instance-of test against the WORK index, and any other
 * filter goes to PropertyFilterConverter.
 */
public class EmbedReportFilterToBooleanExpressionConverter implements SearchFilterConverter<EmbedReportSearchFiltersCriteria> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ClassNameFilterConverter classNameFilterConverter;

	private final PropertyFilterConverter propertyFilterConverter;

	@Inject
	public EmbedReportFilterToBooleanExpressionConverter(ClassNameFilterConverter classNameFilterConverter,
														 PropertyFilterConverter propertyFilterConverter) {
		this.classNameFilterConverter = classNameFilterConverter;
		this.propertyFilterConverter = propertyFilterConverter;
	}


	@Override
	public Class<EmbedReportSearchFiltersCriteria> getFilterType() {
		return EmbedReportSearchFiltersCriteria.class;
	}


	@Override
	public BooleanExpression convert(final SearchFilter filter) {
		// The filter is checked as it arrives, so its name must already be exactly "pxObjClass" to
		// be treated as a class filter.
		return ClassNameFilterConverter.isClassNameFilter(filter) ?
				classNameFilterConverter.convert(filter, IndexType.WORK) :
				propertyFilterConverter.convert(filter);
	}
}
