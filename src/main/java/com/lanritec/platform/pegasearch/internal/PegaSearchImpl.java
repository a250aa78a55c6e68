/*
 * Holds the five search components (search manager, searcher, index manager, cluster admin and
 * index admin), received together through injection, and returns each one from a getter with no
 * further work. The searcher is exposed as getPegaSearchExecutor and the cluster admin as
 * getSearchClusterManager.
 */
package com.lanritec.platform.pegasearch.internal;

import com.lanritec.platform.pegasearch.PegaSearch;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;

import javax.inject.Inject;

public class PegaSearchImpl implements PegaSearch {

    private PegaSearchManager pegaSearchManager;
    private PegaSearcher pegaSearchExecutor;
    private PegaIndexManager pegaIndexManager;
    private SearchClusterAdmin pegaSearchClusterManager;
    private PegaIndexAdmin pegaIndexAdmin;

    /**
     * Stores each dependency as given, with no null checks. A null argument is later returned as
     * null by its getter.
     */
    @Inject
    public PegaSearchImpl(final PegaSearchManager pegaSearchManager, final PegaSearcher pegaSearchExecutor,
                          final PegaIndexManager pegaIndexManager, final SearchClusterAdmin pegaSearchClusterManager, final PegaIndexAdmin pegaIndexAdmin){
        this.pegaSearchManager=pegaSearchManager;
        this.pegaSearchExecutor=pegaSearchExecutor;
        this.pegaIndexManager=pegaIndexManager;
        this.pegaSearchClusterManager=pegaSearchClusterManager;
        this.pegaIndexAdmin=pegaIndexAdmin;
    }

    @Override
    public PegaSearchManager getPegaSearchManager() {
        return pegaSearchManager;
    }

    @Override
    public PegaSearcher getPegaSearchExecutor() {
        return pegaSearchExecutor;
    }

    @Override
    public PegaIndexManager getPegaIndexManager() {
        return pegaIndexManager;
    }

    @Override
    public SearchClusterAdmin getSearchClusterManager() {
        return pegaSearchClusterManager;
    }

    @Override
    public PegaIndexAdmin getPegaIndexAdmin() {
        return pegaIndexAdmin;
    }
}
