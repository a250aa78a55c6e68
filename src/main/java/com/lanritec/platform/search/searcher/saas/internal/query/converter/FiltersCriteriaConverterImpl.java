/*
 * Routes each kind of filters criteria to the SearchFilterConverter registered for its class. The
 * injected set is indexed once by getFilterType, and each converter is wrapped in a
 * FiltersToBooleanExpressionConverter. Each public overload then looks up its wrapper by the class
 * literal it names, so the key is the overload's parameter type rather than the runtime class of
 * the argument. A type with no entry fails only when a criteria of that type is converted, not at
 * construction.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.saas.query.DSLSearchFiltersCriteria;
import com.lanritec.platform.search.saas.query.DataFindSearchFiltersCriteria;
import com.lanritec.platform.search.saas.query.EmbedReportSearchFiltersCriteria;
import com.lanritec.platform.search.saas.query.FiltersCriteriaConverterAPI;
import com.lanritec.platform.search.saas.query.RuleFindSearchFiltersCriteria;
import com.lanritec.platform.search.saas.query.SearchFiltersCriteria;
import com.lanritec.platform.search.saas.query.V7DataSearchFiltersCriteria;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filter.SearchFilterConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Generates expression trees that represent logical dependencies between the search filters.
 *
 */
public class FiltersCriteriaConverterImpl implements FiltersCriteriaConverterAPI<BooleanExpression> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The map is keyed by exact criteria class. Its values use the raw wrapper type, so one map
     * can hold converters with different type parameters; the generic lookup below assigns them
     * through an unchecked conversion.
     */
    private final Map<Class<? extends SearchFiltersCriteria>, FiltersToBooleanExpressionConverter> converters;

    @Inject
    public FiltersCriteriaConverterImpl(final Set<SearchFilterConverter> converters) {
        // Collectors.toMap throws IllegalStateException when two converters report the same filter
        // type, so the injected set may hold only one converter per type.
        this.converters = converters.stream()
                .collect(Collectors.toMap(SearchFilterConverter::getFilterType,
                        FiltersToBooleanExpressionConverter::new));
    }

    /**
     * For example, a RuleFindSearchFiltersCriteria argument looks up
     * RuleFindSearchFiltersCriteria.class. The four overloads below follow the same pattern.
     */
    @Override
    public BooleanExpression convert(final RuleFindSearchFiltersCriteria searchFiltersCriteria) {
        return convert(searchFiltersCriteria, RuleFindSearchFiltersCriteria.class);
    }

    @Override
    public BooleanExpression convert(final DataFindSearchFiltersCriteria searchFiltersCriteria) {
        return convert(searchFiltersCriteria, DataFindSearchFiltersCriteria.class);
    }

    @Override
    public BooleanExpression convert(final EmbedReportSearchFiltersCriteria searchFiltersCriteria) {
        return convert(searchFiltersCriteria, EmbedReportSearchFiltersCriteria.class);
    }

    @Override
    public BooleanExpression convert(final V7DataSearchFiltersCriteria searchFiltersCriteria) {
        return convert(searchFiltersCriteria, V7DataSearchFiltersCriteria.class);
    }

    @Override
    public BooleanExpression convert(final DSLSearchFiltersCriteria dslSearchFiltersCriteria) {
        return convert(dslSearchFiltersCriteria, DSLSearchFiltersCriteria.class);
    }

    /**
     * This shared lookup is used by every overload. The Class parameter ties the map key to the
     * criteria's type parameter, so the wrapper found is used with a matching argument.
     */
    private <T extends SearchFiltersCriteria> BooleanExpression convert(final T searchFiltersCriteria,
                                                                        final Class<T> filterType) {
        final FiltersToBooleanExpressionConverter<T> converter = converters.get(filterType);
        // This is reached when the injected set has no converter for this type. For example, a set
        // without a DSL converter fails here for DSLSearchFiltersCriteria, with the class name in
        // the message.
        if (null == converter) {
            throw new IllegalArgumentException("Unexpected filter type: " + filterType.getName());
        }
        return converter.convert(searchFiltersCriteria);
    }

}
