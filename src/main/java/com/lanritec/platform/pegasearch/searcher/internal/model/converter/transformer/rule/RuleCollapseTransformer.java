/*
 * Sets the query's collapse property to "_ruleCollapse" on every call, whatever the search content
 * holds; unlike RuleClassNameTransformer, it does not check the index type.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.QueryContent;

public class RuleCollapseTransformer implements RuleContentTrasformer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void transform(final QueryContent.Builder queryContent, final PegaSearchContent pegaSearchContent) {
        queryContent.collapseProperty("_ruleCollapse");
    }

    @Override
    public int getExecutionOrder() {
        return 2;
    }
}
