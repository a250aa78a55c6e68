/*
 * Turns the filter data of a V6 work search request into search filter criteria on top of
 * AbstractFilterTransformer. Ordinary filters and policy filters each go through the inherited
 * convertToMaybeResolver with their own logic and list, so either result may be empty. Custom
 * filters are never produced. chooseConverterStrategy fixes the criteria type to the DSL form.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.paramsearch;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.AbstractFilterTransformer;
import com.lanritec.platform.search.saas.query.DSLSearchFiltersCriteria;
import com.lanritec.platform.search.saas.query.SearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Responsible for creating various filter criterias out of user input for V6 work search requests.
 * Refer to {@link AbstractFilterTransformer} for more details.
 */
public class V6WorkSearchFilterTransformer
        extends AbstractFilterTransformer
        implements V6WorkSearchContentTransformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchFiltersCriteria chooseConverterStrategy(String filterLogic, ImmutableList<SearchFilter> filters) {
        // Every call builds a new DSLSearchFiltersCriteria from the given logic and filters,
        // whatever the logic says.
        return new DSLSearchFiltersCriteria(filterLogic, filters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<SearchFiltersCriteria> resolveFiltersCriteria(PegaSearchContent content) {
        return convertToMaybeResolver(content.getFilterLogic(), content.getFilters());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<SearchFiltersCriteria> resolvePolicyFiltersCriteria(PegaSearchContent content) {
        // Follows the same path as resolveFiltersCriteria but reads the content's policy filter
        // logic and policy filters.
        return convertToMaybeResolver(content.getPolicyFilterLogic(), content.getPolicyFilters());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SearchFiltersCriteria> resolveCustomFilters(PegaSearchContent content) {
        // This transformer adds no custom filters, so callers always get an empty list that cannot
        // be modified.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getExecutionOrder() {
        return 2;
    }
}
