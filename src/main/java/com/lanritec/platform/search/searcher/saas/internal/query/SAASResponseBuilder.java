package com.lanritec.platform.search.searcher.saas.internal.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanritec.platform.search.infrastructure.srs.QueryResponse;
import com.lanritec.platform.search.saas.packaging.DataInstance;

import java.util.List;

/**
 * Parses the raw HTTP response and actually builds the search query model {@link QueryResponse}.
 *
 */
@Deprecated
public interface SAASResponseBuilder {
  /**
   * Implementations map a missing data node to an empty list.
   */
  String VERSION = "$Id:$";

  QueryResponse<List<DataInstance>> buildResponse(QueryResponse<JsonNode> jsonNodeQueryResponse);
}
