/*
 * Runs a fuzzy work search through the work content converter and its common, class name, query
 * phrase and attachments transformers. The result then goes through the search criteria converter
 * and is read back as JSON. The work search option decides what is searched: work and attachments
 * gives an or of two searches, work only gives a single search with no properties, and attachments
 * only gives a single search on the nested attachment content field. Paths such as /or/0/search
 * pick nodes out of that JSON as JSON Pointers.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model.converter;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchType;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.WorkSearchOption;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.common.CommonTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkAttachmentsTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkClassNameTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkQueryPhraseTransformer;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.internal.query.ESQueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.SearchCriteriaConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.expression.argument.SearchOperatorArgumentsConverter;

import java.util.Arrays;

import org.junit.Test;

public class WorkSearchCriteriaTest {

    /**
     * Mocked with no stubbing, so every capability check gets Mockito's default answer.
     */
    private final CapabilityChecker capabilities = mock(CapabilityChecker.class);
    private final ESQueryPhrasePreprocessor preprocessor = new ESQueryPhrasePreprocessor();

    private final WorkSearchContentToSrsQueryContentConverter converter = new WorkSearchContentToSrsQueryContentConverter(
            ImmutableSet.of(new CommonTransformer(), new WorkClassNameTransformer(),
                    new WorkQueryPhraseTransformer(capabilities, preprocessor),
                    new WorkAttachmentsTransformer(capabilities, preprocessor)));

    /**
     * Fills every field the transformers read for a fuzzy V7 search; the first test expects these
     * fuzziness values to be copied into the criteria.
     */
    private static PegaSearchContent fuzzySearchFor(String words, WorkSearchOption option) {
        PegaSearchContent content = new PegaSearchContent();
        content.setClassName("Sales-Work-Order");
        content.setSearchInProperty("_content");
        content.setQuery(words);
        content.setUserQuery(words);
        content.setQueryRewrite(SearchContent.QueryRewrite.FUZZY);
        content.setSearchType(SearchType.FUZZY);
        content.getFuzzyAttributes().setFuzziness("AUTO");
        content.getFuzzyAttributes().setPrefixLength(1);
        content.getFuzzyAttributes().setMaxExpansions(20);
        content.setSearchVersion(SearchVersion.V7);
        SearchContent.NestedSearchContent attachments = new SearchContent.NestedSearchContent("_attachments", "_attachmentContent");
        attachments.getFields().addAll(Arrays.asList("_attachmentTitle", "_attachmentMemo", "_attachmentKey", "pzInsKey"));
        content.setNestedContent(attachments);
        content.setWorkSearchOption(option);
        return content;
    }

    /**
     * The criteria are serialized and parsed back with Jackson so the tests can check their JSON
     * shape by path.
     */
    private JsonNode criteria(PegaSearchContent content) throws Exception {
        ObjectMapper json = new ObjectMapper();
        return json.readTree(json.writeValueAsString(new SearchCriteriaConverter(new SearchOperatorArgumentsConverter())
                .convert(converter.convert(content)).get()));
    }

    @Test
    public void workAndAttachmentsSearchesTheWorkFuzzilyOrItsAttachments() throws Exception {
        JsonNode criteria = criteria(fuzzySearchFor("loan \"Acme Ltd\"", WorkSearchOption.WORK_AND_ATTACHMENTS));

        JsonNode work = criteria.at("/or/0/search");
        // The fuzzy rewrite appends ~ to the bare word loan but leaves the quoted phrase as it is.
        assertEquals("loan~ \"Acme Ltd\"", work.get("phrase").asText());
        // the whole content of the work items: no property named
        assertEquals(0, work.get("properties").size());
        assertEquals("AUTO", work.at("/fuzziness/editDistance").asText());
        assertEquals(1, work.at("/fuzziness/prefixLength").asInt());
        assertEquals(20, work.at("/fuzziness/maxExpansions").asInt());

        JsonNode attachment = criteria.at("/or/1/search");
        assertEquals("loan~ \"Acme Ltd\"", attachment.get("phrase").asText());
        // The attachment search targets the nested path, which joins the nested content's name
        // _attachments with its field _attachmentContent.
        assertEquals("_attachments._attachmentContent", attachment.at("/properties/0").asText());
        // Exactly two branches: the work search and the attachment search.
        assertEquals(2, criteria.get("or").size());
    }

    @Test
    public void eachOptionSearchesItsOwnPart() throws Exception {
        // With a single option there is no or; the search sits at the top level.
        assertEquals(0, criteria(fuzzySearchFor("loan", WorkSearchOption.WORK_ONLY)).at("/search/properties").size());
        assertEquals("_attachments._attachmentContent",
                criteria(fuzzySearchFor("loan", WorkSearchOption.ATTACHMENTS_ONLY)).at("/search/properties/0").asText());
    }
}
