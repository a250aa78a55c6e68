/*
 * Sets the query builder's fields from the standard fields of the search content, with execution
 * order two. It implements only the rule and data transformer interfaces, so of the shown
 * converters only the V6 rule and V6 data ones can receive it.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.common;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.data.DataContentTrasformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule.RuleContentTrasformer;
import com.lanritec.platform.search.searcher.QueryContent;

/**
 * This is a common transfomer for all one superclass
 */
public class FieldsTransformer implements RuleContentTrasformer, DataContentTrasformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void transform(QueryContent.Builder queryContent, PegaSearchContent pegaSearchContent) {
        // The list is passed exactly as returned, with no null or blank filtering, unlike the
        // search-in property in CommonTransformer.
        queryContent.fields(pegaSearchContent.getStandardFields());
    }

    @Override
    public int getExecutionOrder() {
        return EXECUTION_ORDER_TWO;
    }

}
