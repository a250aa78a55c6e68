/*
 * Turns one search filter of the rule criteria type into a boolean expression for the query. The
 * incoming filter is first passed through the injected normalizer. A class-name filter is then
 * handed to the class-name converter with the rule index type. Any other filter goes to the
 * property converter in its normalized form.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.search.saas.query.RuleFindSearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import javax.inject.Inject;

public class RuleFindSearchFilterToBooleanExpressionConverter implements SearchFilterConverter<RuleFindSearchFiltersCriteria> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final DataFindSearchFilterNormalizer filterNormalizer;
    private final ClassNameFilterConverter classNameFilterConverter;
    private final PropertyFilterConverter propertyFilterConverter;

    @Inject
    public RuleFindSearchFilterToBooleanExpressionConverter(PropertyFilterConverter propertyFilterConverter,
                                                            ClassNameFilterConverter classNameFilterConverter,
                                                            DataFindSearchFilterNormalizer filterNormalizer) {
        this.propertyFilterConverter = propertyFilterConverter;
        this.classNameFilterConverter = classNameFilterConverter;
        this.filterNormalizer = filterNormalizer;
    }

    @Override
    public Class<RuleFindSearchFiltersCriteria> getFilterType() {
        return RuleFindSearchFiltersCriteria.class;
    }

    @Override
    public BooleanExpression convert(SearchFilter searchFilter) {
        // Normalization runs before the branch, so it is always applied, and any exception it
        // throws surfaces even for a class-name filter.
        SearchFilter normalizedFilter = normalize(searchFilter);

        // Both the class-name check and the class-name conversion receive the filter as it
        // arrived, not `normalizedFilter`.
        if (ClassNameFilterConverter.isClassNameFilter(searchFilter)) {
            return classNameFilterConverter.convert(searchFilter, IndexType.RULE);
        }

        // Only this path consumes the normalizer's result.
        return propertyFilterConverter.convert(normalizedFilter);
    }

    private SearchFilter normalize(SearchFilter filter) {
        return filterNormalizer.normalize(filter);
    }

}
