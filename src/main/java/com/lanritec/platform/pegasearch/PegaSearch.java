/*
 * Gives access to the search subsystem's parts: search manager, searcher, index manager, cluster
 * admin and index admin, each through its own getter.
 */
package com.lanritec.platform.pegasearch;

import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;

public interface PegaSearch
{
  String VERSION = "$Id:$";


  PegaSearchManager getPegaSearchManager();

  PegaSearcher getPegaSearchExecutor();

  PegaIndexManager getPegaIndexManager();

  /**
   * Returns the cluster admin, which lists nodes, reports whether a node is offline and reports
   * usable disk space on a node.
   */
  SearchClusterAdmin getSearchClusterManager();

  PegaIndexAdmin getPegaIndexAdmin();

}
