/*
 * Sets the query's class name to "Data-", but only when the search content targets the DATA index
 * type; for any other index type the builder is left as it was.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.data;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.QueryContent;

public class DataClassNameTransformer implements DataContentTrasformer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void transform(final QueryContent.Builder queryContent, final PegaSearchContent pegaSearchContent) {
        // A null index type fails this == test without throwing, so no class name is set.
        if (IndexType.DATA == pegaSearchContent.getIndexType()) {
            queryContent.className("Data-");
        }
    }

    @Override
    public int getExecutionOrder() {
        return 2;
    }
}
