package com.lanritec.platform.pegamanagement.internal.remote;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.remote.ClusterExecutorFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Factory creating application specific proxy for ClusterRemoteExecutor's
 * {@code submit methods} so that the client won't worry about the clustering details
 * and the target nodes.
 * Normally, the client only need to call method via these proxy, they don't have to
 * submit the task itself.
 */
public class ClusterExecutorFactoryImpl implements ClusterExecutorFactory
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final String mCurrentNodeId;

  private final RemoteInvocationHandler mRemoteInvocationHandler;
  private final ClusterInvocationHandler mClusterInvocationHandler;

  @Inject
  public ClusterExecutorFactoryImpl(@Named("CurrentNodeId") String aCurrentNodeId,
                                    @Named("RemoteInvocationHandler") InvocationHandler aRemoteInvocationHandler,
                                    @Named("ClusterInvocationHandler") InvocationHandler aClusterInvocationHandler)
  {
    mCurrentNodeId = aCurrentNodeId;

    // Casts require the named bindings to supply these concrete handler types, or construction
    // fails with ClassCastException.
    mRemoteInvocationHandler = (RemoteInvocationHandler)aRemoteInvocationHandler;
    mClusterInvocationHandler = (ClusterInvocationHandler)aClusterInvocationHandler;
  }

  /**
   * Get proxy for an object which the client will submit task that call methods on the object
   *
   * @param aObject
   *          The object which the method be called remotely
   * @param aAPIGetter
   *          The getter to the API, the remote task will get the API
   *          from the aObject by calling this getter
   * @param aNodeId
   *          The target node where the method should be called
   * @param <T>
   *
   * @return The proxy of the remote object
   */
  @Override
  public <T> T getProxyFor(T aObject, String aNodeId, String aAPIGetter)
  {
    // The API getter is passed manually to the invocation handler, which uses it
    // to obtain the API on the target node
    if (aNodeId.equals(mCurrentNodeId))
    {
      // Calls for the current node go straight to the object, with no proxy and no remote round
      // trip.
      return aObject;
    }
    else if ("CLUSTER".equalsIgnoreCase(aNodeId))
    {
      // The handler is shared, so its getter is overwritten on each call; every earlier proxy then
      // uses the latest getter.
      mClusterInvocationHandler.setAPIGetter(aAPIGetter);
      // The proxy exposes only interfaces the object's class itself declares, so the caller's T
      // must be one of them.
      return(T)Proxy.newProxyInstance(aObject.getClass().getClassLoader(), aObject.getClass().getInterfaces(), mClusterInvocationHandler);
    }
    else
    {
      mRemoteInvocationHandler.setAPIGetter(aAPIGetter);
      // Node id is also stored in the shared handler, so proxies made earlier for other nodes are
      // redirected to the latest one.
      mRemoteInvocationHandler.setNodeId(aNodeId);
      return(T)Proxy.newProxyInstance(aObject.getClass().getClassLoader(), aObject.getClass().getInterfaces(), mRemoteInvocationHandler);
    }
  }
}
