/*
 * Immutable value object that Jackson serializes through its annotated getters, with the property
 * order fixed as tableName, action, docs. The action is written by its constant name, e.g. MERGE
 * as "MERGE".
 */
package com.lanritec.platform.search.indexer.internal;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.json.simple.JSONArray;

/**
 * A request to the indexing service: what to do (write the documents anew, merge them into what
 * is indexed, delete them) with which documents of which table (index), written as
 * {"tableName": ..., "action": ..., "docs": [...]}.
 */
@JsonPropertyOrder({"tableName", "action", "docs"})
final class IndexingRequest {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    enum Action {
        OVERWRITE,
        MERGE,
        DELETE
    }

    private final Action action;

    private final String tableName;

    // Stored as given, so the docs array is shared with the caller.
    private final JSONArray docs;

    IndexingRequest(Action action, String tableName, JSONArray docs) {
        this.action = action;
        this.tableName = tableName;
        this.docs = docs;
    }

    @JsonGetter("tableName")
    public String getTableName() {
        return tableName;
    }

    @JsonGetter("action")
    public Action getAction() {
        return action;
    }

    @JsonGetter("docs")
    public JSONArray getDocs() {
        return docs;
    }
}
