/*
 * Copies the search content's class name onto the query builder for work, V7 data and V6 work
 * searches, because it implements all three transformer interfaces.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.v7data.V7DataSearchContentTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.paramsearch.V6WorkSearchContentTransformer;
import com.lanritec.platform.search.searcher.QueryContent;

import java.util.Objects;

public class WorkClassNameTransformer implements WorkContentTrasformer, V7DataSearchContentTransformer, V6WorkSearchContentTransformer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void transform(final QueryContent.Builder queryContent, final PegaSearchContent pegaSearchContent) {
        // A null class name throws NullPointerException with this message, so no query is built
        // without a class. Any non-null value is passed through as it is.
        queryContent.className(Objects.requireNonNull(pegaSearchContent.getClassName(), "[SAAS][Search] Class name is required for searching"));
    }

    @Override
    public int getExecutionOrder() {
        return 2;
    }
}
