/*
 * Reports a health state for a named search index by running one probe search across every index
 * the HealthyIndexesProvider lists, then caching the outcome. The first provideIndexHealth call
 * triggers the fetch, and later calls read the same map, so an instance keeps the picture from
 * that first call. Indexes the probe marks successful become AVAILABLE, those it returns as
 * unsuccessful become INCOMPLETE, and any name missing from the probe results falls back to
 * UNAVAIALABLE with a warning.
 */
package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus.IndexHealth;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;

import java.util.Map;
import java.util.stream.Collectors;

import static java.lang.Boolean.TRUE;

class IndexesHealthProvider {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.PegaIndexAdmin");

    private final PegaSearcher pegaSearcher;
    private final HealthyIndexesProvider healthyIndexesProvider;

    /**
     * Null until the first lookup; once filled it is never refreshed or cleared.
     */
    private Map<String, SearchIndexStatus.IndexHealth> indexHealths;

    IndexesHealthProvider(PegaSearcher pegaSearcher, HealthyIndexesProvider healthyIndexesProvider) {
        this.pegaSearcher = pegaSearcher;
        this.healthyIndexesProvider = healthyIndexesProvider;
    }

    IndexHealth provideIndexHealth(String indexName) {
        IndexHealth indexHealth = getIndexHealths().get(indexName);
        if (null != indexHealth)
            return indexHealth;

        // Reached for any name that was not among the probed indexes.
        if (oLog.isWarnEnabled())
            oLog.warn("getIndicesInfo: OOTB index '%s' is unavailable!", indexName);
        return IndexHealth.UNAVAIALABLE;
    }

    private Map<String, IndexHealth> getIndexHealths() {
        if (null == indexHealths)
            indexHealths = fetchIndexesHealth();
        return indexHealths;
    }

    private Map<String, IndexHealth> fetchIndexesHealth() {
        String[] availableAndIncompleteIndexes = healthyIndexesProvider.provideHealthyIndexes().toArray(new String[0]);
        Map<String, Boolean> dummySearchResults = pegaSearcher.dummySearch(availableAndIncompleteIndexes);
        return dummySearchResults.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> toIndexHealth(entry.getValue())));
    }

    /**
     * Only an explicit TRUE counts, so false or a null entry from dummySearch both map to
     * INCOMPLETE.
     */
    private IndexHealth toIndexHealth(Boolean dummySearchResult) {
        return TRUE.equals(dummySearchResult) ? IndexHealth.AVAILABLE : IndexHealth.INCOMPLETE;
    }
}
