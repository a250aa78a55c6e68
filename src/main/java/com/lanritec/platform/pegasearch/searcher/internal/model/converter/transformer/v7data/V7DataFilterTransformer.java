/*
 * Builds SearchFiltersCriteria for V7 data searches as V7DataSearchFiltersCriteria. The regular
 * filters and the policy filters each go, with their own logic, through the inherited
 * convertToMaybeResolver. Unlike the data and rule filter transformers, it takes no injected
 * converter and adds no custom filters.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.v7data;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.AbstractFilterTransformer;
import com.lanritec.platform.search.saas.query.SearchFiltersCriteria;
import com.lanritec.platform.search.saas.query.V7DataSearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class V7DataFilterTransformer extends AbstractFilterTransformer implements V7DataSearchContentTransformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Concrete criteria type used for V7 data searches.
     */
    @Override
    public SearchFiltersCriteria chooseConverterStrategy(final String filterLogic, ImmutableList<SearchFilter> filters) {
        return new V7DataSearchFiltersCriteria(filterLogic, filters);
    }

    @Override
    public Optional<SearchFiltersCriteria> resolveFiltersCriteria(PegaSearchContent content) {
        return convertToMaybeResolver(content.getFilterLogic(), content.getFilters());
    }

    @Override
    public Optional<SearchFiltersCriteria> resolvePolicyFiltersCriteria(PegaSearchContent content) {
        return convertToMaybeResolver(content.getPolicyFilterLogic(), content.getPolicyFilters());
    }

    @Override
    public List<SearchFiltersCriteria> resolveCustomFilters(PegaSearchContent content) {
        return Collections.emptyList();
    }

    @Override
    public int getExecutionOrder() {
        return 2;
    }
}
