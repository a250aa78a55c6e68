/*
 * Sets the outer query's user phrase from the content's query, run through QueryPhrasePreprocessor
 * with the query rewrite flag. Attachments-only searches are the exception: for them, no phrase is
 * set here. The nested attachments query that WorkAttachmentsTransformer builds, when its own
 * conditions hold, takes its phrase from getUserQuery instead.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.WorkSearchOption;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.v7data.V7DataSearchContentTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.paramsearch.V6WorkSearchContentTransformer;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.QueryContent;

import javax.inject.Inject;

public class WorkQueryPhraseTransformer implements WorkContentTrasformer, V7DataSearchContentTransformer, V6WorkSearchContentTransformer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private CapabilityChecker capabilityChecker;
    private QueryPhrasePreprocessor queryPhrasePreprocessor;

    @Inject
    public WorkQueryPhraseTransformer(final CapabilityChecker capabilityChecker, final QueryPhrasePreprocessor queryPhrasePreprocessor) {
        this.capabilityChecker = capabilityChecker;
        this.queryPhrasePreprocessor = queryPhrasePreprocessor;
    }

    @Override
    public void transform(final QueryContent.Builder queryContent, final PegaSearchContent pegaSearchContent) {
        // Only ATTACHMENTS_ONLY returns early; WORK_AND_ATTACHMENTS, other options and a null
        // option all still get the outer phrase.
        if (isAttachmentSearchOnly(pegaSearchContent)) {
            return;
        }
        queryContent.userQueryPhrase(queryPhrasePreprocessor.preProcess(pegaSearchContent.getQueryRewrite(), pegaSearchContent.getQuery()));
    }

    @Override
    public int getExecutionOrder() {
        return 2;
    }

    private boolean isAttachmentSearchOnly(PegaSearchContent pegaSearchContent) {
        return WorkSearchOption.ATTACHMENTS_ONLY == pegaSearchContent.getWorkSearchOption();
    }
}
