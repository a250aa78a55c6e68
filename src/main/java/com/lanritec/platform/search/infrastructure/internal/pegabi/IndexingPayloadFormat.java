/*
 * Maps an indexing payload's JSON back into an object: Jackson fills the three annotated fields
 * and drops any other property. The package-private getters pass the values to code in the same
 * package.
 */
package com.lanritec.platform.search.infrastructure.internal.pegabi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An indexing request to the BI service as read back from its JSON: the table, the action and the
 * documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class IndexingPayloadFormat {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @JsonProperty("tableName")
  private String tableName;

  @JsonProperty("action")
  private String action;

  /**
   * Starts as an empty list, so a payload without "docs" reads back as an empty list rather than
   * null; a JSON null for "docs" still replaces it.
   */
  @JsonProperty("docs")
  private List<Map<String, Object>> docs = new ArrayList<>();

  String getTableName() {
    return tableName;
  }

  String getAction() {
    return action;
  }

  List<Map<String, Object>> getDocs() {
    return docs;
  }
}
