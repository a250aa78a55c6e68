package com.lanritec.platform.search;

import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.searcher.Searcher;
import com.lanritec.platform.search.searchmanager.SearchManager;

/**
 * Common interface for search implementations.
 */

public interface Search
{
  /**
   * Plain constant, not registered with ModuleVersion, unlike CapabilityToggler.
   */
  public static final String VERSION = "$Id:$";

  /**
   * Provides methods to control generic search operations.
   *
   * @return an instance of {@link SearchManager}
   */
  public SearchManager getSearchManager();

  /**
   * Provides methods to manage lifecycle of indexes.
   *
   * @return an instance of {@link com.lanritec.platform.search.indexmanager.IndexAdmin}
   */
  public IndexAdmin getIndexAdmin();

  /**
   * Provides methods to run queries against the index.
   *
   * @return an instance of {@link Searcher}
   */
  public Searcher getSearchExecutor();

  /**
   * Provides methods to manage index updates.
   *
   * @return an instance of {@link IndexExecutor}
   */
  public IndexExecutor getIndexExecutor();

  /**
   * Provides access to bulk indexing.
   *
   * @return an instance of {@link BulkIndexProvider}
   */
  public BulkIndexProvider getBulkIndexProvider();
}
