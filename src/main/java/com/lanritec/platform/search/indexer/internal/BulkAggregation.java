/*
 * Immutable pairing of an index name with the JSON array of documents to send for it in one
 * request.
 */
package com.lanritec.platform.search.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.json.simple.JSONArray;

/**
 * The documents of one index collected to be sent to the search service together.
 */
final class BulkAggregation {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    enum Type {
        /**
         * Operation kinds a bulk request may aggregate.
         */
        CREATE, DELETE, UPSERT
    }

    private final String indexName;

    /**
     * The array is stored as given and getDocuments returns that same object, so changes a caller
     * makes to it show up here.
     */
    private final JSONArray documents;

    BulkAggregation(String indexName, JSONArray documents) {
        this.indexName = indexName;
        this.documents = documents;
    }

    String getIndexName() {
        return indexName;
    }

    JSONArray getDocuments() {
        return documents;
    }
}
