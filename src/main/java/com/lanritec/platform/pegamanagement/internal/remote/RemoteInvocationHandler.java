package com.lanritec.platform.pegamanagement.internal.remote;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMemberUtility;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.cluster.predicate.MemberByNamePredicate;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

/**
 * The invocation handler for methods calls on a single remote node, which will
 * <ul>
 *   <li>Call the remoter API set in the interface to get the API object</li>
 *   <li>Call the API method on the object</li>
 *   <li>Pass back the result</li>
 * </ul>
 * We need to make sure that any exception is handled within this invocation handler.
 */
public class RemoteInvocationHandler implements InvocationHandler
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ClusterManager mClusterManager;
  private final ClusterRemoteExecutor remoteExecutor;
  private final ServiceDiscovery serviceDiscovery;
  private String mAPIGetter;
  private String mNodeId;

  @Inject
  public RemoteInvocationHandler(ClusterManager aClusterManager,
                                 ClusterRemoteExecutor aRemoteExecutor,
                                 ServiceDiscovery aServiceDiscovery)
  {
    mClusterManager = aClusterManager;
    remoteExecutor = aRemoteExecutor;
    serviceDiscovery = aServiceDiscovery;
  }

  public void setAPIGetter(String aAPIGetter)
  {
    mAPIGetter = aAPIGetter;
  }

  public void setNodeId(String aNodeId)
  {
    mNodeId = aNodeId;
  }


  @Override
  public Object invoke(Object aProxy, Method aMethod, Object[] aArgs)
    throws Throwable
  {
    // Proxies pass null arguments for methods without parameters
    Serializable[] args = aArgs == null ? new Serializable[0] : Arrays.copyOf(aArgs, aArgs.length, Serializable[].class);
    TaskInput taskInput = new TaskInput(mAPIGetter, aMethod.getName(), args);

    // Reads the node id set on the shared handler at call time, not when this proxy was made.
    return executeOnNode(taskInput, mNodeId);
  }

  /**
   * Runs this task on the specified node; if the node does not exist in the cluster, a PRRuntimeException is thrown
   * @param aNodeId
   *          the unique identifier of the node on which task will be executed
   * @return the result of the execution of this task on the specified node
   */
  @SuppressWarnings("JDJRE_JAVA_DOC_JAVADOC_RETHROWS_EXCEPTION%1")
  public <R extends Serializable>  R executeOnNode(TaskInput aTaskInput, String aNodeId)
  {
    // Node name is looked up in the cluster on every call, so a node that has left gives a null
    // UUID and the error below.
    UUID uuid = getUUID(aNodeId);
    R response = null;
    if (uuid != null)
    {
      ListenableFuture<R> future = executeJobOnNode(aTaskInput, uuid);
      try
      {
        // A null future, from an empty result map, makes the call return null rather than fail.
        if(future != null)
        {
          // Waits at most 30 seconds; on timeout the cause passed on is null, since
          // TimeoutException carries none.
          response = future.get(30L, TimeUnit.SECONDS);
        }

        return response;
      }
      catch (InterruptedException | ExecutionException | TimeoutException e)
      {
        // Only the cause is kept; for an ExecutionException that is the exception thrown by the
        // remote task.
        throw new PRRuntimeException("Remote job execution failed. Reason:", e.getCause());
      }
    }

    throw new PRRuntimeException(
      String.format("Skipping the operation on node %s because remote job cannot be executed on it.", aNodeId));
  }

  /**
   * Submits the specified job to the node specified by this proxy and gathers the result of the operation.
   *
   * @param aTaskInput
   *          the object which describes the remote task to be executed on node
   * @param uuid
   *          the unique identifier of the node on which job should be submitted
   * @return the result of the operation executed on remote node wrapped in Future object
   */
  public <P extends Serializable, R extends Serializable> ListenableFuture<R> executeJobOnNode(TaskInput aTaskInput, UUID uuid)
  {
    // A single-element set: the executor is given exactly one target.
    Collection<ClusterMember> nodes = new HashSet<ClusterMember>();

    ClusterMember member =
      (ClusterMember) serviceDiscovery.getMemberByUUIDAndServiceName(uuid, "pega");

    nodes.add(member);

    // Submits the remote task
    // Since we are only submitting the remote task to a single node, we are interested only in the single ListenableTask which is wrapped in Map
    Map<ClusterMember, ListenableFuture<R>> resultsMap = remoteExecutor.execute(new PegaManagementTask<P,R>(aTaskInput), nodes);

    if (null != resultsMap && !resultsMap.isEmpty())
    {
      // Looks up with the same member object that was submitted, so the future found is the one
      // for this node.
      return resultsMap.get(member);
    }
    else
    {
      return null;
    }

  }

  /**
   * Returns the UUID of the node with the given name.
   *
   * @return the UUID of the node with the given name or null if the node is not found within a cluster
   */
  public UUID getUUID(String aNodeId)
  {
    // Search for the member with the specified name in the cluster.
    ClusterMember clusterMember = findMember(mClusterManager.getClusterMembers(), new MemberByNamePredicate(aNodeId));
    // Null when no current member has the given name.
    if (null != clusterMember)
    {
      // Return the UUID of the member.
      return clusterMember.getUUID();
    }

    return null;
  }

  public ClusterMember findMember(Collection<ClusterMember> members, ClusterMember.Predicate tester)
  {
    return ClusterMemberUtility.findMember(members, tester);
  }
}
