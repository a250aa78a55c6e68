/*
 * Sets the user query phrase on the builder from the query and the query-rewrite setting, passed
 * through the injected QueryPhrasePreprocessor, with execution order two. When the search-in
 * property is pxUpdateOperator the phrase becomes an empty string instead. It implements only the
 * rule and data transformer interfaces.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.common;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.data.DataContentTrasformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule.RuleContentTrasformer;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.QueryContent;

import javax.inject.Inject;

/**
 * This transformer is for query phrase and super classes
 */
public class QueryPhraseTransformer implements RuleContentTrasformer, DataContentTrasformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private QueryPhrasePreprocessor queryPhrasePreprocessor;

    /**
     * @param queryPhrasePreprocessor to apply
     */
    @Inject
    public QueryPhraseTransformer(QueryPhrasePreprocessor queryPhrasePreprocessor) {
        this.queryPhrasePreprocessor = queryPhrasePreprocessor;
    }

    @Override
    public void transform(QueryContent.Builder queryContent, PegaSearchContent pegaSearchContent) {
        queryContent.userQueryPhrase(resolveUserQuery(pegaSearchContent));
    }

    @Override
    public int getExecutionOrder() {
        return EXECUTION_ORDER_TWO;
    }

    private String resolveUserQuery(final PegaSearchContent pegaSearchContent) {

        // In this case the preprocessor is not called, so the query is not used as free text.
        if (isUpdateOperatorQuery(pegaSearchContent)) {
            return "";
        } else {
            // The rewrite setting is passed as the first argument and the raw query as the second.
            return queryPhrasePreprocessor.preProcess(pegaSearchContent.getQueryRewrite(), pegaSearchContent.getQuery());
        }
    }

    /**
     * Special scenario where UpdateOperatorEqualsFilterConverter performs search on the pxUpdateOperator
     * filter, instead of user query.
     */
    private boolean isUpdateOperatorQuery(final PegaSearchContent content) {
        // An exact, case-sensitive match; a null property gives false and leads to the
        // preprocessor path. Unlike UpdateOperatorEqualsFilterConverter this does not also require
        // a non-blank query, so pxUpdateOperator with a blank query gets an empty phrase and no
        // filter.
        return "pxUpdateOperator".equals(content.getSearchInProperty());
    }
}
