package com.lanritec.platform.pegasearch.clustermanager;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;

import java.util.Collection;

/**
 * The SearchClusterAdmin is an interface that will give access
 * to the members of the active cluster, meta-data about a node, and
 * health status.
 */
public interface SearchClusterAdmin
{
  String VERSION = ModuleVersion.register("$Id: ClusterAdmin.java 207693 2016-08-11 23:17:59Z ExampleUser $");

  /**
   * True means the node should be skipped for remote work.
   */
  boolean isNodeOffline(FTSNode node);

  /**
   * Get all nodes in the cluster
   *
   * @return Collection of FTS nodes.
   */
  Collection<FTSNode> getNodes();

  /**
   * Get the node information for the index nodes within the current cluster.
   *
   * @return Collection of FTS nodes.
   */
  Collection<FTSNode> getIndexNodes();

  /**
   * Returns the usable bytes for indexPath on nodeId; throws when the remote call fails or reports
   * anything but success.
   */
  Long getUsableSpace(String nodeId, String indexPath) throws FTSClusterRequestFailedException;
}
