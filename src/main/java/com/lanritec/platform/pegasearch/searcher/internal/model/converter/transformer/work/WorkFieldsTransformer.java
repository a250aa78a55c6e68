/*
 * Sets the query's returned fields to the standard fields followed by the requested fields, with
 * duplicates removed.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.v7data.V7DataSearchContentTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.paramsearch.V6WorkSearchContentTransformer;
import com.lanritec.platform.search.searcher.QueryContent;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WorkFieldsTransformer implements WorkContentTrasformer, V7DataSearchContentTransformer, V6WorkSearchContentTransformer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void transform(final QueryContent.Builder queryContent, final PegaSearchContent pegaSearchContent) {
        queryContent.fields(retrieveFieldsFrom(pegaSearchContent));
    }

    @Override
    public int getExecutionOrder() {
        return 2;
    }

    private List<String> retrieveFieldsFrom(final PegaSearchContent pegaSearchContent) {
        // distinct keeps the first occurrence in stream order. For example, standard [a, b] and
        // fields [b, c] give [a, b, c]. stream() is called on both lists, so neither may be null.
        return Stream.concat(pegaSearchContent.getStandardFields().stream(), pegaSearchContent.getFields().stream())
                .distinct()
                .collect(Collectors.toList());
    }
}
