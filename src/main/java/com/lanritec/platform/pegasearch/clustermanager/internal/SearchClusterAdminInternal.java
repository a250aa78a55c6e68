/*
 * Adds internal operations to the public search cluster admin: reading the cluster name, adjusting
 * the master-eligible node count, cancelling reindexing or sync on another node, and updating the
 * replica count on another node.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.UpdateReplicaCountResponse;

/**
 * Internal cluster manager interface for Pega Search.
 */
public interface SearchClusterAdminInternal extends SearchClusterAdmin
{

  String VERSION = ModuleVersion.register("$Id:$");


  String getClusterName();

  /**
   * The implementation changes nothing unless automatic minimum-master assignment is on, and skips
   * the update if the global indexing lock is not acquired.
   */
  void updateCountOfMasterEligibleNodes(int difference, PRThread thread);

  /**
   * Throws unless the remote node replies with "Success".
   */
  void remoteReIndexingCancelRequest(String nodeId, String baseClassName, IndexType indexType, boolean isSync)
      throws FTSClusterRequestFailedException;

  /**
   * Updates only the first online active index node other than the caller's, returning null if
   * none qualifies.
   */
  UpdateReplicaCountResponse updateReplicaCountOnRemoteNode(PRThread thread);

}
