/*
 * Handles content with search version V7 and index type WORK, passing the injected
 * WorkContentTrasformer set to the base class. Of the shown transformers only CommonTransformer
 * implements that interface.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkContentTrasformer;

import java.util.Set;

import javax.inject.Inject;

/**
 * Converter for {@link SearchVersion#V7} and {@link IndexType#WORK}
 */

public class WorkSearchContentToSrsQueryContentConverter extends AbstractSearchContentToSrsQueryContentConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Create new instance
     *
     * @param transformers to apply
     */
    @Inject
    public WorkSearchContentToSrsQueryContentConverter(final Set<WorkContentTrasformer> transformers) {
        super(transformers);
    }

    @Override
    boolean accepts(final PegaSearchContent pegaSearchContent) {
        // The version checked is V7. V6 with WORK is accepted by
        // V6WorkSearchContentToSrsQueryContentConverter instead.
        return SearchVersion.V7 == pegaSearchContent.getSearchVersion()
                && IndexType.WORK == pegaSearchContent.getIndexType();
    }
}
