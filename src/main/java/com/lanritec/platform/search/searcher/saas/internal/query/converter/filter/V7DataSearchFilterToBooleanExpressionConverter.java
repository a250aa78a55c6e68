/*
 * Converts a search filter of the data criteria type into a boolean expression. Class-name filters
 * go to the class-name converter with the data index type, and all other filters go to the
 * property converter. Unlike the rule converter, the filter is not normalized first.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.search.saas.query.V7DataSearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import javax.inject.Inject;

public class V7DataSearchFilterToBooleanExpressionConverter implements SearchFilterConverter<V7DataSearchFiltersCriteria> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ClassNameFilterConverter classNameFilterConverter;
    private final PropertyFilterConverter propertyFilterConverter;

    @Inject
    public V7DataSearchFilterToBooleanExpressionConverter(ClassNameFilterConverter classNameFilterConverter, PropertyFilterConverter propertyFilterConverter) {
        this.classNameFilterConverter = classNameFilterConverter;
        this.propertyFilterConverter = propertyFilterConverter;
    }

    @Override
    public Class<V7DataSearchFiltersCriteria> getFilterType() {
        return V7DataSearchFiltersCriteria.class;
    }

    @Override
    public BooleanExpression convert(SearchFilter filter) {
        // The filter reaches either converter exactly as received.
        return ClassNameFilterConverter.isClassNameFilter(filter) ? classNameFilterConverter.convert(filter, IndexType.DATA) : propertyFilterConverter.convert(filter);
    }
}
