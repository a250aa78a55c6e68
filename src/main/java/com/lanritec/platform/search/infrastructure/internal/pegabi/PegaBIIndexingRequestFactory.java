/*
 * Builds the indexing requests for the BI service. Each public method fixes the action string and
 * wraps the table name and list in a PegaBIIndexingRequest, whose fields are final. Jackson writes
 * that request through its annotated getters in the order tableName, action, docs. The factory
 * holds no state, so one instance can serve every caller.
 */
package com.lanritec.platform.search.infrastructure.internal.pegabi;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Makes the indexing requests sent to the BI service, written as {"tableName": ..., "action": ...,
 * "docs": [...]} (the form {@link IndexingPayloadFormat} reads back): documents written anew
 * (OVERWRITE), merged into what the service holds (MERGE), or removed by their keys (DELETE).
 */
public class PegaBIIndexingRequestFactory {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public PegaBIIndexingRequest overwrite(String tableName, List<?> docs) {
    return new PegaBIIndexingRequest(tableName, "OVERWRITE", docs);
  }

  public PegaBIIndexingRequest merge(String tableName, List<?> docs) {
    return new PegaBIIndexingRequest(tableName, "MERGE", docs);
  }

  /**
   * For DELETE the keys travel in the "docs" property, in place of documents.
   */
  public PegaBIIndexingRequest delete(String tableName, List<?> keys) {
    return new PegaBIIndexingRequest(tableName, "DELETE", keys);
  }

  /**
   * Fixes the property order of the written JSON, so tableName always comes first and docs last,
   * whatever order the getters are found in.
   */
  @JsonPropertyOrder({"tableName", "action", "docs"})
  public static final class PegaBIIndexingRequest {
    private final String tableName;
    private final String action;
    private final List<?> docs;

    // The list is stored as given, not copied, so changes the caller makes before serialization
    // show up in the written "docs".
    PegaBIIndexingRequest(String tableName, String action, List<?> docs) {
      this.tableName = tableName;
      this.action = action;
      this.docs = docs;
    }

    @JsonGetter("tableName")
    public String getTableName() {
      return tableName;
    }

    @JsonGetter("action")
    public String getAction() {
      return action;
    }

    @JsonGetter("docs")
    public List<?> getDocs() {
      return docs;
    }
  }
}
