/*
 * Handles content with search version V6 and index type DATA, passing the injected
 * DataContentTrasformer set to the base class. In the shown code CommonTransformer,
 * FieldsTransformer and QueryPhraseTransformer implement that interface.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.data.DataContentTrasformer;

import java.util.Set;

import javax.inject.Inject;

/**
 * Converter for {@link SearchVersion#V6} and {@link IndexType#DATA}
 */

public class DataSearchContentToSrsQueryContentConverter extends AbstractSearchContentToSrsQueryContentConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Create new instance
     *
     * @param transformers to apply
     */
    @Inject
    public DataSearchContentToSrsQueryContentConverter(final Set<DataContentTrasformer> transformers) {
        super(transformers);
    }

    @Override
    boolean accepts(final PegaSearchContent pegaSearchContent) {
        // Both values are compared by identity. V7 with DATA, or V6 with RULE, is rejected here
        // and left to another converter, and a null version or index type also yields false.
        return SearchVersion.V6 == pegaSearchContent.getSearchVersion()
                && IndexType.DATA == pegaSearchContent.getIndexType();
    }
}
