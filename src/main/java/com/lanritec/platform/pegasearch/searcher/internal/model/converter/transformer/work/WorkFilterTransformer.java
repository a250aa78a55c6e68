/*
 * Builds SearchFiltersCriteria for work searches as EmbedReportSearchFiltersCriteria. The regular
 * filters and the policy filters each go, with their own logic, through the inherited
 * convertToMaybeResolver. It adds no custom filters.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.AbstractFilterTransformer;
import com.lanritec.platform.search.saas.query.EmbedReportSearchFiltersCriteria;
import com.lanritec.platform.search.saas.query.SearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class WorkFilterTransformer extends AbstractFilterTransformer implements WorkContentTrasformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Work searches use the embed-report criteria type, not the Find types used for data and rule
     * searches.
     */
    @Override
    public SearchFiltersCriteria chooseConverterStrategy(final String filterLogic, final ImmutableList<SearchFilter> filters) {
        return new EmbedReportSearchFiltersCriteria(filterLogic, filters);
    }

    @Override
    public Optional<SearchFiltersCriteria> resolveFiltersCriteria(final PegaSearchContent content) {
        return convertToMaybeResolver(content.getFilterLogic(), content.getFilters());
    }

    @Override
    public Optional<SearchFiltersCriteria> resolvePolicyFiltersCriteria(final PegaSearchContent content) {
        return convertToMaybeResolver(content.getPolicyFilterLogic(), content.getPolicyFilters());
    }

    @Override
    public List<SearchFiltersCriteria> resolveCustomFilters(final PegaSearchContent content) {
        return Collections.<SearchFiltersCriteria>emptyList();
    }

    @Override
    public int getExecutionOrder() {
        return 2;
    }
}
