package com.lanritec.platform.pegamanagement.internal.remote;

import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.predicate.AllMembersPredicate;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

/**
 * The invocation handler for methods calls over cluster, which will
 * <ul>
 *   <li>Call the remoter API set in the interface to get the API object</li>
 *   <li>Call the API method on the object</li>
 *   <li>Pass back the result</li>
 * </ul>
 * We need to make sure that any exception is handled within this invocation handler.
 */
public class ClusterInvocationHandler implements InvocationHandler
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ClusterRemoteExecutor remoteExecutor;
  private final ServiceDiscovery serviceDiscovery;
  private String mAPIGetter;

  private static final LogHelper oLog = new LogHelper(ClusterInvocationHandler.class);

  @Inject
  public ClusterInvocationHandler(ClusterRemoteExecutor aRemoteExecutor, ServiceDiscovery aServiceDiscovery)
  {
    remoteExecutor = aRemoteExecutor;
    serviceDiscovery = aServiceDiscovery;
  }

  public void setAPIGetter(String aAPIGetter)
  {
    mAPIGetter = aAPIGetter;
  }

  @Override
  public Object invoke(Object aProxy, Method aMethod, Object[] aArgs)
    throws Throwable
  {
    // Proxies pass null arguments for methods without parameters
    Serializable[] args = aArgs == null ? new Serializable[0] : Arrays.copyOf(aArgs, aArgs.length, Serializable[].class);
    TaskInput taskInput = new TaskInput(mAPIGetter, aMethod.getName(), args);
    return handleFailuresAndReturnResult(taskInput);
  }

  public Object handleFailuresAndReturnResult(TaskInput aTaskInput)
  {
    // Results from all nodes are gathered before any failure is checked, so one failing node does
    // not stop the others being awaited.
    Map<String, ResultFromOneNode<Serializable>> results = executeOnCluster(aTaskInput);
    return handleFailures(results);
  }

  /**
   * Submit the specified job to all nodes currently connected within the cluster
   *
   * @param aTaskInput
   *          The input for creating the Callable which executed on remote node
   * @return the Map of results where unique names of NodeMembers are keys to the actual results returned by
   *         Callable on Node
   */
  @SuppressWarnings("JDJRE_JAVA_DOC_JAVADOC_RETHROWS_EXCEPTION%1")
  public <P extends Serializable, R extends Serializable> Map<String, ResultFromOneNode<R>> executeOnCluster(TaskInput aTaskInput)
  {
    // Targets every member registered under the "pega" service; a null result from the executor
    // means nothing was submitted.
    Map<ClusterMember, ListenableFuture<R>> futures =
      remoteExecutor.execute(new PegaManagementTask<P,R>(aTaskInput), serviceDiscovery.getMembersByServiceName("pega"),
                             new AllMembersPredicate());
    if (futures != null)
    {
      return getResultsFromFutureObjects(futures);
    }
    else
    {
      throw new PRRuntimeException("Cluster wide job execution failed.");
    }

  }


  public <R extends Serializable> Map<String, ResultFromOneNode<R>> getResultsFromFutureObjects(Map<ClusterMember, ListenableFuture<R>> aFutures)
  {
    Map<String, ResultFromOneNode<R>> results = new HashMap<>();
    for (Map.Entry<ClusterMember, ListenableFuture<R>> futureEntry : aFutures.entrySet())
    {
      // Node name keys the map, so two members with the same name would keep only the last result.
      String nodeId = futureEntry.getKey().getAttribute(ClusterMember.Attribute.NAME);
      ListenableFuture<R> future = futureEntry.getValue();
      results.put(nodeId, createResultFromOneFutureObject(future));
    }

    return results;
  }

  /**
   * Waits up to 30 seconds per node; waits run one after another, so worst case is 30 seconds
   * times the node count.
   */
  public <R extends Serializable> ResultFromOneNode<R> createResultFromOneFutureObject(ListenableFuture<R> aFuture)
  {
    R resultFromOneNode = null;
    ResultFromOneNode.Status status = ResultFromOneNode.Status.SUCCESS;

    try
    {
      // A timeout, interruption, cancellation or task exception marks this node FAIL with a null
      // result instead of throwing.
      resultFromOneNode = aFuture.get(30L, TimeUnit.SECONDS);
    }
    catch (InterruptedException | ExecutionException | TimeoutException | CancellationException e)
    {
      oLog.error("Caught exception while getting result from future object", e);
      status = ResultFromOneNode.Status.FAIL;
    }

    ResultFromOneNode<R> result = new ResultFromOneNode<R>(resultFromOneNode, status);

    return result;
  }

  public Object handleFailures(Map<String, ResultFromOneNode<Serializable>> results)
  {
    // The pooled builder goes back to the pool on both paths: exchanged for the message on
    // failure, released otherwise.
    StringBuilder failureNodes = StringBuilderFactory.acquire();
    boolean hasFailures = false;
    for (Map.Entry<String, ResultFromOneNode<Serializable>> result : results.entrySet())
    {
      if (result.getValue().getStatus().equals(ResultFromOneNode.Status.FAIL))
      {
        hasFailures = true;
        // Names are joined with trailing spaces, e.g. "n1 n2 ".
        failureNodes.append(result.getKey() + " ");
      }
    }

    if (hasFailures)
    {
      throw new PRRuntimeException("Cluster job execution failed on nodes: " + StringBuilderFactory.exchangeForString(failureNodes));
    }
    else
    {
      StringBuilderFactory.release(failureNodes);
    }

    // we need to figure out about the void and return array type cases where we wont return a null.
    return null;

  }
}
