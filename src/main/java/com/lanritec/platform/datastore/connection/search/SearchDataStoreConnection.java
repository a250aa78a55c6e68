/*
 * Defines a connection that gives access to search components: searching, index administration,
 * index execution, bulk indexing and search management, each returned by a no-argument accessor.
 */
package com.lanritec.platform.datastore.connection.search;

import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.searcher.Searcher;
import com.lanritec.platform.search.searchmanager.SearchManager;

@Deprecated
public interface SearchDataStoreConnection extends Connection {
  String VERSION = "$Id:$";

  Searcher searcher();

  IndexAdmin indexAdmin();

  IndexExecutor indexExecutor();

  BulkIndexProvider bulkIndexProvider();

  SearchManager searchManager();
}
