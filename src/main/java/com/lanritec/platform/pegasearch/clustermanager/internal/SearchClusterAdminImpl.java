package com.lanritec.platform.pegasearch.clustermanager.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSNode;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.session.Job;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMemberUtility;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.cluster.predicate.MemberByNamePredicate;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.FTSRemoteRequest;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.FTSRemoteResponse;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeCancelReindexingJob;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeCancelReindexingRequest;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeCancelReindexingResponse;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeUsableSpaceJob;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeUsableSpaceRequest;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.NodeUsableSpaceResponse;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.UpdateReplicaCountJob;
import com.lanritec.platform.pegasearch.clustermanager.internal.remote.UpdateReplicaCountResponse;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.FTSNodesDAO;
import com.lanritec.platform.search.searchmanager.SearchManager;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Remote work is sent to a single node resolved through service discovery and awaited
 * synchronously.
 */
public class SearchClusterAdminImpl implements SearchClusterAdminInternal
{

  private static final String VERSION = ModuleVersion.register("$Id: FTSClusterAdmin.java 207693 2016-08-11 23:17:59Z ExampleUser $");

  private static final LogHelper oLog = new LogHelper("PegaSearch.ClusterManager.SearchClusterAdminImpl");

  private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.ClusterManager.CallStack");

  private ClusterManager clusterManager;

  private SearchManager searchManager;

  private ClusterRemoteExecutor remoteExecutor;

  private FTSSettings ftsSettings;

  private ServiceDiscovery serviceDiscovery;

  private final Supplier<PRThread> threadSupplier;

  private final Supplier<FTSNodesDAO> ftsNodesDAOSupplier;

  @Inject
  public SearchClusterAdminImpl(final SearchManager searchManager,
                                final FTSSettings ftsSettings,
                                final ClusterManager clusterManager,
                                final ClusterRemoteExecutor remoteExecutor,
                                ServiceDiscovery serviceDiscovery)
  {
    // Production wiring resolves the thread and DAO lazily on every call, so each call sees the
    // caller's current thread.
    this(searchManager, ftsSettings, clusterManager, remoteExecutor, serviceDiscovery, ThreadContainer::get, FTSNodesDAO::get);
  }

  @VisibleForTesting
  public SearchClusterAdminImpl(final SearchManager searchManager,
                                final FTSSettings ftsSettings,
                                final ClusterManager clusterManager,
                                final ClusterRemoteExecutor remoteExecutor,
                                ServiceDiscovery serviceDiscovery,
                                final Supplier<PRThread> threadSupplier,
                                final Supplier<FTSNodesDAO> ftsNodesDAOSupplier)
  {
    this.searchManager = searchManager;
    this.clusterManager = clusterManager;
    this.remoteExecutor = remoteExecutor;
    this.ftsSettings = ftsSettings;
    this.serviceDiscovery = serviceDiscovery;
    this.threadSupplier = threadSupplier;
    this.ftsNodesDAOSupplier = ftsNodesDAOSupplier;
  }

  @Override
  public String getClusterName()
  {
    return clusterManager.getClusterConfig().getClusterName();
  }

  /**
   * This will update the global setting on the number of master eligible nodes in the current cluster,
   * based on the number of changes from the current state. Nothing is done unless automatic assignment
   * of minimum master nodes is enabled.
   *
   * @param difference                The number of change in master eligible node count
   * @param thread                    thread whose database is used to take the global indexing lock
   */
  @Override
  public void updateCountOfMasterEligibleNodes(int difference, PRThread thread)
  {
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: SearchClusterAdmin.updateCountOfMasterEligibleNodes(difference = '%d', PRThread) called", difference);
    }

    // The database is taken before the setting check, so a null thread fails even when
    // auto-assignment is off.
    Database db = thread.getDatabase();
    FTSSettings settings = ftsSettings;
    if (!settings.isAutoAssignMinimumMasterNodes())
    {
      return;
    }
    int minimumMasterNodes = settings.getMinimumMasterNodes();
    try
    {
      // A non-blocking acquire; only a result of 1 counts as held. If another node holds the lock,
      // this update is silently dropped, not retried.
      boolean gotLock = (db.getLockManager().acquireLock("GlobalIndexingLock", false, new HashStringMap()) == 1);
      if (gotLock)
      {
        try
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("FTS: Updating count of master eligible nodes; minimum master nodes = %d, difference = %d", minimumMasterNodes, difference);
          }
          // Runs only while holding the lock, so concurrent membership changes on different nodes
          // do not interleave their updates.
          searchManager.updateCountOfMasterEligibleNodes(difference, minimumMasterNodes);
        }
        catch (IllegalArgumentException iae)
        {
          oLog.warnForced("Failed to set setting for minimum_master_nodes with value " + minimumMasterNodes + " Reason: " + iae.getMessage());
        }
        finally
        {
          // Releases only when the lock was acquired, so a failed acquire never unlocks another
          // holder's lock.
          db.getLockManager().unlock("GlobalIndexingLock", false);
        }
      }
    }
    catch (DatabaseException ex)
    {
      oLog.error("Failed when trying to acquire lock to set master node setting.", ex);
    }
  }

  /**
   * Get the node information for the index nodes within the current cluster.
   *
   * @return Collection of FTS nodes.
   */
  @Override
  public Collection<FTSNode> getIndexNodes()
  {
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: SearchClusterAdmin.getIndexNodes() called");
    }

    PRThread thread = getPRThread();
    return getFTSNodesDAO().getIndexNodes(thread);
  }


  /**
   * Check if the given node has a health status that would be offline. We are considering the following offline
   * <ul>
   *      <li>Node shutdown time</li>
   *      <li>Node Stop time</li>
   *      <li>Node is dropped from the search cluster</li>
   * </ul>
   *
   * @param node Node to check for health status
   * @return true if offline else false
   */
  @Override
  public boolean isNodeOffline(FTSNode node)
  {
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: SearchClusterAdmin.isNodeOffline(FTSNode = '%s') called", node.getId());
    }

    // check the run state of the node
    if (PegaNode.RunState.shuttingDown.toString().equals(node.getRunState()) ||
        PegaNode.RunState.stopped.toString().equals(node.getRunState()))
    {
      // Shutting-down or stopped nodes are offline regardless of search cluster state.
      return true;
    }
    //handle if search cluster is not ready, or if the ES node has not joined yet
    else if (searchManager.isReady(true))
    {
      //check if node is offline
      List<String> nodeIdList = searchManager.getNodeIdsFromSearchCluster();
      // Membership is compared on the system node ID, case-sensitively.
      return !nodeIdList.contains(node.getSysNodeID());
    }
    // When the search cluster is not ready, the node is assumed online rather than dropped.
    return false;
  }


  /**
   * Remotely cancel the index requests on a remote host
   *
   * @param nodeId        host node ID to doing the cancelling of indexing.
   * @param baseClassName Base class name to cancel indexing on
   * @param indexType     Type of indexing to cancel
   * @param isSync        true to cancel a sync instead of a reindexing
   * @throws FTSClusterRequestFailedException if during remote execution there has a failure in execution
   */
  @Override
  public void remoteReIndexingCancelRequest(String nodeId, String baseClassName, IndexType indexType, boolean isSync) throws FTSClusterRequestFailedException
  {
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: SearchClusterAdmin.remoteReIndexingCancelRequest(nodeId = '%s', baseClassName = '%s', indexType = '%s', isSync = %b) called", nodeId, baseClassName, indexType, isSync);
    }

    NodeCancelReindexingRequest nodeCancelReIndexingRequest = new NodeCancelReindexingRequest(nodeId, baseClassName, indexType, isSync);
    NodeCancelReindexingResponse response;
    String message = "";
    // The current host ID is read only to build the debug message; it has no effect on the
    // request.
    if (oLog.isDebugEnabled())
    {
      PRThread thread = getPRThread();
      ClipboardPage processPage = thread.getNodePage();
      String currentHostId = processPage.getString("pxSystemNodeID");
      if (!isSync)
      {
        oLog.debug("remoteReIndexingCancelRequest() is initiated on node [%s] from node [%s]", nodeId, currentHostId);
      }
      else
      {
        oLog.debug("remoteSyncCancelRequest() is initiated on node [%s] from node [%s]", nodeId, currentHostId);
      }
    }
    // executeOnNode throws when the node is unknown or the remote job fails.
    response = (NodeCancelReindexingResponse) executeOnNode(nodeCancelReIndexingRequest, nodeId, NodeCancelReindexingJob.class);

    if (null != response)
    {
      message = response.getErrorMessage();
    }

    // A null response leaves message empty, so it is reported as a failure too; only the exact
    // text "Success" passes.
    if (!"Success".equals(message))
    {
      throw new FTSClusterRequestFailedException("Error in " + "ReIndexing/Sync CancelRequest. Reason :" + message);
    }
  }

  /**
   * retrieves cluster ID of a member given node Id
   *
   * @param aNodeId Node id
   * @return UUID cluster member ID
   */
  private UUID getClusterID(String aNodeId)
  {
    // Matches by name only among members registered under the "pega" service; returns null when
    // none match.
    ClusterMember clusterMember = findMember(serviceDiscovery.getMembersByServiceName("pega"), new MemberByNamePredicate(aNodeId));
    if (null != clusterMember)
    {
      return clusterMember.getUUID();
    }
    return null;
  }

  /**
   * Executes remote job on a given node and returns the result
   *
   * @param request remote job request
   * @param nodeId  remote node id
   * @param jobClass remote job class
   * @return execution result on the remote node
   */
  private FTSRemoteResponse executeOnNode(FTSRemoteRequest request, String nodeId, Class jobClass)
  {
    UUID clusterID = getClusterID(nodeId);
    FTSRemoteResponse res = null;

    // An unresolvable node throws right away instead of returning null.
    if (clusterID != null)
    {
      @SuppressWarnings("unchecked")
      ListenableFuture<FTSRemoteResponse> future = executeJobOnNode(jobClass, request, clusterID);
      try
      {
        if (future != null)
        {
          // Blocks with no timeout until the remote job completes.
          res = future.get();
        }
      }
      catch (InterruptedException | ExecutionException e)
      {
        // The message mentions disk space for every job type; the cause is the remote failure.
        throw new FTSClusterRequestFailedException("Remote job execution to get free disk space failed. Reason:", e.getCause());
      }
    }
    else
    {
      // The caller's node ID is embedded in the message to help spot a mistyped ID.
      throw new FTSClusterRequestFailedException(String.format("Skipping the operation on node %s because remote job cannot be executed on it. Please verify node id again", nodeId));
    }
  return res;
  }


  /**
   * Executes remote job on a given node and returns the result
   *
   * @param jobClass job class to execute
   * @param jobData  job data
   * @param node     remote node to execute remote job
   * @return future on the remote job execution
   */
  private <P extends Serializable, R extends Serializable> ListenableFuture<R> executeJobOnNode(final Class<? extends Job<P, R>> jobClass, final P jobData, final UUID node)
  {
    // A one-element set; the result map is keyed by the same member instance for lookup.
    final Collection<ClusterMember> nodeList = new HashSet<>();
    final ClusterMember member = (ClusterMember)serviceDiscovery.getMemberByUUIDAndServiceName(node, "pega");
    nodeList.add(member);
    final Map<ClusterMember, ListenableFuture<R>> resultsMap =
            remoteExecutor.execute(new SearchTask<>(jobClass.getName(), jobData), nodeList);

    if (null != resultsMap && !resultsMap.isEmpty())
    {
      // Returns null when the executor produced no result for this member.
      return resultsMap.get(member);
    }
    return null;
  }

  /**
   * Updates the replica count on a remote host
   *
   * @param thread current thread
   * @return response of the remote update, or null if no active remote index node was found
   */
  @Override
  public UpdateReplicaCountResponse updateReplicaCountOnRemoteNode(PRThread thread)
  {
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: SearchClusterAdmin.updateReplicaCountOnRemoteNode() called");
    }

    Set<FTSNode> indexNodes = getFTSNodesDAO().getActiveIndexNodes(thread);
    UpdateReplicaCountResponse response = null;
    String nodeId = null;
    // Get the id of the current node
    String currentNodeId = thread.getRequestor().getNode().getNodeUniqueID();
    for (FTSNode node : indexNodes)
    {
      nodeId = node.getSysNodeID();
      if (nodeId.equalsIgnoreCase(currentNodeId))
      {
        // skip the current node, only a remote node is updated.
        continue;
      }

      // skip checking status if the node is offline to save time.
      if (isNodeOffline(node))
      {
        continue;
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("FTS: Updating replica count on the remote node '%s'", nodeId);
      }
      // Only the first active remote index node is updated; the loop stops after one attempt.
      response = (UpdateReplicaCountResponse) executeOnNode(new FTSRemoteRequest(), nodeId, UpdateReplicaCountJob.class);
      break;
    }
    // Null means no eligible remote node was found; a non-success message is logged but still
    // returned.
    if (null == response)
    {
      oLog.warn("FTS: Cannot find an active node to update replica count.");
    }
    else if (!"Success".equals(response.getMessage()))
    {
      // nodeId holds the last node tried, which is the one that answered.
      oLog.infoForced("Unable to update replica count on remote node [%s] due to [%s]", nodeId, response.getMessage());

    }

    return response;
  }

  /**
   * Get the usable space on a remote host
   * @param nodeId node Id of the host node
   * @param filePath file path for which usable space is to be computed
   * @return Usable space in bytes
   */
  @Override
  public Long getUsableSpace(String nodeId, String filePath)
  {
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: SearchClusterAdmin.getUsableSpace(nodeId = '%s', filePath = '%s') called", nodeId, filePath);
    }

    NodeUsableSpaceRequest nodeUsageSpaceRequest = new NodeUsableSpaceRequest(nodeId,filePath);
    NodeUsableSpaceResponse response;
    // Stays 0 only if the response is null, and that case throws below anyway.
    Long freeSpace = 0L;
    String message = "";
    if (oLog.isDebugEnabled())
    {
      PRThread thread = getPRThread();
      ClipboardPage processPage = thread.getNodePage();
      String currentHostId = processPage.getString("pxSystemNodeID");
        oLog.debug("Get free disk space operation is initiated on node [%s] from node [%s]", nodeId, currentHostId);
    }
    response = (NodeUsableSpaceResponse) executeOnNode(nodeUsageSpaceRequest, nodeId, NodeUsableSpaceJob.class);

    if( null != response){
      message = response.getErrorMessage();
      // The free space is taken before the status check but returned only on "Success".
      freeSpace = response.getFreeSpace();
    }

    if (!"Success".equals(message))
    {
      throw new FTSClusterRequestFailedException("Error in getting free disk space. Reason :" + message);
    }
    return freeSpace;
  }

  /**
   * Get all nodes for the current cluster.
   *
   * @return Collection of FTS nodes.
   */
  @Override
  public Collection<FTSNode> getNodes()
  {
    if (oLogCallStack.isDebugEnabled())
    {
      oLogCallStack.debug("CallStack: SearchClusterAdmin.getNodes() called");
    }

    PRThread thread = getPRThread();
    return getFTSNodesDAO().getNodes(thread);
  }

  /**
   * Resolves through the supplier on every call; may return null outside a requester thread.
   */
  PRThread getPRThread()
  {
    return threadSupplier.get();
  }

  FTSNodesDAO getFTSNodesDAO()
  {
    return ftsNodesDAOSupplier.get();
  }

  ClusterMember findMember(Collection<ClusterMember> members, ClusterMember.Predicate tester){
    return ClusterMemberUtility.findMember(members,tester);
  }


  /**
   * Same node ID list that isNodeOffline checks membership against.
   */
  private Collection<String> getActiveSearchNodeIds() {
    return searchManager.getNodeIdsFromSearchCluster();
  }

}
