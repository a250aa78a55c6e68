/*
 * Converts a filter from DSL search criteria into a boolean expression. Each filter first goes
 * through the work-find normalizer for query strings, and routing then looks at the normalized
 * filter. A class-name filter becomes an instance-of test against the WORK index. Every other
 * filter is handed to SearchOperatorExpressionCreator instead of a property converter.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.search.saas.query.DSLSearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import javax.inject.Inject;

public class DSLSearchFilterToBooleanExpressionConverter implements SearchFilterConverter<DSLSearchFiltersCriteria> {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ClassNameFilterConverter classNameFilterConverter;
	private final SearchOperatorExpressionCreator searchOperatorExpressionCreator;
	private final WorkFindSearchFilterNormalizer workFindSearchFilterNormalizer;

	@Inject
	public DSLSearchFilterToBooleanExpressionConverter(final ClassNameFilterConverter classNameFilterConverter,
													   final SearchOperatorExpressionCreator searchOperatorExpressionCreator,
													   final WorkFindSearchFilterNormalizer workFindSearchFilterNormalizer) {
		this.classNameFilterConverter = classNameFilterConverter;
		this.searchOperatorExpressionCreator = searchOperatorExpressionCreator;
		this.workFindSearchFilterNormalizer = workFindSearchFilterNormalizer;
	}

	@Override
	public Class<DSLSearchFiltersCriteria> getFilterType() {
		return DSLSearchFiltersCriteria.class;
	}

	@Override
	public BooleanExpression convert(final SearchFilter source) {
		// Normalizing has to come first, because the class-name check and both branches read the
		// normalized filter, not the source.
		final SearchFilter sourceFilter = workFindSearchFilterNormalizer.normalizeForQueryString(source);

		return ClassNameFilterConverter.isClassNameFilter(sourceFilter) ?
				classNameFilterConverter.convert(sourceFilter, IndexType.WORK) :
				searchOperatorExpressionCreator.create(sourceFilter);
	}
}
