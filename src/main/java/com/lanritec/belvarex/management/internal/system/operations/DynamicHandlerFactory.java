/*
 * Gives callers an object whose interface calls run locally, on one other node, or across the
 * cluster, chosen by node id. getProxyFor returns aObject itself when the id equals the one given
 * at construction. "All Nodes" gets a JDK dynamic proxy backed by ClusterInvocationHandler, and
 * any other id gets one backed by RemoteInvocationHandler; both share the stored remote stub and
 * the API getter name.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Proxy;

public class DynamicHandlerFactory
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  ClusterManagementRemoteStub mRemoteStub;
  
  private String mCurrentNodeId;
  
  public DynamicHandlerFactory(String aCurrentNodeId, ClusterManagementRemoteStub aRemoteStub)
  {
    mCurrentNodeId = aCurrentNodeId;
    mRemoteStub = aRemoteStub;
  }
  
  /**
   * The proxy implements only the interfaces declared on aObject's own class, so T should be one
   * of them; aNodeId must not be null.
   */
  public <T> T getProxyFor(T aObject, String aNodeId, String aAPIGetter) {
    if (aNodeId.equals(mCurrentNodeId))
      return aObject;
    else
    {
      
      if (aNodeId.equals("All Nodes"))
        return (T)Proxy.newProxyInstance(
            aObject.getClass().getClassLoader(),
            aObject.getClass().getInterfaces(),
            new ClusterInvocationHandler(mRemoteStub, aAPIGetter));
      
      return (T)Proxy.newProxyInstance(
          aObject.getClass().getClassLoader(),
          aObject.getClass().getInterfaces(),
          new RemoteInvocationHandler(mRemoteStub, aAPIGetter, aNodeId));
    }

  }
  
  
}
