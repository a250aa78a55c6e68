package com.lanritec.platform.search.searchmanager;

import com.lanritec.belvarex.priv.search.nextgen.ESClusterInfo;
import com.lanritec.platform.search.SettingsConfiguration;

import java.util.List;

/**
 * Controls the lifecycle and cluster state of the search backend.
 */
public interface SearchManager
{

  /**
   * Starts the search backend with the given settings.
   */
  void startSearch( SettingsConfiguration searchConfig );

  /**
   * Stops the search backend.
   */
  void shutdownSearch();

  /**
   * Returns true if the search cluster is ready to process queries.
   *
   * @return true if the search cluster is ready to process queries
   */
  boolean isReady();

  /**
   * Returns the search configuration.
   * @return search configuration
   */
  SearchConfig getSearchConfig();

  /**
   * Toggle the allocation of the cluster
   *
   * @param toggleOn - true for ALL allocation and false for NONE allocation
   */
  void toggleAllocation( boolean toggleOn );

  /**
   * Returns the aggregated status of the cluster
   *
   * @return status of the cluster
   */
  String getClusterStatus();

  /**
   * Get ESClusterInfo object, containing Cluster Info and Cluster Shard Info
   *
   * @return ESClusterInfo
   */
  ESClusterInfo getClusterInfo();

  /**
   * Returns true if the search cluster is ready.
   *
   * @param localReadyCheck - if true, the operation will be sent to the local node instead of the master node.
   * @return true if the search cluster is ready
   */
  boolean isReady( boolean localReadyCheck );

  /**
   * Updates count of master eligible nodes based on the actual number of master nodes in the cluster.
   * @param previousDifference - the difference between the predicted number of master nodes being added/removed and the actual number.
   * @param minimumMasterNodes - override of the default computation.
   */
  void updateCountOfMasterEligibleNodes( int previousDifference, int minimumMasterNodes );

  /**
   * Returns true if we can reach the master search node.
   * @return true if we can reach the search master node
   */
  boolean isMasterReachable();

  /**
   * Fetches the transport address for the given node ID, falling back to the network host and default port.
   *
   * @param actualNodeId ID of the COE
   * @param networkHost  network Host Name/IP address of the COE
   * @return  transport address
   */
  String getTransportAddress( String actualNodeId, String networkHost );
 /**
  * @return the search main node; its type depends on the search provider.
  */
  @Deprecated
  public Object getNode();

  /**
   * Returns the identifiers of the nodes currently in the search cluster.
   */
  List<String> getNodeIdsFromSearchCluster();

}
