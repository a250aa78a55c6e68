/*
 * Proxy handler that turns each method call into a job through
 * RemoteInvocationHandler.createJobInformation, using the API getter name, the method and its
 * arguments, and sends that job through the stub to every node. Failures come back as
 * OperationsMultiNodeRemoteException and are rethrown as PRRuntimeException naming the method.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.dto.OperationsMultiNodeResult;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Hands each call made on a system operations API proxy to every node of the cluster, as
 * {@link RemoteInvocationHandler} does for one node. The call fails when it failed on any node;
 * otherwise its result is that of the node the proxy runs on, or of another node when this one
 * gave none.
 */
public class ClusterInvocationHandler implements InvocationHandler
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final ClusterManagementRemoteStub mRemoteStub;
    private final String mAPIGetter;

    public ClusterInvocationHandler(ClusterManagementRemoteStub aRemoteStub, String aAPIGetter)
    {
        mRemoteStub = aRemoteStub;
        mAPIGetter = aAPIGetter;
    }

    @Override
    public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable
    {
        OperationsMultiNodeResult results;
        try
        {
            results = mRemoteStub.executeOnAllNodes2(RemoteInvocationHandler.createJobInformation(mAPIGetter, aMethod, aArgs));
        }
        catch (OperationsMultiNodeRemoteException e)
        {
            throw new PRRuntimeException(aMethod.getName() + " failed on nodes " + e.getMessage(), e);
        }
        // A void method returns null only after the call has run on every node.
        if (aMethod.getReturnType() == void.class)
        {
            return null;
        }
        // For successes {n1: a, n2: b}, a proxy on n1 gets a; on n3, which has no result of its
        // own, it gets whichever of a or b the successes map yields first; an empty map gives
        // null.
        Serializable own = results.getSuccesses().get(mRemoteStub.getCurrentNodeID());
        if (own != null || results.getSuccesses().isEmpty())
        {
            return own;
        }
        return results.getSuccesses().values().iterator().next();
    }
}
