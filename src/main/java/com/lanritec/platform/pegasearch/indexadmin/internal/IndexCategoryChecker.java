/*
 * Answers whether an index is dedicated or custom by reading the category stored in each index's
 * meta-info document. On first use it runs one search across every index that
 * HealthyIndexesProvider reports as not RED, and builds a map from index name to category. Later
 * calls read only that map, so categories are fetched at most once per instance. Indexes that were
 * skipped, or that have no meta-info document, get the empty unknown category, which matches
 * neither DEDICATED nor CUSTOM.
 */
package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexCategory;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class IndexCategoryChecker {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Returned for names absent from the fetched map and stored for results whose _indexCategory
     * is null.
     */
    private static final String UNKNOWN_CATEGORY = "";

    private final Searcher searcher;
    /**
     * Null until the first provideIndexCategory call and never refreshed after that.
     */
    private Map<String, String> indexCategories;
    private final HealthyIndexesProvider healthyIndexesProvider;

    IndexCategoryChecker(Searcher searcher, HealthyIndexesProvider healthyIndexesProvider) {
        this.searcher = searcher;
        this.healthyIndexesProvider = healthyIndexesProvider;
    }

    boolean isDedicated(String indexName) {
        String indexCategory = provideIndexCategory(indexName);
        // The comparison ignores case, so a stored "Dedicated" still counts. The unknown category
        // "" never matches.
        return IndexCategory.DEDICATED.asString()
                .equalsIgnoreCase(indexCategory);
    }

    boolean isCustom(String indexName) {
        String indexCategory = provideIndexCategory(indexName);
        return IndexCategory.CUSTOM.asString()
                .equalsIgnoreCase(indexCategory);
    }

    String provideIndexCategory(String indexName) {
        // The first call triggers the single search, and that search in turn triggers the health
        // lookup in HealthyIndexesProvider.
        if (null == indexCategories) {
            indexCategories = fetchIndexCategories();
        }
        return indexCategories.getOrDefault(indexName, UNKNOWN_CATEGORY);
    }

    private Map<String, String> fetchIndexCategories() {
        SearchContent searchContent = generateSearchContent();
        List<SearchResult> searchResults = search(searchContent);
        // toMap throws on a duplicate index name; a missing category value maps to the unknown category.
        return searchResults.stream().collect(Collectors.toMap(this::getIndexName, this::getIndexCategory));

    }

    private SearchContent generateSearchContent() {
        // Only healthy indexes are searched. Max hits equals their count, which allows one
        // meta-info document per index.
        ImmutableSet<String> indexNames = healthyIndexesProvider.provideHealthyIndexes();

        SearchContent searchContent = new SearchContent();
        searchContent.setIndexNames(new ArrayList<>(indexNames));
        searchContent.setQuery("metainfoindexnmlkjhgfdsazx");
        searchContent.setMaxHits(indexNames.size());
        searchContent.setSearchInProperty("_instancename");
        // Key checking is skipped on this search, and index names are included so that each result
        // carries the "index" field that getIndexName reads as the map key.
        searchContent.setSkipKeyCheck(true);
        searchContent.getFields()
                .add("_indexCategory");
        searchContent.setIncludeIndexNameinSearchResult(true);
        return searchContent;
    }

    private String getIndexCategory(SearchResult result) {
        String category = result.getResults()
                .getString("_indexCategory");
        // A null category is turned into the unknown category here, so the map never stores null.
        return null == category ? UNKNOWN_CATEGORY : category;
    }

    private String getIndexName(SearchResult result) {
        return result.getResults()
                .getString("index");
    }

    private List<SearchResult> search(SearchContent searchContent) {
        return searcher.search(searchContent);
    }

}
