/*
 * Contract for indexing one document, deleting by id or by property filters, and truncating
 * oversized values; AbstractESIndexer supplies the filter and truncation logic.
 */
package com.lanritec.platform.search.indexer;

import java.util.List;
import java.util.Map;

/**
 * This interface exposes methods to index contents
 */
public interface IndexExecutor {

    public IndexResponse index(IndexContent content);

    public long deleteDocuments(List<Map<String, String>> filterPropertiesMap, String... indices);

    public String getTruncatedValueIfSizeExceeds(String name, String value, String pzInsKey);

    void deleteDocumentById(IndexContent content);
}
