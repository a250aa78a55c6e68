/*
 * Turns the filters of a rule search into SearchFiltersCriteria objects of the
 * RuleFindSearchFiltersCriteria type. The regular filters and the policy filters each go, with
 * their own filter logic, through the inherited convertToMaybeResolver. resolveCustomFilters adds
 * at most one more criteria, built from the single filter that UpdateOperatorEqualsFilterConverter
 * may return.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.AbstractFilterTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.common.UpdateOperatorEqualsFilterConverter;
import com.lanritec.platform.search.saas.query.RuleFindSearchFiltersCriteria;
import com.lanritec.platform.search.saas.query.SearchFiltersCriteria;
import com.lanritec.platform.search.searcher.SearchFilter;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

public class RuleFilterTransformer extends AbstractFilterTransformer implements RuleContentTrasformer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final UpdateOperatorEqualsFilterConverter updateOperatorEqualsFilterConverter;

    @Inject
    public RuleFilterTransformer(final UpdateOperatorEqualsFilterConverter updateOperatorEqualsFilterConverter) {
        this.updateOperatorEqualsFilterConverter = updateOperatorEqualsFilterConverter;
    }

    /**
     * Fixes the concrete criteria type to RuleFindSearchFiltersCriteria; resolveCustomFilters
     * below calls it directly.
     */
    @Override
    public SearchFiltersCriteria chooseConverterStrategy(final String filterLogic, final ImmutableList<SearchFilter> filters) {
        return new RuleFindSearchFiltersCriteria(filterLogic, filters);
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
        // An empty Optional from the converter gives an empty immutable list. A present filter
        // becomes a one-element list whose criteria uses that filter's label as its filter logic
        // and holds only that filter.
        return updateOperatorEqualsFilterConverter.convert(content)
                .map(f -> chooseConverterStrategy(f.getLabel(), ImmutableList.of(f)))
                .map(ImmutableList::of)
                .orElse(ImmutableList.<SearchFiltersCriteria>of());
    }

    @Override
    public int getExecutionOrder() {
        return 2;
    }
}
