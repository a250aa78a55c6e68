/*
 * Copies settings used by every version and index type from PegaSearchContent onto the
 * QueryContent builder: the search-in property, class group flag, sort fields, fuzzy attributes
 * and slicing info. It implements all five transformer interfaces the shown converters inject, so
 * it can run in each of them. It reports execution order one, while FieldsTransformer and
 * QueryPhraseTransformer report two.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.common;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchType;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.data.DataContentTrasformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule.RuleContentTrasformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.v7data.V7DataSearchContentTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkContentTrasformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.paramsearch.V6WorkSearchContentTransformer;
import com.lanritec.platform.search.searcher.QueryContent;

import java.util.List;

/**
 * This is a common transfomer for all searh version and searh index types
 */
public class CommonTransformer implements WorkContentTrasformer, V7DataSearchContentTransformer, RuleContentTrasformer, DataContentTrasformer, V6WorkSearchContentTransformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void transform(final QueryContent.Builder queryContent, final PegaSearchContent pegaSearchContent) {
        // The search-in property becomes a one-element list, or an empty list when it is blank.
        // Fuzzy attributes are passed only when the search type is FUZZY and are null otherwise,
        // so fuzzy settings on content of another search type never reach the query.
        queryContent
                .searchInProperties(toListWithNonBlank(pegaSearchContent.getSearchInProperty()))
                .classGroup(pegaSearchContent.isClassGroup())
                .sortFields(pegaSearchContent.getSortFields())
                .fuzzyAttributes(SearchType.FUZZY == pegaSearchContent.getSearchType() ? pegaSearchContent.getFuzzyAttributes() : null)
                .slicingInfo(pegaSearchContent.getSlicingInfo());
    }

    /**
     * @param from to map
     * @return {@link ImmutableList} from nonblank string
     */
    static List<String> toListWithNonBlank(final String from) {
        // Example: a property name such as pyLabel gives a one-element list holding it, while a
        // blank value gives an empty list rather than a list holding that value.
        return StringUtils.isNotBlank(from) ? ImmutableList.of(from) : ImmutableList.of();
    }

    @Override
    public int getExecutionOrder() {
        return EXECUTION_ORDER_ONE;
    }

}
