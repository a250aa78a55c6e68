package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.saas.query.SearchFiltersCriteria;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.SearchFilter;

import java.util.List;
import java.util.Optional;

/**
 * Trasformer for filers part of {@link SearchFiltersCriteria}
 */
public abstract class AbstractFilterTransformer implements ContentTransformer {

    static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Builds the filter list in a fixed order: the main criteria, then policy criteria, then
     * custom filters. Any empty Optional is left out. The list is passed to the builder even when
     * it is empty, replacing any filters an earlier transformer set.
     */
    @Override
    public void transform(QueryContent.Builder queryContent, PegaSearchContent pegaSearchContent) {

        final ImmutableList.Builder<SearchFiltersCriteria> listBuilder = ImmutableList.builder();

        resolveFiltersCriteria(pegaSearchContent).ifPresent(listBuilder::add);

        resolvePolicyFiltersCriteria(pegaSearchContent).ifPresent(listBuilder::add);

        // Custom filters are added as they are; a null list here would make addAll throw.
        listBuilder.addAll(resolveCustomFilters(pegaSearchContent));

        queryContent.filtersCriteria(listBuilder.build());
    }

    /**
     * Chooses, which converter to inject
     *
     * @param operator      - operator
     * @param searchFilters - filter to use
     * @return Converter
     */
    public abstract SearchFiltersCriteria chooseConverterStrategy(String operator, ImmutableList<SearchFilter> searchFilters);

    /**
     * @param pegaSearchContent
     * @return {@link SearchFiltersCriteria} with choosen converter
     */
    public abstract Optional<SearchFiltersCriteria> resolveFiltersCriteria(PegaSearchContent pegaSearchContent);

    /**
     * @param pegaSearchContent
     * @return {@link SearchFiltersCriteria} with choosen converter
     */
    public abstract Optional<SearchFiltersCriteria> resolvePolicyFiltersCriteria(PegaSearchContent pegaSearchContent);

    /**
     * @param pegaSearchContent
     * @return {@link SearchFiltersCriteria} with choosen converter
     */
    public abstract List<SearchFiltersCriteria> resolveCustomFilters(PegaSearchContent pegaSearchContent);


    /**
     * Creates filters criteria
     *
     * @param operator      - operator to apply, could be empty if no logic defined
     * @param logicFilters  - actual filters to apply
     * @return {@link Optional}, could be empty if filters are empty
     */
    protected Optional<SearchFiltersCriteria> convertToMaybeResolver(final String operator, final List<SearchFilter> logicFilters) {
        // A null filter list is treated as empty, so a missing list and an empty one behave the
        // same.
        final ImmutableList<SearchFilter> searchFilters = toNonNullList(logicFilters);

        // A criteria object is built only when the operator is not blank and at least one filter
        // exists. For example, operator "A" with no filters gives an empty result, and so does a
        // blank operator with two filters.
        return (StringUtils.isNotBlank(operator) && !searchFilters.isEmpty())
                ? Optional.of(chooseConverterStrategy(operator, searchFilters))
                : Optional.empty();
    }

    /**
     * Maps null to empty list and nonnull list as immutable
     *
     * @param from to map
     * @return immutable copy
     */
    private <T> ImmutableList<T> toNonNullList(final List<T> from) {
        return from != null
                ? ImmutableList.copyOf(from)
                : ImmutableList.<T>of();
    }


}
