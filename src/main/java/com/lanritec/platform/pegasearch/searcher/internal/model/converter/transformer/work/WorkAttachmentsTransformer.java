/*
 * Adds a nested query over attachments to the outer query builder. transform needs three
 * conditions: the work search option includes attachments, the content carries a nested section
 * with the expected path, property and fields, and the search is not a V6 search with SRS data
 * search on but attachment indexing off. When all three hold, createNestedContent builds an inner
 * "Attachments" query from the user query and the nested section's property, fields and count. It
 * then wraps that query with the nested path.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.WorkSearchOption;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.v7data.V7DataSearchContentTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.paramsearch.V6WorkSearchContentTransformer;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.searcher.SearchContent;

import java.util.List;

public class WorkAttachmentsTransformer implements WorkContentTrasformer, V7DataSearchContentTransformer, V6WorkSearchContentTransformer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The nested path must equal this value exactly; getAbsoluteName also uses it to prefix the
     * searched property.
     */
    private static final String QUERY_PATH = "_attachments";
    private static final String ATTACHMENT_CONTENT = "_attachmentContent";
    /**
     * Each of these must appear among the nested fields, which may hold more; containsAll ignores
     * order.
     */
    private static final List<String> requiredFields = ImmutableList.of("_attachmentTitle", "_attachmentMemo", "_attachmentKey", "pzInsKey");

    private final CapabilityChecker capabilityChecker;
    private final QueryPhrasePreprocessor queryPhrasePreprocessor;

    @Inject
    public WorkAttachmentsTransformer(CapabilityChecker capabilityChecker, QueryPhrasePreprocessor queryPhrasePreprocessor) {
        this.capabilityChecker = capabilityChecker;
        this.queryPhrasePreprocessor = queryPhrasePreprocessor;
    }

    @Override
    public void transform(QueryContent.Builder queryContent, PegaSearchContent pegaSearchContent) {

        // The && chain short-circuits, so the capability lookups run only when the first two tests
        // pass. If any condition fails, this transformer sets no nested content.
        if (
                isSearchForAttachment(pegaSearchContent) &&
                hasAttachmentsNestedContent(pegaSearchContent) &&
                !isV6SRSSearchWithIndexAttachmentDisabled(pegaSearchContent)
        ) {
            QueryContent.NestedQueryContent nestedContent = createNestedContent(pegaSearchContent);
            queryContent.nestedContent(ImmutableList.of(nestedContent));
        }
    }

    /**
     * True only for V6 searches where SRS_SEARCH_DATA is active and SRS_INDEX_ATTACHMENTS is not;
     * a non-V6 version is false at once.
     */
    private boolean isV6SRSSearchWithIndexAttachmentDisabled(PegaSearchContent pegaSearchContent) {
        return pegaSearchContent.getSearchVersion() == SearchVersion.V6 &&
               capabilityChecker.isActivated(SearchCapability.SRS_SEARCH_DATA) &&
               !capabilityChecker.isActivated(SearchCapability.SRS_INDEX_ATTACHMENTS);
    }

    @Override
    public int getExecutionOrder() {
        return 2;
    }

    private boolean isSearchForAttachment(PegaSearchContent pegaSearchContent) {
        // WORK_AND_ATTACHMENTS and ATTACHMENTS_ONLY both qualify; any other option, or null, skips
        // the nested query.
        return WorkSearchOption.WORK_AND_ATTACHMENTS == pegaSearchContent.getWorkSearchOption() ||
                WorkSearchOption.ATTACHMENTS_ONLY == pegaSearchContent.getWorkSearchOption();
    }

    private boolean hasAttachmentsNestedContent(PegaSearchContent pegaSearchContent) {
        SearchContent.NestedSearchContent nestedContent = pegaSearchContent.getNestedContent();
        // A null section returns false before any getter is called. Calling equals on the
        // constants lets a null path or property simply fail.
        return null != nestedContent &&
                QUERY_PATH.equals(nestedContent.getQueryPath()) &&
                ATTACHMENT_CONTENT.equals(nestedContent.getSearchInProperty()) &&
                nestedContent.getFields().containsAll(requiredFields);
    }

    private QueryContent.NestedQueryContent createNestedContent(PegaSearchContent pegaSearchContent) {
        SearchContent.NestedSearchContent nestedSearchContent = pegaSearchContent.getNestedContent();
        // The inner phrase comes from getUserQuery, not getQuery as in WorkQueryPhraseTransformer,
        // and goes through the same preprocessor with the same rewrite flag.
        QueryContent queryContent = new QueryContent.Builder()
                .className("Attachments")
                .userQueryPhrase(queryPhrasePreprocessor.preProcess(pegaSearchContent.getQueryRewrite(), pegaSearchContent.getUserQuery()))
                .searchInProperties(getPropertiesWithAbsolutePath(nestedSearchContent))
                .fields(nestedSearchContent.getFields())
                .slicingInfo(new SlicingInfo(0, nestedSearchContent.getNestedCount()))
                .build();

        return new QueryContent.NestedQueryContent()
                .queryContent(queryContent)
                .queryPath(nestedSearchContent.getQueryPath());
    }

    private List<String> getPropertiesWithAbsolutePath(SearchContent.NestedSearchContent nestedSearchContent) {
        return ImmutableList.of(getAbsoluteName(nestedSearchContent, nestedSearchContent.getSearchInProperty()));
    }

    // Get absolute name with query path
    private String getAbsoluteName(final SearchContent.NestedSearchContent content, final String propertyName) {
        // For content that passed the checks, this gives "_attachments._attachmentContent", the
        // single property the inner query searches.
        return content.getQueryPath() + "." + propertyName;
    }
}
