/*
 * Contract for turning a parsed SRS query response into legacy search results, shaped by the
 * supplied response metadata.
 */
package com.lanritec.platform.search.searcher.saas.internal.query;

import com.lanritec.platform.search.infrastructure.srs.QueryResponse;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.saas.internal.query.packaging.ResponseMetadata;

import java.util.List;

@Deprecated
public interface SAASQueryResponseConverter {
  String VERSION = "$Id:$";

  List<SearchResult> convert(QueryResponse queryResponse, ResponseMetadata postProcessingData);
}
