package com.lanritec.platform.search.searcher.saas.internal.query.dto;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.text.StringSubstitutor;

/**
 * Class contains information about query DTO.
 */
public class Query {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The [OPERATION_NAME] placeholder uses square brackets so the GraphQL braces and the
   * $searchInput variable in the template are left untouched by substitution.
   */
  private static final String QUERY_TEMPLATE = "query [OPERATION_NAME]($searchInput:SearchInput!){search(searchInput: $searchInput){instances}}";

  private final String operationName;

  /**
   * Creates a Query object.
   *
   * @param operationName the name of the query operation.
   */
  public Query(String operationName) {
    // Rejecting null here means createSearchQuery never substitutes a missing operation name.
    this.operationName = Objects.requireNonNull(operationName);
  }

  /**
   * Creates the search query from a template.
   *
   * @return The query.
   */
  String createSearchQuery() {
    final Map<String, String> replacementMap = ImmutableMap.of("OPERATION_NAME", operationName);
    // Any literal "0[" in the template would be kept as "[" rather than substituted; the template
    // has no such sequence today.
    return new StringSubstitutor(replacementMap, "[", "]").setEscapeChar('0')
        .replace(QUERY_TEMPLATE);
  }
}
