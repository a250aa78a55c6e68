/*
 * Handles content with search version V7 and index type DATA, passing the injected
 * V7DataSearchContentTransformer set to the base class. Of the shown transformers only
 * CommonTransformer implements that interface. The V6 data converter differs, since it also
 * receives FieldsTransformer and QueryPhraseTransformer.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.v7data.V7DataSearchContentTransformer;

import java.util.Set;

import javax.inject.Inject;

/**
 * Converter for {@link SearchVersion#V7} and {@link IndexType#DATA}
 */

public class V7DataSearchContentToSrsQueryContentConverter extends AbstractSearchContentToSrsQueryContentConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Create new instance
     *
     * @param transformers to apply
     */
    @Inject
    public V7DataSearchContentToSrsQueryContentConverter(final Set<V7DataSearchContentTransformer> transformers) {
        super(transformers);
    }

    @Override
    boolean accepts(final PegaSearchContent pegaSearchContent) {
        // V7 with DATA is accepted. V6 with DATA goes to
        // DataSearchContentToSrsQueryContentConverter.
        return SearchVersion.V7 == pegaSearchContent.getSearchVersion()
                && IndexType.DATA == pegaSearchContent.getIndexType();
    }
}
