/*
 * Bundles the search components that a search broker builds for one configuration and exposes each
 * one through the search connection interface. The constructor fetches the provider first because
 * the manager, searcher, index admin, index executor and bulk index provider are all requested
 * with it. The admin and executor also need the manager. Every part is created once and held in a
 * final field. close and commit change nothing, so one instance can be handed out again and again.
 */
package com.lanritec.platform.datastore.connection.internal.search;

import com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl;
import com.lanritec.platform.datastore.connection.search.SearchDataStoreConnection;
import com.lanritec.platform.search.SearchBroker;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.searcher.Searcher;
import com.lanritec.platform.search.searchmanager.SearchManager;

public class SearchConnectionImpl implements SearchDataStoreConnection {

  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

  private final Searcher searcher;
  private final IndexAdmin indexAdmin;
  private final IndexExecutor indexExecutor;
  private final BulkIndexProvider bulkIndexProvider;
  private final SearchProvider searchProvider;
  private final SearchManager searchManager;

  /**
   * The order of these calls matters, because later broker calls take the provider and manager
   * returned by earlier ones.
   */
  SearchConnectionImpl(SearchConfigurationImpl config, SearchBroker searchBroker) {
    this.searchProvider = searchBroker.getSearchProvider(config);
    this.searchManager = searchBroker.getSearchManager(config, searchProvider);
    this.searcher = searchBroker.getSearchExecutor(config, searchProvider);
    this.indexAdmin = searchBroker.getIndexAdmin(config, searchProvider, searchManager);
    this.indexExecutor = searchBroker.getIndexExecutor(config, searchProvider, searchManager);
    this.bulkIndexProvider = searchBroker.getBulkIndexProvider(config, searchProvider);
  }

  @Override
  public Searcher searcher() {
    return this.searcher;
  }

  @Override
  public IndexAdmin indexAdmin() {
    return this.indexAdmin;
  }

  @Override
  public IndexExecutor indexExecutor() {
    return this.indexExecutor;
  }

  @Override
  public BulkIndexProvider bulkIndexProvider() {
    return this.bulkIndexProvider;
  }

  @Override
  public SearchManager searchManager() {
    return this.searchManager;
  }

  /**
   * No resources are released here, which suits the manager caching and reusing one instance per
   * data source.
   */
  @Override
  public void close() {
    // Do nothing
  }

  @Override
  public void commit() {
    // Do nothing
  }

  public SearchProvider searchProvider() {
    return this.searchProvider;
  }
}
