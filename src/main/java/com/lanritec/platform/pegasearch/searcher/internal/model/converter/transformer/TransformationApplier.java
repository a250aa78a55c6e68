/*
 * Collects transformers once, sorted by execution order, and then runs all of them against one
 * query builder for a given search content. Each transformer writes into the same
 * QueryContent.Builder, so one of a later order sees whatever the earlier ones set. The applier
 * keeps no state besides the sorted list, so one instance can be applied again to other builders.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.QueryContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Applies the transformers of a conversion to the query being built, in their execution order:
 * the transformers of order one (which set what the others build on, such as the class and the
 * fields) before those of order two. Transformers of one order run in the order given.
 */
public final class TransformationApplier {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final List<ContentTransformer> transformers;

    private TransformationApplier(final Collection<? extends ContentTransformer> transformers) {
        // The transformers are copied into a new list, so sorting leaves the caller's collection
        // untouched and later changes to it do not reach this applier.
        this.transformers = new ArrayList<>(transformers);
        // List.sort is stable, which keeps transformers of equal order in the order the collection
        // gave them; an order-two transformer listed before an order-one transformer still runs
        // after it.
        this.transformers.sort(Comparator.comparingInt(ContentTransformer::getExecutionOrder));
    }

    public static TransformationApplier using(final Collection<? extends ContentTransformer> transformers) {
        return new TransformationApplier(transformers);
    }

    public void apply(final QueryContent.Builder queryContent, final PegaSearchContent pegaSearchContent) {
        for (final ContentTransformer transformer : transformers) {
            transformer.transform(queryContent, pegaSearchContent);
        }
    }
}
