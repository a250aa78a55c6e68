/*
 * Base for converters that build a QueryContent from a PegaSearchContent by running a set of
 * ContentTransformer instances over one shared QueryContent.Builder. Each subclass supplies its
 * own injected transformer set and an accepts test on search version and index type.
 * PegaSearchContentToQueryContentConverter, in the same package, calls accepts to choose a
 * converter before calling convert.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.ContentTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.TransformationApplier;
import com.lanritec.platform.search.converter.Converter;
import com.lanritec.platform.search.searcher.QueryContent;

import java.util.Set;

/**
 * Common converter for Searchversion, IndexType
 */
public abstract class AbstractSearchContentToSrsQueryContentConverter implements Converter<PegaSearchContent, QueryContent> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Set<? extends ContentTransformer> transformers;

    /**
     * Create new instance
     *
     * @param transformers to apply
     */
    public AbstractSearchContentToSrsQueryContentConverter(final Set<? extends ContentTransformer> transformers) {
        // The set is copied into an immutable one, so later changes to the caller's set have no
        // effect here; ImmutableSet.copyOf throws on a null set or a null element.
        this.transformers = ImmutableSet.copyOf(transformers);
    }

    @Override
    public QueryContent convert(final PegaSearchContent pegaSearchContent) {
        // A new builder for each call keeps separate conversions from sharing state.
        final QueryContent.Builder queryContent = new QueryContent.Builder();
        // Every transformer writes its part into the same builder, so build is called only after
        // the applier returns.
        TransformationApplier.using(this.transformers).apply(queryContent, pegaSearchContent);
        return queryContent.build();
    }

    /**
     * @param pegaSearchContent - to check
     * @return true if can be processed
     */
    abstract boolean accepts(PegaSearchContent pegaSearchContent);

}
