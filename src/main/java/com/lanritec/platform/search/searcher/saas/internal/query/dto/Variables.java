/*
 * Wraps a SearchInput so that it serializes under a "searchInput" key, which matches the
 * $searchInput variable declared in the query template.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanritec.belvarex.priv.ModuleVersion;

@JsonSerialize
public class Variables {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The field itself is annotated, so Jackson writes this key from the field.
   */
  @JsonProperty("searchInput")
  private final SearchInput searchInput;

  public Variables(SearchInput searchInput) {
    this.searchInput = searchInput;
  }

  public SearchInput getSearchInput() {
    return searchInput;
  }
}
