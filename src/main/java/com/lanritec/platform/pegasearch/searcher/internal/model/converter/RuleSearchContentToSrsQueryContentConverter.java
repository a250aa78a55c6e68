/*
 * Handles content with search version V6 and index type RULE, passing the injected
 * RuleContentTrasformer set to the base class. In the shown code CommonTransformer,
 * FieldsTransformer and QueryPhraseTransformer implement that interface.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule.RuleContentTrasformer;

import java.util.Set;

import javax.inject.Inject;

/**
 * Converter for {@link SearchVersion#V6} and {@link IndexType#RULE}
 */

public class RuleSearchContentToSrsQueryContentConverter extends AbstractSearchContentToSrsQueryContentConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Create new instance
     *
     * @param transformers to apply
     */
    @Inject
    public RuleSearchContentToSrsQueryContentConverter(final Set<RuleContentTrasformer> transformers) {
        super(transformers);
    }

    @Override
    boolean accepts(final PegaSearchContent pegaSearchContent) {
        // Example: V6 with RULE returns true. V6 with DATA goes to the data converter instead, and
        // a null version or index type gives false.
        return SearchVersion.V6 == pegaSearchContent.getSearchVersion()
                && IndexType.RULE == pegaSearchContent.getIndexType();
    }
}
