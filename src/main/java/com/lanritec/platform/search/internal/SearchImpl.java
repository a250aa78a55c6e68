/*
 * Holds the five search collaborators that the injector hands in and returns the same instances
 * from its getters. The search manager, index admin, searcher, index executor and bulk index
 * provider can thus be reached through one Search object. SearchInternalModule binds Search to
 * this class as a singleton, so every consumer sees the same set of collaborators.
 */
package com.lanritec.platform.search.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.Search;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.searcher.Searcher;
import com.lanritec.platform.search.searchmanager.SearchManager;

import javax.inject.Inject;

public class SearchImpl implements Search {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private SearchManager searchManager;

    private IndexAdmin indexAdmin;

    private Searcher searchExecutor;

    private IndexExecutor indexExecutor;

    private BulkIndexProvider bulkIndexProvider;

    /**
     * All five arguments are stored as given, with no checks; the getters below only return these
     * references.
     */
    @Inject
    public SearchImpl( SearchManager searchManager,
                       IndexAdmin indexAdmin,
                       Searcher searchExecutor,
                       IndexExecutor indexExecutor,
                       BulkIndexProvider bulkIndexProvider
    ) {
        this.searchManager = searchManager;
        this.indexAdmin = indexAdmin;
        this.searchExecutor = searchExecutor;
        this.indexExecutor = indexExecutor;
        this.bulkIndexProvider = bulkIndexProvider;
    }

    @Override
    public SearchManager getSearchManager() {
        return searchManager;
    }

    @Override
    public IndexAdmin getIndexAdmin() {
        return indexAdmin;
    }

    @Override
    public Searcher getSearchExecutor() {
        return searchExecutor;
    }

    @Override
    public IndexExecutor getIndexExecutor() {
        return indexExecutor;
    }

    @Override
    public BulkIndexProvider getBulkIndexProvider() {
        return bulkIndexProvider;
    }
}
