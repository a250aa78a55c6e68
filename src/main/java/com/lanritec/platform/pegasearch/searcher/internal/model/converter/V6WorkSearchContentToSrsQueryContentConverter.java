/*
 * Handles V6 parameter search against the WORK index, passing the injected
 * V6WorkSearchContentTransformer set to the base class. Of the shown transformers only
 * CommonTransformer implements that interface, so FieldsTransformer and QueryPhraseTransformer do
 * not run for this pair.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.paramsearch.V6WorkSearchContentTransformer;

import java.util.Set;

import javax.inject.Inject;

/**
 * Converter for {@link SearchVersion#V6} and {@link IndexType#WORK}
 * Param search request
 */

public class V6WorkSearchContentToSrsQueryContentConverter extends AbstractSearchContentToSrsQueryContentConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Create new instance
     *
     * @param transformers to apply
     */
    @Inject
    public V6WorkSearchContentToSrsQueryContentConverter(final Set<V6WorkSearchContentTransformer> transformers) {
        super(transformers);
    }

    @Override
    boolean accepts(final PegaSearchContent pegaSearchContent) {
        // V6 with WORK is accepted. V7 with WORK is left to
        // WorkSearchContentToSrsQueryContentConverter.
        return SearchVersion.V6 == pegaSearchContent.getSearchVersion()
                && IndexType.WORK == pegaSearchContent.getIndexType();
    }
}
