/*
 * Chains the two parsing stages for an SRS response. The response builder turns the JSON query
 * response into DataInstance records, then the converter packages them into search results using
 * the given metadata.
 */
package com.lanritec.platform.search.searcher.saas.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.infrastructure.srs.JsonNodeQueryResponse;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.saas.internal.query.packaging.ResponseMetadata;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Transforms the SRS raw {@link SRSConnector.SRSResponse} into output legacy
 * {@link List<SearchResult> result page}, passing the metadata required for proper packaging.
 *
 */
@Deprecated
public class SAASResultPackager {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SAASQueryResponseConverter converter;
  private final SAASResponseBuilder builder;


  @Inject
  public SAASResultPackager(SAASQueryResponseConverter converter, SAASResponseBuilder builder) {
    this.converter = converter;
    this.builder = builder;
  }

  public List<SearchResult> packageResultToResultPage(SRSConnector.SRSResponse<JsonNodeQueryResponse> response,
                                                      ResponseMetadata postProcessingData) {

    // When the SRS response holds no query response, the result is an immutable empty list and
    // neither the builder nor the converter runs.
    return response.getQueryResponse().map(builder::buildResponse)
            .map(it ->converter.convert(it, postProcessingData)).orElse(Collections.emptyList());
  }

}
