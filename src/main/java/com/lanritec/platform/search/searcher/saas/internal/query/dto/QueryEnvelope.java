/*
 * Pairs a Query with its Variables and serializes them as a JSON object with "query" first, then
 * "variables". The query text is rendered from the Query's template only when Jackson reads the
 * "query" property.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class defines structure of the query.
 */
@JsonSerialize
@JsonPropertyOrder({"query", "variables"})
public class QueryEnvelope {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Query query;
  private final Variables variables;

  public QueryEnvelope(Query query, Variables variables) {
    this.query = query;
    this.variables = variables;
  }

  // Calls createSearchQuery on every serialization, which puts the operation name into the
  // template's [OPERATION_NAME] slot, so the text is never cached here.
  @JsonGetter("query")
  public String getSearchQuery() {
    return query.createSearchQuery();
  }

  @JsonGetter("variables")
  public Variables getVariables() {
    return variables;
  }
}
